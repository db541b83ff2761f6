/*
 * Static accessors for user settings (tempo, sound, premium flag, user id) stored in default
 * shared preferences, each setter writing synchronously with commit().
 */
package me.zalrador.metronome.prefs;

import android.os.Build;

import java.util.UUID;

import me.zalrador.metronome.App;
import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.R;

public class UserPrefs extends BasePrefs {
    private static final AppLogger log = AppLogger.LoggerFactory.create("UserPrefs");

    public static void setTempo(int tempo) {
        log.debug("setTempo() called with: tempo = [" + tempo + "]");

        getEditor().putInt("tempo", tempo).commit();
    }

    public static void setUserId(String id) {
        getEditor().putString("user_id", id).commit();
    }

    public static void setPremium(boolean premiumPurchased) {
        getEditor().putBoolean("premium", premiumPurchased).commit();
    }

    public static void setSound(String sound) {
        getEditor().putString("sound", sound).commit();
    }

    /**
     * Generates and stores the id on the first call; later calls return the stored value.
     */
    public static String getUserId() {
        String id = getPrefs().getString("user_id", null);
        if (id == null) {
            id = generateUserId();
            setUserId(id);
        }

        return id;
    }

    public static int getTempo() {
        return getPrefs().getInt("tempo", 120);
    }

    public static String getSound() {
        return getPrefs().getString("sound", App.getContext().getString(R.string.setting_sound_value_default));
    }

    public static boolean isPremium() {
        return getPrefs().getBoolean("premium", false);
    }

    // Derives an id from build property lengths and the device serial, if it can be read
    private static String generateUserId() {
        // Builds a fixed prefix plus one digit per build property, each the length modulo 10; a
        // BRAND of length 7 adds "7", a MODEL of length 12 adds "2".
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;

        String serial = null;
        try {


            serial = Build.class.getField("SERIAL").get(null).toString();

            //go ahead with UUID
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // When reading SERIAL throws, this fixed string is used, so its hash is the same for
            // every such device and only the prefix varies.
            serial = "serial"; // some value
        }

        //go with hardware ID
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }
}
