/*
 * Media browser service that owns the PlayerManager's media session and the notification manager.
 * onCreate publishes the session token before building MediaNotificationManager, which reads it.
 * The ServiceCallback methods start the service, show the notification and leave the foreground.
 */
package me.zalrador.metronome.playback;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.R;

public class PlayerService extends MediaBrowserServiceCompat implements ServiceCallback {
    private static final AppLogger log = AppLogger.LoggerFactory.create("PlayerService");

    private PlayerManager playerManager;
    private MediaNotificationManager notificationManager;

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(final String clientPackageName,
                                                           final int clientUid,
                                                           final Bundle rootHints) {
        // Every client gets a root, so any caller may connect, and browsing returns no items.
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    @Override
    public void onPlaybackStart() {
        playerManager.setActive(true);
        // Starting itself as a started service keeps it running after browser clients unbind.
        startService(new Intent(getApplicationContext(), PlayerService.class));
    }

    @Override
    public void onPlaybackStateUpdated() {
        // Repeated calls do nothing once the notification is started.
        notificationManager.startNotification();
    }

    @Override
    public void onPlaybackStop() {
        // Removes the foreground notification but leaves the service running and the notification
        // manager's started state unchanged.
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        log.info("onCreate() called with: ");
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        playerManager = new PlayerManager(this, this, "MediaSession");
        // Must come before the notification manager, whose constructor reads getSessionToken.
        setSessionToken(playerManager.getSessionToken());

        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            // A failure here aborts service creation.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }


    @Override
    public void onDestroy() {
        playerManager.release();
        notificationManager.stopNotification();
    }
}
