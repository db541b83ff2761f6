package me.zalrador.metronome.builder;

/**
 * A usage event that still takes its length in milliseconds.
 */
public class NumberStep {
    private final String event;

    public NumberStep(String event) {
        this.event = event;
    }

    public SendStep withLength(long length) {
        return new SendStep(event + " length_ms=" + length);
    }
}
