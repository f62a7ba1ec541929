/*
 * Restarts or ends the app process. restartApp signals the flow and schedules the launcher
 * activity through AlarmManager, then exits the process through forceStopApp.
 */
package com.allatra.commons.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allatra.commons.LibCommonsCore;

import timber.log.Timber;

@SuppressWarnings ("WeakerAccess")
public class SystemUtils {

    // This is the request code for the restart PendingIntent. With FLAG_CANCEL_CURRENT, a restart
    // already pending under this code is replaced.
    public static final int RESTART_INTENT_ID = SystemUtils.class.hashCode();

    public static String getPackageName() {
        Context context = LibCommonsCore.getGlobalContext();
        return context.getPackageName();
    }

    public static void restartApp() {
        Timber.d("restartApp");
        LibCommonsCore.getFlow().onEvent("onWillRestart");

        Context context = LibCommonsCore.getGlobalContext();
        String packageName = getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        // Without a launch intent, nothing is scheduled and the process keeps running.
        if (intent == null) {
            return;
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                LibCommonsCore.getGlobalContext(),
                RESTART_INTENT_ID,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) LibCommonsCore.getGlobalContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm has to be set before forceStopApp, because System.exit ends the process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

        forceStopApp();
    }

    public static void forceStopApp() {
        Timber.d("forceStopApp");
        LibCommonsCore.getLifecycleMonitor().forceStopActivities();
        // Activities are stopped first, then the JVM exits with status 0.
        System.exit(0);
    }

}
