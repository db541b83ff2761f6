/*
 * Shows a media-style foreground notification for PlayerService's session and turns its buttons
 * back into playback commands. A controller built from the service's session token feeds playback
 * state and metadata into controllerCallback, which rebuilds the notification or removes it once
 * playback stops or has no state. startNotification registers the callback and this receiver and
 * puts the service in the foreground, and stopNotification undoes all three. The started flag
 * keeps either from running twice. Button presses arrive as package-scoped broadcasts that
 * onReceive maps onto the transport.
 */
package me.zalrador.metronome.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.R;
import me.zalrador.metronome.audio.BeatGenerator;
import me.zalrador.metronome.dashboard.DashboardActivity;
import me.zalrador.metronome.prefs.UserPrefs;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public class MediaNotificationManager extends BroadcastReceiver {

    private static final AppLogger log = AppLogger.LoggerFactory.create("MediaNotificationManager");

    /**
     * Supplies the session token, context, strings and foreground state.
     */
    private final PlayerService service;
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat mediaController;
    private MediaControllerTransport transport;
    /**
     * Last state and metadata seen. createNotification needs both to be non-null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;
    /**
     * True between a successful startNotification and the next stopNotification. It gates callback
     * registration in updateSessionToken and whether updateNotificationPlaybackState keeps the
     * foreground.
     */
    private boolean started = false;

    private final NotificationManagerCompat notificationManager;

    private final PendingIntent playPendingIntent;
    private final PendingIntent pausePendingIntent;
    private final PendingIntent increaseTempoPendingIntent;
    private final PendingIntent decreaseTempoPendingIntent;
    private final int accentColor;

    // Broadcast actions sent by the notification buttons
    private static final String PAUSE_INTENT = "me.zalrador.metronome.STOP";
    private static final String PLAY_INTENT = "me.zalrador.metronome.PLAY";
    private static final String INCREASE_TEMPO = "me.zalrador.metronome.INCREASE_TEMPO";
    private static final String DECREASE_TEMPO = "me.zalrador.metronome.DECREASE_TEMPO";

    public MediaNotificationManager(PlayerService service) throws RemoteException {
        this.service = service;
        // Works here because controllerCallback, a field initializer, is already set when the
        // constructor body runs. Since started is still false, the callback is not registered yet.
        updateSessionToken();

        accentColor = getThemeColor(service, R.attr.colorPrimary, Color.DKGRAY);

        notificationManager = NotificationManagerCompat.from(service);

        String pkg = service.getPackageName();
        // All four broadcasts share request code 100 but differ in action, so the system keeps
        // them as separate PendingIntents. FLAG_CANCEL_CURRENT replaces any left from an earlier
        // instance, and setPackage limits delivery to this app.
        playPendingIntent =
                PendingIntent.getBroadcast(
                        service, /* request code */
                        100, new Intent(PLAY_INTENT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        pausePendingIntent =
                PendingIntent.getBroadcast(
                        service, /* request code */
                        100, new Intent(PAUSE_INTENT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        increaseTempoPendingIntent =
                PendingIntent.getBroadcast(
                        service, /* request code */
                        100, new Intent(INCREASE_TEMPO).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        decreaseTempoPendingIntent =
                PendingIntent.getBroadcast(
                        service, /* request code */
                        100, new Intent(DECREASE_TEMPO).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        // Removes any notification this app left posted, so the first post starts fresh.
        notificationManager.cancelAll();

    }

    /**
     * Resolves a theme attribute such as colorPrimary as a color by applying the app's manifest
     * theme to a package context. getColor returns defaultColor when the theme lacks the
     * attribute.
     */
    public static int getThemeColor(final Context context,
                                    final int id,
                                    final int defaultColor) {
        String pkg = context.getPackageName();
        int color = 0;
        try {
            Context packageContext = context.createPackageContext(pkg, 0);
            packageContext.setTheme(context.getPackageManager()
                    .getApplicationInfo(pkg, 0)
                    .theme);
            TypedArray a = packageContext.getTheme().obtainStyledAttributes(new int[]{id});
            color = a.getColor(0, defaultColor);
            a.recycle();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return color;
    }


    /**
     * Tapping the notification opens DashboardActivity. SINGLE_TOP reuses that activity when it is
     * already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(service, DashboardActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivity(service, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Adds one toggle: while playing, a pause button wired to the stop broadcast; otherwise, a
     * play button. createNotification places it after the optional decrease button.
     */
    private void updatePlayPauseAction(final NotificationCompat.Builder builder) {
        log.info("updatePlayPauseAction");
        int icon;
        String label;
        PendingIntent pendingIntent;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = service.getString(R.string.notification_pause);
            icon = R.drawable.ic_pause_black_24dp;
            pendingIntent = pausePendingIntent;
        } else {
            label = service.getString(R.string.notification_play);
            icon = R.drawable.ic_play_arrow_black_24dp;
            pendingIntent = playPendingIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, pendingIntent));
    }

    /**
     * With no state, or when not started, this leaves the foreground and returns early. The caller
     * still builds the notification from the builder.
     */
    private void updateNotificationPlaybackState(final NotificationCompat.Builder builder) {
        log.info("updateNotificationPlaybackState. mPlaybackState=" + playbackState);
        if (playbackState == null || !started) {
            log.info("updateNotificationPlaybackState. cancelling notification!");
            service.stopForeground(true);
            return;
        }
        // Elapsed time is only shown while playing and when the position is non-negative. Otherwise the
        // chronometer is reset and hidden.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && playbackState.getPosition() >= 0) {
            log.info("updateNotificationPlaybackState. updating playback position to " +
                    (System.currentTimeMillis() - playbackState.getPosition()) / 1000 + " seconds");
            // The chronometer counts from now minus the position, so a position of 30000 ms starts
            // the display at 0:30.
            builder
                    .setWhen(System.currentTimeMillis() - playbackState.getPosition())
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        } else {
            log.info("updateNotificationPlaybackState. hiding playback position");
            builder
                    .setWhen(0L)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Ongoing only while playing, so a paused notification can be swiped away.
        boolean playing = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        builder.setOngoing(playing);
    }

    /**
     * Rebinds when the token goes from null to non-null or to a different token. The old
     * controller loses the callback, a new controller and transport replace it, and the callback
     * is re-registered only if the notification is started. A token that turns null leaves the
     * old, unregistered controller in place.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        if ((sessionToken == null && freshToken != null) ||
                (sessionToken != null && !sessionToken.equals(freshToken))) {
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            if (sessionToken != null) {
                mediaController = new MediaControllerCompat(service, sessionToken);
                transport = new MediaControllerTransport(mediaController);
                if (started) {
                    mediaController.registerCallback(controllerCallback);
                }
            }
        }
    }

    /**
     * Returns null until both metadata and playback state are known, and callers then skip
     * posting.
     */
    private Notification createNotification() {
        log.info("updateNotificationMetadata. mMetadata=" + metadata);
        // Index of the play/pause button in the compact view. It stays 0, or becomes 1 once the
        // decrease button is added; e.g. actions [decrease, play/pause, increase] give {1}.
        int[] compactSlots = {0};
        if (metadata == null || playbackState == null) {
            return null;
        }

        // Called on every build. Creating an existing channel id again only updates that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "Metronome");

        // The decrease button is added only when this bit of the actions is set.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE) != 0) {
            notificationBuilder.addAction(R.drawable.ic_exposure_neg_1_black_24dp,
                    service.getString(R.string.notification_decrease_tempo), decreaseTempoPendingIntent);
            compactSlots[0]++;
        }

        updatePlayPauseAction(notificationBuilder);

        // The increase button comes after play/pause and never appears in the compact view.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SET_CAPTIONING_ENABLED) != 0) {
            notificationBuilder.addAction(R.drawable.ic_exposure_plus_1_black_24dp,
                    service.getString(R.string.notification_increase_tempo), increaseTempoPendingIntent);
        }

        MediaDescriptionCompat description = metadata.getDescription();
        androidx.media.app.NotificationCompat.MediaStyle media = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(compactSlots)
                .setMediaSession(sessionToken);
        notificationBuilder
                .setStyle(media)
                .setColor(accentColor)
                .setSmallIcon(R.drawable.ic_audiotrack_black_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle());

        // Runs after the builder chain, so its setWhen, setShowWhen and chronometer settings
        // override the setUsesChronometer(true) above.
        updateNotificationPlaybackState(notificationBuilder);
        notificationBuilder.setChannelId("Metronome");

        return notificationBuilder.build();
    }

    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "Metronome";

        // The user-visible name of the channel.
        CharSequence name = "Metronome beats";

        // The user-visible description of the channel.
        String description = "Media playback controls";

        int importance = NotificationManager.IMPORTANCE_HIGH;

        // The id must match the "Metronome" channel id given to the builder.
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.setShowBadge(false);

        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Receives updates from the current controller while the notification is started.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback()  {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    playbackState = state;
                    log.info("Received new playback state" + state);
                    // A stopped or empty state removes the notification and leaves the foreground.
                    // Any other state, such as paused, reposts it under id 412, the id
                    // startForeground used, so it replaces the current one.
                    if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                        stopNotification();
                    } else {
                        Notification notification = createNotification();
                        if (notification != null) {
                            notificationManager.notify(412, notification);
                        }
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat md) {
                    // Any metadata change reposts, including null. createNotification then returns
                    // null and nothing is posted.
                    metadata = md;
                    log.info("Received new metadata " + md);
                    Notification notification = createNotification();
                    if (notification != null) {
                        notificationManager.notify(412, notification);
                    }
                }

                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    log.info("Session was destroyed, resetting to the new session token");
                    try {
                        // After the session is destroyed, the manager rebinds to whatever token
                        // the service now reports.
                        updateSessionToken();
                    } catch (RemoteException e) {
                        log.error("could not connect media controller", e);
                    }
                }
            };

    /**
     * Reads the current state first, so the initial notification reflects it. If the notification
     * cannot be built yet, nothing is registered and started stays false, so a later call retries.
     * Needs mediaController, which exists only if the service had a session token when this
     * manager was built.
     */
    public void startNotification() {
        if (!started) {
            metadata = mediaController.getMetadata();
            playbackState = mediaController.getPlaybackState();

            Notification notification = createNotification();
            if (notification != null) {
                mediaController.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(PLAY_INTENT);
                filter.addAction(PAUSE_INTENT);
                filter.addAction(INCREASE_TEMPO);
                filter.addAction(DECREASE_TEMPO);
                // Pairs with unregisterReceiver in stopNotification.
                service.registerReceiver(this, filter);

                // Same id 412 that later notify calls replace and cancel removes.
                service.startForeground(412, notification);

                started = true;
            }
        }
    }

    public void stopNotification() {
        if (started) {
            // Cleared first, so a second call does nothing more.
            started = false;
            mediaController.unregisterCallback(controllerCallback);
            try {
                notificationManager.cancel(412);
                // unregisterReceiver throws IllegalArgumentException when this receiver is not
                // registered.
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            service.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        log.info("Received intent with action " + action);
        switch (action) {
            case PAUSE_INTENT:
                transport.stop();
                break;
            case PLAY_INTENT:
                transport.play();
                break;
            case INCREASE_TEMPO:
                transport.setBeat(BeatGenerator.specFor(UserPrefs.getTempo() + 1));
                break;
            case DECREASE_TEMPO:
                transport.setBeat(BeatGenerator.specFor(UserPrefs.getTempo() - 1));
                break;
            default:
                log.warn("Unknown intent ignored. Action=" + action);
        }
    }
}
