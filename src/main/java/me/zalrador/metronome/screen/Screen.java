/*
 * Names a screen for usage events. Each factory builds a new instance, and toString gives the bare
 * name that ServiceLocator.forScreen appends, e.g. "dashboard".
 */
package me.zalrador.metronome.screen;

/**
 * A screen that a screen-view event names.
 */
public final class Screen {
    private final String name;

    private Screen(String name) {
        this.name = name;
    }

    public static Screen dashboard() {
        return new Screen("dashboard");
    }

    public static Screen settings() {
        return new Screen("settings");
    }

    public static Screen support() {
        return new Screen("support");
    }

    @Override
    public String toString() {
        return name;
    }
}
