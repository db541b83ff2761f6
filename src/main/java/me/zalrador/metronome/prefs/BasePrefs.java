/*
 * Gives subclasses static access to the app's default SharedPreferences and a fresh editor for
 * each write.
 */
package me.zalrador.metronome.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.zalrador.metronome.App;

public abstract class BasePrefs {
    protected static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    protected static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }
}
