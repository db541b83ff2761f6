/*
 * Base activity that connects a MediaBrowserCompat to PlayerService while it is started, and turns
 * the session's controller callbacks into overridable hooks for playback start, stop and metadata
 * changes. The browser and its controller callback are built lazily on the first onStart.
 * MediaBrowserConnectionCallback then installs a MediaControllerCompat on the activity, which
 * getTransportControls and onStop later look up. The session token is also fetched lazily from the
 * connected browser and then reused.
 */
package me.zalrador.metronome.playback;

import android.content.ComponentName;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public abstract class BaseActivity extends AppCompatActivity implements SessionTokenProvider {
    private final Lazy mediaBrowserLazy;

    private PlaybackController transportControls;

    private HashMap viewCache;

    /**
     * Assigned when the browser lazy is first evaluated, so it is null until the first onStart.
     */
    private MediaControllerCompat.Callback controllerCallback;

    /**
     * Empty hooks for subclasses. They run from the controller callback when the session reports
     * playing, stopped or new non-null metadata.
     */
    public void onPlaybackStarted() {
    }

    public void onPlaybackStopped() {
    }

    public void onMetadataChanged(MediaMetadataCompat metadata) {
    }

    private final Lazy sessionTokenLazy;

    private final MediaBrowserCompat getMediaBrowser() {
        return (MediaBrowserCompat) this.mediaBrowserLazy.getValue();
    }

    /**
     * Looks an id up once and caches the view. A null result is cached too, but since a null hit
     * looks like a miss, the next call searches again.
     */
    public View findView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Returns null until a connected browser has installed a controller on the activity. The first
     * controller found is wrapped once and the wrapper is kept.
     */
    public final PlaybackController getTransportControls() {
        if (this.transportControls == null) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
            if (mediaController != null) {
                transportControls = new MediaControllerTransport(mediaController);
            }
        }
        return this.transportControls;
    }

    /**
     * The first call reads the token from the browser, which must already be connected;
     * MediaBrowserConnectionCallback makes that call in onConnected. Later calls return the same
     * token.
     */
    @Override
    public MediaSessionCompat.Token getSessionToken() {
        return (MediaSessionCompat.Token) this.sessionTokenLazy.getValue();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.getMediaBrowser().connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The next onStart registers the callback on a new controller.
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
        // Pairs with connect in onStart, so the browser is connected only while the activity is
        // started.
        this.getMediaBrowser().disconnect();
    }

    /**
     * Static accessor used by the token loader inside the constructor to reach the private lazy
     * browser.
     */
    public static final MediaBrowserCompat getBrowser(BaseActivity activity) {
        return activity.getMediaBrowser();
    }

    public BaseActivity() {
        // Function0 that LazyKt.lazy runs once, on the first getMediaBrowser, to build the browser
        // together with its controller callback.
        final class MediaBrowserProvider extends Lambda implements Function0 {
            MediaBrowserProvider() {
                super(0);
            }

            @Override
            public Object invoke() {
                return this.createMediaBrowser();
            }

            public final MediaBrowserCompat createMediaBrowser() {
                MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
                    @Override
                    public void onMetadataChanged(MediaMetadataCompat metadataCompat) {
                        super.onMetadataChanged(metadataCompat);
                        if (metadataCompat != null) {
                            BaseActivity.this.onMetadataChanged(metadataCompat);
                        }
                    }

                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat playbackStateCompat) {
                        super.onPlaybackStateChanged(playbackStateCompat);
                        Integer state;
                        if (playbackStateCompat != null) {
                            state = playbackStateCompat.getState();
                        } else {
                            state = null;
                        }
                        // Other states, such as paused, call neither hook.
                        if (state != null && state == PlaybackStateCompat.STATE_PLAYING) {
                            BaseActivity.this.onPlaybackStarted();
                        } else if (state != null && state == PlaybackStateCompat.STATE_STOPPED) {
                            BaseActivity.this.onPlaybackStopped();
                        }

                    }
                };
                // Kept so onStop can unregister the same instance that the connection callback
                // registers.
                controllerCallback = callback;
                // The activity is passed both as the FragmentActivity that receives the controller
                // and as the session token provider. The root hints bundle is null.
                return new MediaBrowserCompat(BaseActivity.this,
                        new ComponentName(BaseActivity.this, PlayerService.class),
                        new MediaBrowserConnectionCallback(BaseActivity.this,
                                BaseActivity.this, callback), null);
            }
        }
        mediaBrowserLazy = LazyKt.lazy(new MediaBrowserProvider());
        // The token loader goes through getBrowser, so it forces the browser lazy first if it has
        // not run yet.
        final class SessionTokenLoader extends Lambda implements Function0 {
            SessionTokenLoader() {
                super(0);
            }

            @Override
            public Object invoke() {
                return this.getSessionToken();
            }

            public final MediaSessionCompat.Token getSessionToken() {
                return getBrowser(BaseActivity.this).getSessionToken();
            }
        }
        sessionTokenLazy = LazyKt.lazy(new SessionTokenLoader());
    }
}
