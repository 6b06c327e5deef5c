package io.vivi.display.util;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class AppUtil {

    /**
     * Starts the launcher activity in a new task, then ends this process so the app comes back
     * with the settings just stored.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
