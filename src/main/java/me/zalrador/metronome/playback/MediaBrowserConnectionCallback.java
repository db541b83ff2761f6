/*
 * Connection callback for a MediaBrowserCompat. Once connected, it builds a MediaControllerCompat
 * from the host's session token, installs it on the activity, registers the given controller
 * callback and replays the session's current state into it. The activity and host are held weakly,
 * so if either has been collected the setup is skipped. Suspension and failure are only logged.
 */
package me.zalrador.metronome.playback;

import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import me.zalrador.metronome.AppLogger;

public class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
    private static final AppLogger log = AppLogger.LoggerFactory.create("MediaBrowsrConnCallback");
    private final WeakReference<FragmentActivity> activityRef;
    private final WeakReference<SessionTokenProvider> hostRef;
    private final MediaControllerCompat.Callback controllerCallback;

    public MediaBrowserConnectionCallback(FragmentActivity activity,
                                          SessionTokenProvider host,
                                          MediaControllerCompat.Callback callback) {
        activityRef = new WeakReference<>(activity);
        hostRef = new WeakReference<>(host);
        controllerCallback = callback;
    }

    /**
     * Pushes the current playback state and metadata through the same callback, so listeners see
     * playback that was already running before this connection. Null values are skipped.
     */
    private void syncState(final MediaControllerCompat mediaController) {
        PlaybackStateCompat state = mediaController.getPlaybackState();
        if (state != null) {
            controllerCallback.onPlaybackStateChanged(state);
        }

        MediaMetadataCompat metadata = mediaController.getMetadata();
        if (metadata != null) {
            controllerCallback.onMetadataChanged(metadata);
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        log.info("onConnected() called with: ");

        try {
            FragmentActivity context = activityRef.get();
            SessionTokenProvider host = hostRef.get();

            if (context != null && host != null) {
                MediaControllerCompat mediaController = new MediaControllerCompat(context,
                        host.getSessionToken());
                // Installing the controller on the activity is what lets
                // MediaControllerCompat.getMediaController find it later, e.g. in
                // BaseActivity.onStop and getTransportControls.
                MediaControllerCompat.setMediaController(context, mediaController);
                mediaController.registerCallback(controllerCallback);

                // Sync existing MediaSession state to the UI.
                syncState(mediaController);
            }
        } catch (RemoteException e) {
            // The MediaControllerCompat constructor can throw RemoteException. The error is logged
            // and the activity is left without a controller.
            log.error("failed to connect to media browser session", e);
        }
    }

    @Override
    public void onConnectionSuspended() {
        super.onConnectionSuspended();
        log.info("onConnectionSuspended() called with: ");
    }

    @Override
    public void onConnectionFailed() {
        super.onConnectionFailed();
        log.info("onConnectionFailed() called with: ");
    }
}
