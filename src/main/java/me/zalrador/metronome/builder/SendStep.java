package me.zalrador.metronome.builder;

import me.zalrador.metronome.AppLogger;

/**
 * A usage event ready to go: send() writes its name and values to the app's log.
 */
public class SendStep {
    private static final AppLogger log = AppLogger.LoggerFactory.create("Events");
    private final String event;

    public SendStep(String event) {
        this.event = event;
    }

    public void send() {
        log.info(event);
    }
}
