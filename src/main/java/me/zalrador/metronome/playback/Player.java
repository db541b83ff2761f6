/*
 * Player type that holds the listener interface, through which state changes are reported as
 * integer codes.
 */
package me.zalrador.metronome.playback;

public interface Player {

    interface Listener {
        void onPlaybackStateChanged(int playbackState);
    }

}
