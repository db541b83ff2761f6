/*
 * Adapts a MediaControllerCompat to PlaybackController, forwarding play and stop to its transport
 * controls and sending beat changes as a custom action.
 */
package me.zalrador.metronome.playback;

import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import me.zalrador.metronome.audio.BeatSpec;

public class MediaControllerTransport implements PlaybackController {
    private MediaControllerCompat controller;

    public MediaControllerTransport(MediaControllerCompat controller) {
        this.controller = controller;
    }

    @Override
    public void play() {
        controller.getTransportControls().play();
    }

    /**
     * The beat travels as a Serializable under "beat_spec" in a "set_beat" custom action. The
     * action name and key are the contract with whatever handles custom actions on the session.
     */
    @Override
    public void setBeat(BeatSpec beatSpec) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("beat_spec", beatSpec);
        controller.getTransportControls().sendCustomAction("set_beat", bundle);
    }

    @Override
    public void stop() {
        controller.getTransportControls().stop();
    }
}
