/*
 * Streams a repeating PCM buffer to an AudioTrack on a background thread and reports start and
 * stop to listeners as PlaybackStateCompat codes. setBuffer must come before start. start marks
 * playing, starts the track, notifies listeners and launches a writer thread. stop clears the
 * flag, so the writer exits after its current buffer.
 */
package me.zalrador.metronome.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.HashSet;
import java.util.Set;

import me.zalrador.metronome.audio.AudioBuffer;

public class MetronomePlayer implements Player {

    private Set<Listener> listeners;
    private AudioTrack audioTrack;
    private AudioBuffer buffer;
    /**
     * Volatile because the writer thread reads both fields in its loop condition while other
     * threads change them.
     */
    private volatile boolean playing = false;
    private volatile Thread playbackThread;

    public MetronomePlayer() {
        listeners = new HashSet<>();
        // 44.1 kHz mono 16-bit stream with an 8000-byte internal buffer. In stream mode, writes
        // block while the track is full, which paces the writer thread.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                8000,
                AudioTrack.MODE_STREAM);

    }

    private void notifyListeners(final int playbackState) {
        for (Listener l : listeners) {
            if (l != null) {
                l.onPlaybackStateChanged(playbackState);
            }
        }
    }

    /**
     * Writes in 10-byte pieces, then the remainder. For example, 25 bytes go out as 0 to 9, 10 to
     * 19 and 20 to 24; with an exact multiple of 10, the last write has length 0.
     */
    private void writeBuffer(AudioTrack audioTrack, byte[] bytes) {
        int chunkSize = 10;
        int iteration = 0;
        for (; iteration < bytes.length / chunkSize; iteration++) {
            audioTrack.write(bytes, iteration * chunkSize, chunkSize);
        }

        audioTrack.write(bytes, iteration * chunkSize, bytes.length % chunkSize);
    }

    /**
     * Publishing the new thread in playbackThread before it starts makes the previous thread's
     * loop check fail, so that thread ends after its current buffer. An interrupt while waiting
     * makes the new thread exit without writing.
     */
    private void startPlaybackThread() {
        final Thread previous = playbackThread;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread of an earlier start() is waited for, so only one thread writes.
                try {
                    if (previous != null) {
                        previous.join();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // The do-while writes at least one full buffer even if stop() ran first. stop(), or
                // a later start(), ends the loop only after the current buffer.
                do {
                    writeBuffer(audioTrack, buffer.bytes);
                } while (playing && playbackThread == Thread.currentThread());
            }
        });
        playbackThread = thread;
        thread.start();
    }

    public void start() {
        playing = true;
        audioTrack.play();

        // Listeners receive PlaybackStateCompat state codes.
        notifyListeners(PlaybackStateCompat.STATE_PLAYING);

        startPlaybackThread();
    }

    /**
     * Must be set before start(), because the playback thread reads buffer.bytes.
     */
    public void setBuffer(AudioBuffer beat) {
        buffer = beat;
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public void stop() {
        playing = false;
        audioTrack.pause();
        audioTrack.stop();
        notifyListeners(PlaybackStateCompat.STATE_STOPPED);
    }

    /**
     * Clears the flag so the writer loop ends, then frees the track.
     */
    public void release() {
        playing = false;
        audioTrack.release();
    }
}
