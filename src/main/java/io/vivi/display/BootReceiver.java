/*
 * On boot completion, the receiver reads two saved flags and, if the service flag is set, starts
 * the app's launch activity, either in the foreground or quietly behind the current task. The
 * launch flag matters only when the service flag is true; with the service flag false nothing is
 * started. getBootPreferences packs both flags into a JSON object, each defaulting to false, and
 * configureBootPreferences writes both in one edit.
 */
package io.vivi.display;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import io.vivi.display.util.Logger;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

  private static final Logger LOGGER = new Logger("BootReceiver");

  /**
   * The PARAM_ keys name the JSON fields and the PREFS_ keys name the stored preferences.
   * onReceive reads the JSON with the PREFS_ keys, which works only because each pair holds the
   * same string.
   */
  public static final String BOOT_PREFERENCES = "boot";
  public static final String PARAM_LAUNCH_ON_BOOT = "launchOnBoot";
  public static final String PARAM_SERVICE_ON_BOOT = "serviceOnBoot";
  public static final String PREFS_LAUNCH_ON_BOOT = "launchOnBoot";
  public static final String PREFS_SERVICE_ON_BOOT = "serviceOnBoot";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other broadcast action is ignored.
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      try {
        JSONObject config = BootReceiver.getBootPreferences(context);
        boolean launchOnBoot = config.getBoolean(PREFS_LAUNCH_ON_BOOT);
        boolean serviceOnBoot = config.getBoolean(PREFS_SERVICE_ON_BOOT);

        if (serviceOnBoot) {
          PackageManager manager = context.getPackageManager();
          Intent startAppIntent = manager.getLaunchIntentForPackage(context.getPackageName());

          if (launchOnBoot) {
            ContextCompat.startActivity(context, startAppIntent, null);
          } else {
            // makeTaskLaunchBehind starts the activity behind the foreground task, and that mode
            // needs FLAG_ACTIVITY_NEW_DOCUMENT on the intent.
            ActivityOptions opts = ActivityOptions.makeTaskLaunchBehind();
            startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            ContextCompat.startActivity(context, startAppIntent, opts.toBundle());
          }
        }
      } catch (Exception e) {
        // Any failure here is logged and swallowed, including a JSON read error or a null launch
        // intent, so a bad setting never crashes the receiver.
        LOGGER.error("failed to handle anywhere canvas launch on boot configurations", e);
      }
    }
  }

  public static JSONObject getBootPreferences(Context context) throws Exception {
    SharedPreferences prefs = context.getSharedPreferences(BootReceiver.BOOT_PREFERENCES, Context.MODE_PRIVATE);

    return new JSONObject()
        .put(PARAM_LAUNCH_ON_BOOT, prefs.getBoolean(PREFS_LAUNCH_ON_BOOT, false))
        .put(PARAM_SERVICE_ON_BOOT, prefs.getBoolean(PREFS_SERVICE_ON_BOOT, false));
  }

  public static void configureBootPreferences(Context context, boolean launchOnBoot, boolean serviceOnBoot) {
    SharedPreferences prefs = context.getSharedPreferences(BootReceiver.BOOT_PREFERENCES, Context.MODE_PRIVATE);

    // apply() writes asynchronously. Putting both flags in one edit means a reader never sees one
    // flag updated without the other.
    prefs.edit()
        .putBoolean(PREFS_LAUNCH_ON_BOOT, launchOnBoot)
        .putBoolean(PREFS_SERVICE_ON_BOOT, serviceOnBoot)
        .apply();
  }
}
