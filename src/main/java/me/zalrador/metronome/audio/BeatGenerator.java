package me.zalrador.metronome.audio;

import me.zalrador.metronome.prefs.UserPrefs;

/**
 * Builds one beat period for a BeatSpec: the sound's sample, then silence up to the next beat.
 */
public class BeatGenerator {
    private static final int SAMPLE_RATE = 44100;
    private static final int BYTES_PER_FRAME = 2;

    private final ResourceSampleLoader sampleLoader;

    public BeatGenerator(ResourceSampleLoader sampleLoader) {
        this.sampleLoader = sampleLoader;
    }

    /**
     * The given tempo with the saved sound.
     */
    public static BeatSpec specFor(int tempo) {
        return new BeatSpec(tempo, UserPrefs.getSound());
    }

    public AudioBuffer generate(BeatSpec spec) {
        byte[] sample = sampleLoader.load(spec.sound);
        // e.g. 120 bpm gives 22050 frames, half a second
        byte[] beat = new byte[SAMPLE_RATE * 60 / spec.bpm * BYTES_PER_FRAME];
        System.arraycopy(sample, 0, beat, 0, Math.min(sample.length, beat.length));
        return new AudioBuffer(beat);
    }
}
