/*
 * Copies view ids into named constants under one class. Each field holds the id of the same name:
 * the ruler, trigger and its icon, tempo label, settings, premium, toolbar and support button.
 */
package me.zalrador.metronome.resources;

import me.zalrador.metronome.R;

/**
 * The view ids that the screens look up.
 */
public final class ResourceIds {
    public static final int ruler = R.id.ruler;
    public static final int trigger = R.id.trigger;
    public static final int triggerIcon = R.id.triggerIcon;
    public static final int tempo = R.id.tempo;
    public static final int settings = R.id.settings;
    public static final int premium = R.id.premium;
    public static final int toolbar = R.id.toolbar;
    public static final int supportButton = R.id.supportButton;
}
