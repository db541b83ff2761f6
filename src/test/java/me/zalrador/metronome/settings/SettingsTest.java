/*
 * Tests the settings screen as opened from the dashboard's settings button. setUp boots the phone,
 * opens the dashboard and idles the main looper; openSettings builds SettingsActivity from the
 * intent the dashboard started. click looks for the text in the dialog that is showing, or else in
 * the settings window, and idles after clicking. The tests cover the upgrade offer without
 * premium, choosing a sound with premium (bought through PurchaseActivityTest.buyPremium) while
 * playing and while stopped, and the rate link to the store.
 */
package me.zalrador.metronome.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import me.zalrador.metronome.AppStart;
import me.zalrador.metronome.R;
import me.zalrador.metronome.dashboard.DashboardActivity;
import me.zalrador.metronome.iap.PurchaseActivity;
import me.zalrador.metronome.iap.PurchaseActivityTest;
import me.zalrador.metronome.prefs.UserPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private DashboardActivity dashboard;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        AppStart.bootPhone(RuntimeEnvironment.getApplication());
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private void openSettings() {
        dashboard.findViewById(R.id.settings).performClick();
        // The intent the settings button started, replayed here to build the real settings screen.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
    }

    private void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed is skipped, so after the list closes, clicks go back to
        // the settings window.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : settings.getWindow().getDecorView();
        AppStart.click(AppStart.findText(root, text));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void withoutPremiumTheSoundOffersTheUpgrade() {
        openSettings();
        assertTrue(ShadowLog.getLogsForTag("Events").stream().anyMatch(log -> log.msg.equals("screen_view screen=settings")));
        // Click is the sound shown in settings before any sound is chosen.
        assertTrue(AppStart.findText(settings.getWindow().getDecorView(), "Click").isShown());

        click("Sound");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Only the upgrade offer is open: no sound list is shown beside it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        // The offer's positive button leads to the purchase screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChosenSoundIsSavedAndPlayedAtOnce() throws Exception {
        PurchaseActivityTest.buyPremium();
        // Playback is started before opening settings, so the new sound must take effect while
        // already playing.
        dashboard.findViewById(R.id.trigger).performClick();
        openSettings();

        click("Sound");
        click("Beep");

        assertEquals("beep", UserPrefs.getSound());
        assertTrue(AppStart.findText(settings.getWindow().getDecorView(), "Beep").isShown());
        assertTrue(ShadowLog.getLogsForTag("Events").stream().anyMatch(log -> log.msg.equals("sound_chosen sound=beep")));
        // The listener is added only after the sound is chosen, so only audio written from then on
        // is checked.
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(audio);
        // Waits until at least 100000 bytes of audio have been written.
        while (played.size() < 100000) {
            Thread.sleep(10);
        }
        ShadowAudioTrack.removeAudioDataListener(audio);
        // 100 bytes taken from 3000 bytes into the beep resource.
        byte[] beep = new byte[100];
        try (InputStream sample = settings.getResources().openRawResource(R.raw.beep)) {
            sample.skip(3000);
            sample.read(beep);
        }
        // ISO-8859-1 turns each byte into exactly one char, so contains looks for those 100 bytes
        // in the same order inside the played audio.
        assertTrue(new String(played.toByteArray(), "ISO-8859-1").contains(new String(beep, "ISO-8859-1")));
        // Stops playback at the end of the test.
        dashboard.findViewById(R.id.trigger).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aSoundChosenWhileStoppedLeavesItStopped() {
        // Premium is bought but the trigger is never clicked, so nothing is playing when the sound
        // changes.
        PurchaseActivityTest.buyPremium();
        openSettings();

        click("Sound");
        click("Wood block");

        assertEquals("wood", UserPrefs.getSound());
        // No notification and the play icon mean choosing a sound did not start playback.
        assertEquals(0, settings.getSystemService(NotificationManager.class).getActiveNotifications().length);
        ImageView icon = dashboard.findViewById(R.id.triggerIcon);
        assertEquals(R.drawable.ic_play_80dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rateOpensTheStorePage() {
        openSettings();

        click("Rate Metronome");

        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link built for the app's own package id.
        assertEquals("market://details?id=me.zalrador.metronome", store.getDataString());
        assertTrue(ShadowLog.getLogsForTag("Events").stream().anyMatch(log -> log.msg.equals("rate_click screen=settings")));
    }
}
