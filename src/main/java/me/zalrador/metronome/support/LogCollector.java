/*
 * Builds a support zip in the app's cache directory. The zip holds one entry, log.txt, with the
 * caller's device info, a blank line, and then the tail of the logcat dump. writeLogcat streams
 * the dump through LogRingBuffer, so only the newest lines are written. createLogFile returns null
 * when no directory exists or any write fails.
 */
package me.zalrador.metronome.support;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.zalrador.metronome.AppLogger;

public class LogCollector {
  private static final AppLogger log = AppLogger.LoggerFactory.create("LogCollector");

  // Writes the last 1000 logcat lines.
  private static void writeLogcat(Writer writer) throws IOException {
    String lineSeparator;

    // The -d flag dumps the log and exits instead of following it, which lets the read loop end;
    // *:D keeps debug level and above for every tag.
    Process process = Runtime.getRuntime().exec("logcat -d *:D");
    BufferedReader bufferedReader = new BufferedReader(
      new InputStreamReader(process.getInputStream()));
    // Memory stays bounded whatever the size of the dump, because each line past 1000 pushes out
    // the oldest one.
    LogRingBuffer logBuffer = new LogRingBuffer(1000);
    String line;
    try {
      while ((line = bufferedReader.readLine()) != null) {
        logBuffer.add(line);
      }
    } finally {
      bufferedReader.close();
    }
    lineSeparator = System.getProperty("line.separator");
    for (String bufferLine : logBuffer) {
      writer.append(bufferLine);
      writer.append(lineSeparator);
    }
  }

  public File createLogFile(Context context, String deviceInfo) {
    // Tries the external cache first and the internal cache second, and gives up with null when
    // neither exists.
    File dir = context.getExternalCacheDir();
    if (dir == null) {
      dir = context.getCacheDir();
      if (dir == null) {
        return null;
      }
    }

    dir.mkdirs();
    // The name carries only the day, so another call on the same day writes over that day's zip.
    File logFile = new File(dir, "support-" +
      new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip");
    FileOutputStream fos;
    try {
      fos = new FileOutputStream(logFile);
    } catch (FileNotFoundException e) {
      log.error("Can't collect logs", e);
      return null;
    }
    // The writer wraps the zip stream, which wraps the buffered file stream. Closing the writer in
    // the finally closes every stream below it, which also finishes the zip.
    ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));
    OutputStreamWriter writer = new OutputStreamWriter(zipOut);
    try {
      try {
        ZipEntry entry = new ZipEntry("log.txt");
        zipOut.putNextEntry(entry);
        writer.append(deviceInfo).append("\n\n");
        writeLogcat(writer);
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      log.error("Can't collect logs", e);
      return null;
    }
    return logFile;
  }

  // Fixed-size ring buffer; once full, the oldest line is overwritten.
  private static class LogRingBuffer implements Iterable<String> {
    /**
     * Holds one slot more than the capacity. head == tail means empty, so a full ring keeps one
     * slot free; capacity 1000 uses 1001 slots.
     */
    private final String[] buffer;
    /**
     * head is the oldest line and tail is the next slot to write.
     */
    private int head;
    private int tail;

    public LogRingBuffer(int capacity) {
      buffer = new String[capacity + 1];
    }

    /**
     * Trace with capacity 2 (three slots): a sets tail to 1, b sets tail to 2, and c wraps tail to
     * 0, which meets head, so head moves to 1. Iteration then yields b and c.
     */
    public void add(String value) {
      buffer[tail] = value;
      tail++;
      if (tail == buffer.length) {
        tail = 0;
      }
      if (head == tail) {
        head++;
        if (head == buffer.length) {
          head = 0;
        }
      }
    }

    @Override
    public Iterator<String> iterator() {
      return new Iterator() {
        // Starts one before head so that the first hasNext lands on head. With head at 0 it starts
        // at -1, which the first step turns into 0.
        private int index = head - 1;

        String current() {
          return buffer[index];
        }

        // Advances the position; next() then returns the element at it.
        @Override
        public boolean hasNext() {
          index++;
          if (index == buffer.length) {
            index = 0;
          }
          if (index == tail) {
            return false;
          }
          return true;
        }

        @Override
        public void remove() {
        }

        @Override
        public Object next() {
          return current();
        }
      };
    }
  }
}
