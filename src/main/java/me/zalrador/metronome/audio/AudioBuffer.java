package me.zalrador.metronome.audio;

/**
 * PCM bytes that the player writes to its AudioTrack: 16-bit mono at 44100 Hz.
 */
public class AudioBuffer {
    public final byte[] bytes;

    public AudioBuffer(byte[] bytes) {
        this.bytes = bytes;
    }
}
