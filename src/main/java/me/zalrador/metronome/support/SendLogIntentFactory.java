/*
 * Builds intents that mail a support request with a zipped log attached. A single instance holds
 * the application context. attachLogs turns any intent into a SENDTO mailto for the support
 * address, with the user id in the subject. It builds a device report and asks LogCollector for a
 * zip, which it attaches through a FileProvider URI. createGmailIntent looks for a Gmail target
 * before attaching, and createChooserIntent wraps a plain mail intent in a chooser.
 */
package me.zalrador.metronome.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.zalrador.metronome.AppLogger;
import me.zalrador.metronome.R;
import me.zalrador.metronome.prefs.UserPrefs;

public class SendLogIntentFactory {
  public static final AppLogger log = AppLogger.LoggerFactory.create("SendLogIntentFactory");
  /**
   * Created on the first getInstance call and kept afterward; contexts passed in later calls are
   * ignored.
   */
  private static SendLogIntentFactory INSTANCE;
  LogCollector logCollector;
  Context context;
  private SendLogIntentFactory(Context context) {
    // Keeping the application context means the long-lived instance does not hold on to the
    // calling activity.
    this.context = context.getApplicationContext();
    logCollector = new LogCollector();
  }

  private static long getFreeSpace(File path) {
    String pathString = path.getAbsolutePath();
    long freeSpace = -1;
    // A path string containing "null" comes from joining a null mount path, as in
    // "null/metronome/"; free space stays -1 for such a path.
    if (path != null && pathString.indexOf("null") < 0) {
      StatFs statFs = new StatFs(path.getAbsolutePath());
      // The casts to long come before the multiply, so 2,000,000 blocks of 4096 bytes give
      // 8,192,000,000 instead of overflowing int.
      freeSpace = ((long) statFs.getAvailableBlocks())
        * (long) statFs.getBlockSize();
    }
    return freeSpace;
  }

  private String sanitize(String s) {
    // Each non-word character becomes an underscore before lowercasing, so "Model X-1" gives
    // "model_x_1".
    return s.replaceAll("[\\W]", "_").toLowerCase(Locale.US);
  }

