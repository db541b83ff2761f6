/*
 * Stores the session start time in milliseconds under the "session_start" key.
 */
package me.zalrador.metronome.prefs;

public class SessionPrefs extends BasePrefs {
    public static void saveSessionStart(long startTime) {
        getEditor().putLong("session_start", startTime).commit();
    }

    public static long getSessionStart() {
        // Before anything is saved, each call returns the current time, so the result changes
        // between calls.
        return getPrefs().getLong("session_start", System.currentTimeMillis());
    }
}
