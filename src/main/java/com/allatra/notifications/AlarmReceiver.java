package com.allatra.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.allatra.CocosActivity;
import com.allatra.libqoocotalk.R;
import com.allatra.platformapi.AlarmAPI;

import org.json.JSONObject;

/**
 * Shows the notification of an alarm that AlarmAPI armed; a tap opens the app. The alarm's stored
 * "title" and "text" are its content. After a reboot, which drops armed alarms, it arms the stored
 * ones again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmAPI(context, null).resetAllAlarms();
            return;
        }
        JSONObject alarm = new AlarmAPI(context, null).getAllAlarmsJSON().optJSONObject(intent.getStringExtra("alarmId"));
        if (alarm == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("alarms", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "alarms");
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = new Intent(context, CocosActivity.class).addCategory(Intent.CATEGORY_LAUNCHER).setAction(Intent.ACTION_MAIN);
        int requestCode = intent.getIntExtra("requestCode", 0);
        builder.setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(alarm.optString("title", context.getString(R.string.app_name)))
                .setContentText(alarm.optString("text"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(requestCode, builder.build());
    }
}
