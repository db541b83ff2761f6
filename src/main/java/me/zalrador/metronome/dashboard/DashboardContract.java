/*
 * Defines the three roles on the dashboard: the presenter receives user and playback events, the
 * view shows play state and tempo, and the controls provider supplies the PlaybackController.
 */
package me.zalrador.metronome.dashboard;

import me.zalrador.metronome.playback.PlaybackController;

public interface DashboardContract {

    interface Presenter {
        void onPlayClick();

        void onTempoChange(int tempo);

        void attachView(View view);

        void onPlaybackStart();

        void detachView(View view);

        void onPlaybackStop();

        void onStopClick();
    }

    interface PlaybackControlsProvider {
        /**
         * May return null; presenter callers check before use.
         */
        PlaybackController getTransportControls();
    }

    interface View {
        void showPlaying();

        void showStopped();

        void showTempo(int tempo);
    }
}
