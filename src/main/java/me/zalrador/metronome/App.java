package me.zalrador.metronome;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

import me.zalrador.metronome.dashboard.DashboardContract;
import me.zalrador.metronome.dashboard.DashboardPresenter;

/**
 * The application: holds the app-wide context that the prefs read, and builds the dashboard's
 * presenter.
 */
public class App extends Application {
    private static Context context;
    /**
     * The activity registered last; weak, so the app never keeps a finished activity alive.
     */
    private static WeakReference<Activity> registeredActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static DashboardContract.Presenter createDashboardPresenter(
            DashboardContract.PlaybackControlsProvider provider) {
        return new DashboardPresenter(provider);
    }

    public static void registerActivity(Activity activity) {
        registeredActivity = new WeakReference<>(activity);
    }
}
