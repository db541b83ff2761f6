/*
 * Wraps android.util.Log under one fixed tag per instance, and each method forwards its message at
 * the matching level. Instances come only from LoggerFactory.create, since the constructor is
 * private.
 */
package me.zalrador.metronome;

import android.util.Log;

/**
 * Tagged logger over android.util.Log.
 */
public final class AppLogger {
    /**
     * Every call logs under this tag, e.g. "Events" for the usage events that AppStart reads back.
     */
    private final String tag;

    private AppLogger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static final class LoggerFactory {
        public static AppLogger create(String tag) {
            return new AppLogger(tag);
        }
    }
}
