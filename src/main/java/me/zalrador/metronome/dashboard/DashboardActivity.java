/*
 * Hosts the metronome dashboard screen: a ruler view picks the tempo, a trigger button starts or
 * stops playback, and icons open settings and purchase screens. User input goes to a lazily
 * created presenter, which answers through the DashboardContract.View methods implemented here;
 * playback callbacks from the base activity are forwarded to the same presenter. Views are looked
 * up once and cached by id. The presenter is attached in onStart and detached in onStop, so it
 * only drives the view while the screen is visible.
 */
package me.zalrador.metronome.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

import me.zalrador.metronome.App;
import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.R;
import me.zalrador.metronome.resources.ResourceIds;
import me.zalrador.metronome.events.ServiceLocator;
import me.zalrador.metronome.screen.Screen;
import me.zalrador.metronome.audio.BeatSpec;
import me.zalrador.metronome.iap.PurchaseActivity;
import me.zalrador.metronome.playback.BaseActivity;
import me.zalrador.metronome.settings.SettingsActivity;

public final class DashboardActivity extends BaseActivity implements DashboardContract.PlaybackControlsProvider, DashboardContract.View {
    private final AppLogger log = AppLogger.LoggerFactory.create("DashboardActivity");
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * debounced tempo callbacks run on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds the presenter, built on first getPresenter() call by App.createDashboardPresenter with
     * this activity, and reused after that.
     */
    private final Lazy presenterLazy;
    private HashMap viewCache;

    public DashboardActivity() {
        final class PresenterProvider extends Lambda implements Function0 {
            PresenterProvider() {
                super(0);
            }

            @Override
            public Object invoke() {
                return createPresenter();
            }

            public final DashboardContract.Presenter createPresenter() {
                return App.createDashboardPresenter(DashboardActivity.this);
            }
        }
        presenterLazy = LazyKt.lazy(new PresenterProvider());
    }

    /**
     * Static accessors let the anonymous listeners below reach the private handler and presenter.
     */
    public static final Handler handlerOf(DashboardActivity activity) {
        return activity.uiHandler;
    }

    public static final DashboardContract.Presenter presenterOf(DashboardActivity activity) {
        return activity.getPresenter();
    }

    private final DashboardContract.Presenter getPresenter() {
        return (DashboardContract.Presenter) this.presenterLazy.getValue();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        Intrinsics.checkParameterIsNotNull(metadata, "metadata");
        showTempo(BeatSpec.parseBpm(metadata));
    }

    @Override
    public void showTempo(int tempo) {
        log.debug("showTempo() called with: tempo = [" + tempo + "]");
        ((RulerView) findView(ResourceIds.ruler)).post(new Runnable() {
            @Override
            public final void run() {
                ((RulerView) DashboardActivity.this.findView(ResourceIds.ruler)).setValue(tempo, false);
            }
        });
    }

    @Override
    public View findView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void showPlaying() {
        ((ImageView) findView(ResourceIds.triggerIcon)).setImageResource(R.drawable.ic_pause_80dp);
        ((FrameLayout) findView(ResourceIds.trigger)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                presenterOf(DashboardActivity.this).onStopClick();
            }
        });
    }

    @Override
    public void showStopped() {
        ImageView view = (ImageView) findView(ResourceIds.triggerIcon);
        if (view == null) {
            Intrinsics.throwNpe();
        }
        view.setImageResource(R.drawable.ic_play_80dp);
        ((FrameLayout) findView(ResourceIds.trigger)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                presenterOf(DashboardActivity.this).onPlayClick();
            }
        });
    }

    @Override
    public void onPlaybackStarted() {
        getPresenter().onPlaybackStart();
    }

    @Override
    public void onPlaybackStopped() {
        getPresenter().onPlaybackStop();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_dashboard);
        ((RulerView) findView(ResourceIds.ruler)).setOnScaleListener(new RulerView.ScaleListener() {
            @Override
            public final void onScale(int value) {
                // The label is updated at once on every scale step, while the presenter only gets
                // the settled value.
                TextView view = (TextView) DashboardActivity.this.findView(ResourceIds.tempo);
                if (view != null) {
                    view.setText(String.valueOf(value));
                }
                // debounce: only the last value within 100 ms reaches the presenter
                handlerOf(DashboardActivity.this).removeCallbacksAndMessages(null);
                handlerOf(DashboardActivity.this).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        presenterOf(DashboardActivity.this).onTempoChange(value);
                    }
                }, 100L);
            }
        });
        ((ImageView) findView(ResourceIds.settings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SettingsActivity.Launcher.launch(DashboardActivity.this);
            }
        });
        ((ImageView) findView(ResourceIds.premium)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PurchaseActivity.Companion.start(DashboardActivity.this);
            }
        });
        App.registerActivity(this);
        ServiceLocator.screenEvents().forScreen(Screen.dashboard()).send();
        // Sets the trigger to play state before any playback callback arrives; attachView in
        // onStart repeats this.
        showStopped();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Attaching pushes the stored tempo and stopped state into the view.
        getPresenter().attachView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getPresenter().detachView(this);
    }
}
