/*
 * Drives metronome playback from the dashboard and checks the audio written, the notification, the
 * saved tempo, the logs and the threads left running. setUp boots the phone, opens the dashboard,
 * idles the main looper and adds a shadow audio listener that copies every written PCM byte into
 * played; tearDown removes it. Clicks and broadcasts are followed by idling the main looper so
 * posted work runs before the checks. The audio is written by playback threads, so beatPeriod and
 * the thread checks poll with short sleeps.
 */
package me.zalrador.metronome.playback;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import me.zalrador.metronome.AppStart;
import me.zalrador.metronome.R;
import me.zalrador.metronome.dashboard.DashboardActivity;
import me.zalrador.metronome.dashboard.RulerView;
import me.zalrador.metronome.prefs.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared between the test thread and the threads writing audio, so every read, write and reset
     * happens under its own lock.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private ActivityController<DashboardActivity> screen;
    private DashboardActivity dashboard;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        AppStart.bootPhone(RuntimeEnvironment.getApplication());
        screen = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard = screen.get();
        shadowOf(getMainLooper()).idle();
        notifications = dashboard.getSystemService(NotificationManager.class);
        // Added after the screen is set up, so only audio written from here on is captured.
        ShadowAudioTrack.addAudioDataListener(audio);
    }

    @After
    public void tearDown() {
        // Removed after each test so a listener from an earlier test does not keep collecting
        // data.
        ShadowAudioTrack.removeAudioDataListener(audio);
    }

    private void clickTrigger() {
        dashboard.findViewById(R.id.trigger).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private int triggerIcon() {
        return shadowOf(((ImageView) dashboard.findViewById(R.id.triggerIcon)).getDrawable()).getCreatedFromResId();
    }

    /** Bytes from one beat's start to the next, from the last beats played after a fresh start. */
    private int beatPeriod() throws InterruptedException {
        // Dropping earlier bytes makes the search below start on the current tempo's audio.
        synchronized (played) {
            played.reset();
        }
        List<Integer> starts = new ArrayList<>();
        // Every 20 ms the whole buffer is scanned again from scratch, until at least four beat
        // starts are found.
        while (starts.size() < 4) {
            Thread.sleep(20);
            byte[] data;
            synchronized (played) {
                data = played.toByteArray();
            }
            starts.clear();
            // a beat starts where sound follows at least 1000 bytes of silence
            for (int i = 1000, silence = 0; i < data.length; i++) {
                silence = data[i - 1] == 0 ? silence + 1 : 0;
                if (data[i] != 0 && silence >= 1000) {
                    starts.add(i);
                }
            }
        }
        // Gap between the third and fourth starts, in bytes: at 120 bpm that is 22050 frames times
        // 2 bytes, so 44100.
        return starts.get(3) - starts.get(2);
    }

    @Test
    public void triggerPlaysTheBeatAtTheTempoWithANotificationAndStops() throws Exception {
        // before and started bracket the start click, and stopping and after bracket the stop
        // click; together they bound the logged session length.
        long before = System.currentTimeMillis();
        clickTrigger();
        long started = System.currentTimeMillis();

        assertEquals(R.drawable.ic_pause_80dp, triggerIcon());
        // 120 bpm: a beat every half second, 22050 frames of 16-bit mono PCM at 44100 Hz
        assertEquals(44100, beatPeriod());
        Notification notification = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("120 BPM", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("click", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("-1", notification.actions[0].title);
        assertEquals("Pause", notification.actions[1].title);
        assertEquals("+1", notification.actions[2].title);

        long stopping = System.currentTimeMillis();
        clickTrigger();
        long after = System.currentTimeMillis();

        assertEquals(R.drawable.ic_play_80dp, triggerIcon());
        assertEquals(0, notifications.getActiveNotifications().length);
        // The second Events log is the session report written on stop.
        String event = ShadowLog.getLogsForTag("Events").get(1).msg;
        assertTrue(event, event.startsWith("session tempo=120 length_ms="));
        // indexOf('=', 15) skips the '=' after tempo at index 13 and finds the one after length_ms
        // at index 27, so the number after it is parsed.
        long length = Long.parseLong(event.substring(event.indexOf('=', 15) + 1));
        // The length can be no shorter than the time between the two clicks and no longer than the
        // time around both of them.
        assertTrue(event, length >= stopping - started && length <= after - before);
        assertTrue(ShadowLog.getLogsForTag("Fabric").get(0).msg.contains("Crashlytics"));
    }

    @Test
    public void notificationButtonsChangeTheTempoAndPause() throws Exception {
        clickTrigger();

        // setPackage keeps the broadcast inside the app's own package.
        dashboard.sendBroadcast(new Intent("me.zalrador.metronome.INCREASE_TEMPO").setPackage(dashboard.getPackageName()));
        shadowOf(getMainLooper()).idle();

        // One step up from 120, saved and shown on the ruler.
        assertEquals(121, UserPrefs.getTempo());
        assertEquals(121, ((RulerView) dashboard.findViewById(R.id.ruler)).getValue());
        // 60 / 121 s at 44100 Hz is 21867 frames
        assertEquals(21867 * 2, beatPeriod());

        // The STOP broadcast ends playback: the icon goes back to play and the notification is
        // removed.
        dashboard.sendBroadcast(new Intent("me.zalrador.metronome.STOP").setPackage(dashboard.getPackageName()));
        shadowOf(getMainLooper()).idle();

        assertEquals(R.drawable.ic_play_80dp, triggerIcon());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    /**
     * Counts live threads whose stack holds a frame of MetronomePlayer or of a class nested in it,
     * as those names begin the same way.
     */
    private static long playbackThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Stream.of(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(MetronomePlayer.class.getName()))).count();
    }

    @Test
    public void playWhilePlayingLeavesOneThreadWriting() throws Exception {
        clickTrigger();
        // A second play through the media session while already playing.
        MediaControllerCompat.getMediaController(dashboard).getTransportControls().play();
        shadowOf(getMainLooper()).idle();

        // Waits up to 100 times 20 ms, two seconds, for any extra thread to finish.
        for (int i = 0; i < 100 && playbackThreads() > 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, playbackThreads());
        clickTrigger();
        for (int i = 0; i < 100 && playbackThreads() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, playbackThreads());
    }

    @Test
    public void aScreenStoppedAndStartedAgainHearsEachChangeOnce() {
        clickTrigger();
        clickTrigger();
        // Presenter logs made by one start and stop before the screen is stopped and started
        // again.
        int once = ShadowLog.getLogsForTag("DashboardPresenter").size();
        screen.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        int restarted = ShadowLog.getLogsForTag("DashboardPresenter").size();

        clickTrigger();
        clickTrigger();

        assertEquals(R.drawable.ic_play_80dp, triggerIcon());
        // The same start and stop after restarting must add exactly as many logs as before, so the
        // restarted screen hears each change once and not twice.
        assertEquals(once, ShadowLog.getLogsForTag("DashboardPresenter").size() - restarted);
    }
}
