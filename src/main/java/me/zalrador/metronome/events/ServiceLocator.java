/*
 * Keeps three fixed event names as shared instances. forScreen returns an event carrying the
 * screen's name for the caller to send. report sends the bare name at once through SendStep to the
 * "Events" log.
 */
package me.zalrador.metronome.events;

import me.zalrador.metronome.builder.SendStep;
import me.zalrador.metronome.screen.Screen;

/**
 * The usage events that a screen sends: its view, the rate click and the support click.
 */
public final class ServiceLocator {
    private static final ServiceLocator SCREEN_EVENTS = new ServiceLocator("screen_view");
    private static final ServiceLocator RATE_EVENTS = new ServiceLocator("rate_click");
    private static final ServiceLocator SUPPORT_EVENTS = new ServiceLocator("support_click");

    private final String name;

    private ServiceLocator(String name) {
        this.name = name;
    }

    public static ServiceLocator screenEvents() {
        return SCREEN_EVENTS;
    }

    public static ServiceLocator rateEvents() {
        return RATE_EVENTS;
    }

    public static ServiceLocator supportEvents() {
        return SUPPORT_EVENTS;
    }

    /**
     * e.g. screenEvents().forScreen(Screen.dashboard()) yields "screen_view screen=dashboard".
     */
    public SendStep forScreen(Screen screen) {
        return new SendStep(name + " screen=" + screen);
    }

    public void report() {
        new SendStep(name).send();
    }
}
