package me.zalrador.metronome.audio;

import android.support.v4.media.MediaMetadataCompat;

import java.io.Serializable;

/**
 * A beat: its tempo in beats per minute and the sound it plays. Travels in the "beat_spec" extra
 * and comes back as the session's metadata.
 */
public class BeatSpec implements Serializable {
    private static final String METADATA_KEY_BPM = "me.zalrador.metronome.BPM";

    public final int bpm;
    public final String sound;

    public BeatSpec(int bpm, String sound) {
        this.bpm = bpm;
        this.sound = sound;
    }

    public MediaMetadataCompat toMediaMetadata() {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, bpm + " BPM")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, sound)
                .putLong(METADATA_KEY_BPM, bpm)
                .build();
    }

    public static int parseBpm(MediaMetadataCompat metadata) {
        return (int) metadata.getLong(METADATA_KEY_BPM);
    }
}
