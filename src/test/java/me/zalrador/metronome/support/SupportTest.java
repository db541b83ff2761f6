/*
 * Robolectric tests for the support screen. setUp boots the app, opens settings, clicks its
 * "Support" entry and builds the support activity from the intent that click started. One test
 * fills the log and checks the mail intent sent to Gmail: its address, subject and zipped report.
 * The other removes the Gmail compose activity and checks that nothing starts. Both check
 * analytics events logged under the "Events" tag.
 */
package me.zalrador.metronome.support;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import me.zalrador.metronome.AppStart;
import me.zalrador.metronome.R;
import me.zalrador.metronome.prefs.UserPrefs;
import me.zalrador.metronome.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private SupportActivity support;

    @Before
    public void setUp() throws Exception {
        AppStart.bootPhone(RuntimeEnvironment.getApplication());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppStart.click(AppStart.findText(settings.getWindow().getDecorView(), "Support"));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        support = Robolectric.buildActivity(SupportActivity.class, intent).setup().get();
        // Runs messages posted while the activity was set up, so they have been handled before any
        // test acts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * True if any message logged under the "Events" tag equals the event exactly; a partial match
     * does not count.
     */
    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("Events").stream().anyMatch(log -> log.msg.equals(event));
    }

    @Test
    public void theMailCarriesTheSubjectAndAZipOfDeviceInfoAndTheLastThousandLogLines() throws Exception {
        for (int line = 0; line < 1005; line++) {
            Log.i("SupportTest", "line " + line);
        }

        support.findViewById(R.id.supportButton).performClick();

        Intent mail = shadowOf(support).getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("mailto:" + support.getString(R.string.support_email), mail.getDataString());
        assertEquals("Metronome help " + UserPrefs.getUserId(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ZipInputStream zip = new ZipInputStream(support.getContentResolver()
                .openInputStream((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertEquals("log.txt", zip.getNextEntry().getName());
        String report = new BufferedReader(new InputStreamReader(zip)).lines().collect(Collectors.joining("\n"));
        // The report is device info, then two blank lines, then the log; limit 2 keeps any later
        // gap inside the log part.
        String[] parts = report.split("\n\n\n", 2);
        assertTrue(parts[0], parts[0].startsWith("Device: ") && parts[0].contains("User ID: " + UserPrefs.getUserId()));
        List<String> log = java.util.Arrays.asList(parts[1].split("\n"));
        assertEquals(1000, log.size());
        assertTrue(log.contains("I/SupportTest: line 1004"));
        assertTrue(!log.contains("I/SupportTest: line 4"));
        assertTrue(logged("screen_view screen=support") && logged("support_click"));
    }

    @Test
    public void withoutAMailAppNothingStarts() {
        // With Gmail's compose activity gone, the mail intent has no handler.
        shadowOf(support.getPackageManager()).removeActivity(
                new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"));

        support.findViewById(R.id.supportButton).performClick();

        assertNull(shadowOf(support).getNextStartedActivity());
        assertTrue(logged("support_click"));
    }
}
