/*
 * Loads a sound's raw resource by name into one byte array. The name is resolved to a raw resource
 * id in the app's package, then the stream is copied in 4096-byte chunks until end of stream.
 */
package me.zalrador.metronome.audio;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a sound's sample from res/raw, where each sound value names a file of 16-bit mono PCM at
 * 44100 Hz.
 */
public class ResourceSampleLoader {
    private final Context context;

    public ResourceSampleLoader(Context context) {
        this.context = context;
    }

    public byte[] load(String sound) {
        // getIdentifier gives 0 when no raw resource has this name, and openRawResource then
        // throws Resources.NotFoundException, which the IOException handler below does not catch.
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the sample of " + sound, e);
        }
    }
}
