/*
 * Runs the app under Robolectric as one test, driven by the steps system property. bootPhone
 * registers what bindService and activity lookups resolve to. start opens the launcher activity,
 * and each step acts on the topmost screen before show prints the result. The screens list mirrors
 * the back stack: open pauses the screen below and pushes a new one, and "back" pops the top and
 * resumes the one below. show counts the event log lines already printed, so each step prints only
 * new ones.
 */
package me.zalrador.metronome;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.media.MediaBrowserServiceCompat;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import me.zalrador.metronome.dashboard.RulerView;
import me.zalrador.metronome.playback.PlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does: the manifest's App, then the launcher activity, with the
 * system's part done here (PlayerService bound for the dashboard's media browser). Then runs the
 * steps given in -Dsteps, comma-separated: a view id name to click (trigger, settings, premium,
 * supportButton, buyButton), "text:Some text" to click what shows that text (a list row, a
 * dialog button), "drag:PIXELS" on the ruler, "wait:MS", "back". After each step it prints what
 * the screen shows, the notification and the new event lines of the log, and saves a screenshot
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The application Robolectric built from the manifest, shared by every step.
     */
    private final Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Number of "Events" log lines already printed; show prints only those after it.
     */
    private int logShown;
    /**
     * Screenshot counter, so file names keep the order of steps even when a step repeats.
     */
    private int shots;

    /**
     * The system's part of a phone: its media session service, PlayerService bound for the
     * dashboard's media browser, the billing stand-in as the device's store, and a mail app.
     */
    public static PlayerService bootPhone(Application app) throws Exception {
        // a fresh app process: FileProvider's paths are read anew for this run's cache folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        SystemMediaSessions.install(app);
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // A bind request for PlayerService gets the binder this service returns for a media
        // browser connection, so the dashboard's browser connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // Binding the billing intent, matched with its package, returns the UnpaidBillingService
        // instance, so IabHelper.startSetup connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new UnpaidBillingService());
        ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        // Registers a compose activity that accepts plain-text sends, so a send intent from the
        // app resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        return service;
    }

    @Test
    public void start() throws Exception {
        bootPhone(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        show("start");
        String steps = System.getProperty("steps", "");
        // An empty property means no steps, since splitting it would give one empty step.
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            run(step.trim());
            show(step);
        }
    }

    private Activity current() {
        // The last controller is the screen on top; the list is never empty after start's first
        // open.
        return screens.get(screens.size() - 1).get();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the component's name, so only intents with an explicit component
        // can be opened.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // as on a phone, the screen below is paused and stopped while another one covers it
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        // setup runs create, start, post-create, resume and visible, as a launch does.
        screens.add(Robolectric.buildActivity(type, intent).setup());
        idle();
    }

    private void idle() {
        // The paused main looper runs queued tasks only when told; this runs all that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(String step) throws Exception {
        if (step.startsWith("wait:")) {
            // Sleeps in real time, then advances the main looper's clock by what remains until
            // end, running each task that falls due.
            long ms = Long.parseLong(step.substring(5));
            long end = SystemClock.uptimeMillis() + ms;
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(end - SystemClock.uptimeMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        } else if (step.startsWith("drag:")) {
            View ruler = current().findViewById(R.id.ruler);
            // The drag starts at the ruler's centre, 10 px from the top, and covers dx in ten
            // equal moves. For example, drag:120 moves 12 px each time, which is one mark per move
            // at density 1.
            float x = ruler.getWidth() / 2f;
            float dx = Float.parseFloat(step.substring(5));
            long t = SystemClock.uptimeMillis();
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
            for (int i = 1; i <= 10; i++) {
                // Every event carries the same time t, since the ruler reads only the action and
                // x.
                ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx * i / 10, 10, 0));
            }
            ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, 10, 0));
        } else if (step.equals("back")) {
            // The activity handles back itself, then its controller is popped and destroyed and
            // the one below is restarted and resumed.
            current().onBackPressed();
            screens.remove(screens.size() - 1).pause().stop().destroy();
            screens.get(screens.size() - 1).restart().resume();
        } else if (step.startsWith("text:")) {
            click(findText(root(), step.substring(5)));
        } else {
            // Any other step is a view id name, looked up in the app's package.
            click(current().findViewById(app.getResources().getIdentifier(step, "id", app.getPackageName())));
        }
        idle();
        // An activity the step started opens on top when it belongs to this app. Anything else,
        // such as a send to the mail app, is printed with its extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null && started.getComponent() != null
                && app.getPackageName().equals(started.getComponent().getPackageName())) {
            open(started);
        } else if (started != null) {
            System.out.println("  started outside the app: " + started + " " + started.getExtras());
            Uri attachment = started.getParcelableExtra(Intent.EXTRA_STREAM);
            if (attachment != null) {
                // An attached stream is read as a zip, and its first entry is printed line by
                // line.
                ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(attachment));
                System.out.println("  attachment " + zip.getNextEntry().getName() + ":");
                BufferedReader lines = new BufferedReader(new InputStreamReader(zip));
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    System.out.println("    " + line);
                }
            }
        }
    }

    /** The latest dialog's window while it shows, else the current screen's. */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : current().getWindow().getDecorView();
    }

    public static View findText(View view, String text) {
        // contentEquals compares characters with the view's CharSequence, so styled text matches
        // by its characters.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first in child order and returns the first match, so duplicated text
        // finds the earliest view in the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the list row that holds it. */
    public static void click(View view) {
        // Walks up from the view. The first ancestor whose parent is an AdapterView is the row,
        // and the list's item click runs with its position and id instead of the view's own click.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            ViewParent parent = row.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Outside any list, a plain performClick runs the view's OnClickListener.
        view.performClick();
    }

    private void show(String step) throws Exception {
        Activity activity = current();
        System.out.println("== after " + step + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        View root = root();
        // The dashboard, recognised by its ruler, is summed up by tempo label, ruler value and the
        // trigger icon's resource name; other screens list their visible texts.
        if (activity.findViewById(R.id.ruler) != null) {
            ImageView icon = activity.findViewById(R.id.triggerIcon);
            System.out.println("  tempo label: " + ((TextView) activity.findViewById(R.id.tempo)).getText()
                    + ", ruler: " + ((RulerView) activity.findViewById(R.id.ruler)).getValue()
                    + ", trigger icon: " + app.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        } else {
            System.out.println("  shows: " + texts(root, new ArrayList<String>()));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            System.out.println("  notification: " + n.getNotification().extras.get("android.title") + " / "
                    + n.getNotification().extras.get("android.text") + ", actions: " + actions(n));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Events");
        // Prints only the lines added since the last show, then records the new total.
        for (ShadowLog.LogItem item : logs.subList(logShown, logs.size())) {
            System.out.println("  event: " + item.msg);
        }
        logShown = logs.size();
        screenshot(root, step);
    }

    private static String actions(StatusBarNotification n) {
        StringBuilder titles = new StringBuilder();
        for (android.app.Notification.Action action : n.getNotification().actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    private static List<String> texts(View view, List<String> out) {
        // Only shown TextViews with text count, so hidden views and empty labels are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private void screenshot(View root, String step) throws Exception {
        // The bitmap takes the root's laid-out size, and a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Non-word characters become underscores, e.g. the step "text:OK" as third shot gives
        // target/screen-3-text_OK.png.
        File file = new File("target/screen-" + ++shots + "-" + step.replaceAll("\\W", "_") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}
