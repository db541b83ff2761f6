/*
 * Turns dashboard input into playback commands and playback events into view updates. The view and
 * the controls provider are both held through WeakProperty delegates, so the presenter does not
 * keep them alive, and each getter may return null; every method checks for null and silently does
 * nothing then. The provider is fixed at construction, the view is set by attachView. Each command
 * goes through provider.getTransportControls(), which may also be null.
 */
package me.zalrador.metronome.dashboard;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.audio.BeatGenerator;
import me.zalrador.metronome.prefs.UserPrefs;
import me.zalrador.metronome.util2.WeakProperty;
import me.zalrador.metronome.playback.PlaybackController;

public final class DashboardPresenter implements DashboardContract.Presenter {
    /**
     * Property descriptors passed to the WeakProperty delegates; index 0 is the view, index 1 the
     * controls provider, matching the getters and setters below.
     */
    static final KProperty[] delegates = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(DashboardPresenter.class), "view", "getView()Lme/zalrador/metronome/dashboard/DashboardContract$View;")), Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(DashboardPresenter.class), "playbackControlsProvider", "getPlaybackControlsProvider()Lme/zalrador/metronome/dashboard/DashboardContract$PlaybackControlsProvider;"))};
    private final AppLogger log = AppLogger.LoggerFactory.create("DashboardPresenter");
    /**
     * Initially empty, so getView() returns null until attachView runs.
     */
    private final WeakProperty viewRef = new WeakProperty();
    private final WeakProperty playbackRef = new WeakProperty();

    public DashboardPresenter(DashboardContract.PlaybackControlsProvider playbackControlsProvider) {
        Intrinsics.checkParameterIsNotNull(playbackControlsProvider, "playbackControlsProvider");
        bindPlaybackControls(playbackControlsProvider);
    }

    private final void bindPlaybackControls(DashboardContract.PlaybackControlsProvider playbackControlsProvider) {
        playbackRef.setValue(this, delegates[1], playbackControlsProvider);
    }

    private final void bindView(DashboardContract.View view) {
        viewRef.setValue(this, delegates[0], view);
    }

    private final DashboardContract.View getView() {
        return (DashboardContract.View) viewRef.getValue(this, delegates[0]);
    }

    private final DashboardContract.PlaybackControlsProvider getPlaybackControlsProvider() {
        return (DashboardContract.PlaybackControlsProvider) playbackRef.getValue(this, delegates[1]);
    }

    @Override
    public void onPlayClick() {
        log.debug("onPlayClick() called");
        DashboardContract.PlaybackControlsProvider provider = getPlaybackControlsProvider();
        if (provider != null) {
            PlaybackController controller = provider.getTransportControls();
            if (controller != null) {
                controller.play();
            }
        }
    }

    @Override
    public void onTempoChange(int tempo) {
        DashboardContract.PlaybackControlsProvider provider = getPlaybackControlsProvider();
        if (provider != null) {
            PlaybackController controller = provider.getTransportControls();
            if (controller != null) {
                // Sends the beat on each change; the session saves the tempo, not this presenter.
                controller.setBeat(BeatGenerator.specFor(tempo));
            }
        }
    }

    @Override
    public void attachView(DashboardContract.View view) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        bindView(view);
        // Shows the saved tempo, which defaults to 120 when none was stored.
        view.showTempo(UserPrefs.getTempo());
        // Always shows the stopped state on attach, regardless of whether playback is running.
        view.showStopped();
    }

    @Override
    public void onPlaybackStart() {
        log.debug("onPlaybackStart() called");
        DashboardContract.View view = getView();
        if (view != null) {
            view.showPlaying();
        }
    }

    @Override
    public void detachView(DashboardContract.View view) {
        // Only validates the argument; the weak view reference stays, so later playback events
        // still reach it until attachView replaces it or it is collected.
        Intrinsics.checkParameterIsNotNull(view, "view");
    }

    @Override
    public void onPlaybackStop() {
        log.debug("onPlaybackStop() called");
        DashboardContract.View view = getView();
        if (view != null) {
            view.showStopped();
        }
    }

    @Override
    public void onStopClick() {
        DashboardContract.PlaybackControlsProvider provider = getPlaybackControlsProvider();
        if (provider != null) {
            PlaybackController controller = provider.getTransportControls();
            if (controller != null) {
                controller.stop();
            }
        }
    }
}
