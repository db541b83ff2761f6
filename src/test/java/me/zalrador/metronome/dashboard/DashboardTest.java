/*
 * Checks the dashboard's tempo ruler and label under Robolectric. setUp saves 96 as the tempo,
 * boots the phone, opens the dashboard and idles the main looper, so every test starts at 96. drag
 * feeds the ruler synthetic touch events one mark at a time, and the tests read the label text,
 * the ruler value, the saved tempo and the media session metadata to see when each one follows.
 */
package me.zalrador.metronome.dashboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import me.zalrador.metronome.AppStart;
import me.zalrador.metronome.R;
import me.zalrador.metronome.audio.BeatSpec;
import me.zalrador.metronome.prefs.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardActivity dashboard;
    private RulerView ruler;

    @Before
    public void setUp() throws Exception {
        // Saved before the activity is built so the dashboard reads 96 on opening.
        UserPrefs.setTempo(96);
        AppStart.bootPhone(RuntimeEnvironment.getApplication());
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ruler = dashboard.findViewById(R.id.ruler);
    }

    private String label() {
        return ((TextView) dashboard.findViewById(R.id.tempo)).getText().toString();
    }

    /** Drags the ruler by whole marks, a step a mark. */
    private void drag(int marks) {
        // One mark is 12 dp, turned into pixels with the screen density.
        float mark = 12 * dashboard.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int step = 1; step <= Math.abs(marks); step++) {
            // Each move lands one pixel past the next mark: for marks = 3 the moves reach 100 +
            // 12d + 1, 100 + 24d + 1 and 100 + 36d + 1, where d is the density.
            float x = 100 + Integer.signum(marks) * (step * mark + 1);
            ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        ruler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 10, 0));
    }

    @Test
    public void openingShowsTheSavedTempoAndThePlayIcon() {
        assertEquals("96", label());
        assertEquals(96, ruler.getValue());
        ImageView icon = dashboard.findViewById(R.id.triggerIcon);
        assertEquals(R.drawable.ic_play_80dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(ShadowLog.getLogsForTag("Events").stream().anyMatch(log -> log.msg.equals("screen_view screen=dashboard")));
    }

    @Test
    public void dragMovesTheLabelAtOnceAndTheTempoAfterAQuietTenthOfASecond() {
        // Cleared so only the save made by these drags is counted in the UserPrefs log below.
        ShadowLog.clear();
        drag(3);
        assertEquals("99", label());
        // 60 ms is less than the 100 ms quiet time, so the second drag starts before anything is
        // saved.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60));
        drag(2);
        assertEquals("101", label());
        // 99 ms after the last drag the tempo is still the old 96, even though the label already
        // shows 101.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(96, UserPrefs.getTempo());

        // The 100th quiet millisecond: only now is 101 saved, once for both drags, and passed on
        // to the media session metadata.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));

        assertEquals(101, UserPrefs.getTempo());
        assertEquals(1, ShadowLog.getLogsForTag("UserPrefs").size());
        assertEquals(101, BeatSpec.parseBpm(MediaControllerCompat.getMediaController(dashboard).getMetadata()));
    }

    @Test
    public void rulerStaysWithinTheTempoRange() {
        // 300 is above the range, so the ruler and label stop at 250, and two marks down from
        // there give 248.
        ruler.setValue(300, false);
        assertEquals("250", label());
        drag(-2);
        assertEquals(248, ruler.getValue());
        ruler.setValue(35, false);
        // From 35, ten marks down would reach 25, but the value stops at the lower end of 30.
        drag(-10);
        assertEquals(30, ruler.getValue());
        assertEquals("30", label());
    }
}
