/*
 * Commands a UI can give playback: start, stop and change the beat.
 */
package me.zalrador.metronome.playback;

import me.zalrador.metronome.audio.BeatSpec;

public interface PlaybackController {
    void play();

    void setBeat(BeatSpec beat);

    void stop();
}