  public static SendLogIntentFactory getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new SendLogIntentFactory(context);
    }
    return INSTANCE;
  }

  private void attachLogs(Intent intent) {
    // The action and data are replaced whatever the incoming intent held, including a Gmail
    // intent.
    intent.setAction(Intent.ACTION_SENDTO);
    intent.setData(
      Uri.parse("mailto:" + context.getResources().getString(R.string.support_email)));
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.support_mail_title_help)
      + " " + UserPrefs.getUserId());

    String deviceInfo = buildDeviceInfo();
    File logFile = logCollector.createLogFile(context, deviceInfo);
    // A null log file means the mail goes out with no attachment.
    if (logFile != null) {
      // getUriForFile needs a FileProvider registered under the package name plus .provider, with
      // paths that cover the cache directory.
      Uri fileUri = FileProvider.getUriForFile(context,
        context.getApplicationContext().getPackageName() + ".provider", logFile);
      // Permission is granted only when the intent names a component, as the Gmail intent does;
      // the plain chooser intent names none.
      if (intent.getComponent() != null) {
        context.grantUriPermission(intent.getComponent().getPackageName(),
          fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      intent.putExtra(Intent.EXTRA_STREAM, fileUri);
    }
  }

  /**
   * Tries the external storage directory plus /metronome/ first. If that throws, it tries a mount
   * found under /mnt. A missing folder is created with mkdir, which makes only the last level.
   * When the folder still does not exist, the path is rebuilt under the found mount.
   */
  public static File getAppFolder() {
    File folder = null;
    try {
      folder = new File(Environment.getExternalStorageDirectory() + "/metronome/");
    } catch (NullPointerException e) {
      log.error("Failed to open app folder", e);
      try {
        folder = new File(findExternalStorageMount());
      } catch (NullPointerException e2) {
        log.error("Failed to open SC card folder", e);
      }
    }

    if (folder != null && !folder.exists()) {
      folder.mkdir();
    }

    // A null folder is returned as is; so is one that exists with a non-empty path.
    if (folder == null || (folder.exists() && !TextUtils.isEmpty(folder.getAbsolutePath()))) {
      return folder;
    }
    try {
      folder = new File(findExternalStorageMount() + "/metronome/");
    } catch (NullPointerException e) {
      log.error("Failed to open app folder", e);
      folder = new File(findExternalStorageMount());
    }
    if (!folder.exists()) {
      folder.mkdir();
    }
    return folder;

  }

  /**
   * Scans the ACTION_SEND text/plain handlers for a package ending in .gm or an activity name
   * containing gmail. The last match wins, and null is returned when nothing matches.
   */
  private Intent findGmailIntent() {
    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    intent.setType("text/plain");

    PackageManager pm = context.getPackageManager();

    ResolveInfo best = null;
    List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
    for (ResolveInfo resInfo : resInfos) {
      if (resInfo.activityInfo.packageName.endsWith(".gm")
        || resInfo.activityInfo.name.toLowerCase().contains("gmail")) {
        best = resInfo;
      }
    }
    if (best != null) {
      intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
    } else {
      intent = null;
    }
    return intent;
  }

  /**
   * Produces one line each for device, app version with user id, OS version, free space and time
   * zone. The version and user-id lines are dropped when package info is not found.
   */
  private String buildDeviceInfo() {
    StringBuilder report = new StringBuilder();
    report.append("Device: ")
      .append(getDeviceModel())
      .append("\n");
    try {
      PackageManager pm = context.getPackageManager();
      assert pm != null;
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      assert pi != null;
      String version = pi.versionName + " (" + pi.versionCode + ")";
      report.append("App Version: ")
        .append(version)
        .append("\n")
        .append("User ID: ")
        .append(UserPrefs.getUserId())
        .append("\n");
    } catch (PackageManager.NameNotFoundException e) {
      log.error("Error while getting user info", e);
    }
    report.append("OS Version: ").append(Build.VERSION.RELEASE)
      .append("\n");
    // Checking availability also creates the /metronome/ folder as a side effect; free space is a
    // byte count, or -1 as in getFreeSpace.
    String freeSpace = isExternalStorageAvailable() ? Long
      .toString((getFreeSpace(getAppFolder()))) : " external storage is not available";
    report.append("Free Space: ").append(freeSpace)
      .append("\n");
    report.append("Time zone: ").append(TimeZone.getDefault().getID())
      .append(" ")
      .append(TimeZone.getDefault().getDisplayName(Locale.ENGLISH))
      .append("\n");
    return report.toString();
  }

  private String getDeviceModel() {
    return sanitize(Build.MANUFACTURER) + " " + sanitize(Build.MODEL);
  }

  private static boolean isExternalStorageAvailable() {
    File extPath = Environment.getExternalStorageDirectory();
    if (extPath == null) {
      return false;
    }
    File folder = new File(extPath + "/metronome/");
    if (folder.exists()) {
      return true;
    } else {
      return folder.mkdirs();
    }

  }

  @SuppressLint("DefaultLocale")
  private static String findExternalStorageMount() {
    String externalStorage;
    File mnt = new File("/mnt");
    File[] mntFolders = mnt.listFiles();
    externalStorage = Environment.getExternalStorageDirectory()
      .getAbsolutePath().toLowerCase();

    for (int i = 0; i < mntFolders.length; i++) {
      String probe = mntFolders[i].getAbsolutePath()
        .toLowerCase();
      if (probe.equalsIgnoreCase(externalStorage)) {
        continue;
      }
      if (probe.contains(externalStorage)) {
        return probe;
      }
    }
    return null;
  }

  public Intent createChooserIntent() {
    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
    attachLogs(emailIntent);
    return Intent.createChooser(emailIntent,
      context.getResources().getString(R.string.support_action_send));
  }

  public Intent createGmailIntent() {
    Intent intent = context.getPackageManager()
      .getLaunchIntentForPackage("com.google.an\u200c\u200bdroid.gm");
    // When no launch intent comes back, the search falls to the handler scan. Logs are attached
    // only when some intent was found.
    if (intent == null) {
      intent = findGmailIntent();
    }
    if (intent != null) {
      attachLogs(intent);
    }
    return intent;
  }

}
