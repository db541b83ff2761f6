package me.zalrador.metronome.events;

import me.zalrador.metronome.builder.NumberStep;
import me.zalrador.metronome.builder.SendStep;

/**
 * The usage events of playback: a played session's tempo and length, and the sound chosen.
 */
public final class ServiceRegistry {
    private static final ServiceRegistry INSTANCE = new ServiceRegistry();

    public static ServiceRegistry instance() {
        return INSTANCE;
    }

    public NumberStep forTempo(int tempo) {
        return new NumberStep("session tempo=" + tempo);
    }

    public SendStep forSound(String sound) {
        return new SendStep("sound_chosen sound=" + sound);
    }
}
