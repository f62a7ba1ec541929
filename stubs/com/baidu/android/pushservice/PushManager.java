/*
 * Stand-in for the push SDK's entry point (com.baidu.android.pushservice.PushManager), which can't
 * be had. There is no push server: starting work binds this install at once, with a channel id kept
 * on the device and the app id as user, and every result goes to the app's PushMessageReceiver as
 * a broadcast (see PushMessageReceiver). An arriving notification is shown with the default
 * builder's icon; clicking it delivers onNotificationClicked.
 */
package com.baidu.android.pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushManager {
    private static PushNotificationBuilder builder = new BasicPushNotificationBuilder();

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences preferences = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
        String channelId = preferences.getString("channelId", null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("channelId", channelId).apply();
        }
        deliver(context, event("onBind").putExtra("appid", apiKey).putExtra("userId", apiKey).putExtra("channelId", channelId));
    }

    public static void stopWork(Context context) {
        context.getSharedPreferences("pushservice", Context.MODE_PRIVATE).edit().clear().apply();
        deliver(context, event("onUnbind"));
    }

    public static void setTags(Context context, List<String> tags) {
        deliver(context, event("onSetTags").putStringArrayListExtra("tags", new ArrayList<>(tags)));
    }

    public static void setDefaultNotificationBuilder(Context context, PushNotificationBuilder notificationBuilder) {
        builder = notificationBuilder;
    }

    static void notify(Context context, Intent arrived) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT));
            notification = new Notification.Builder(context, "push");
        } else {
            notification = new Notification.Builder(context);
        }
        Intent clicked = new Intent(arrived).putExtra("method", "onNotificationClicked");
        int id = (int) System.currentTimeMillis();
        notification.setSmallIcon(builder.statusbarIcon)
                .setContentTitle(arrived.getStringExtra("title"))
                .setContentText(arrived.getStringExtra("description"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id, clicked, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, notification.build());
    }

    private static Intent event(String method) {
        return new Intent(PushMessageReceiver.ACTION_RECEIVE).putExtra("method", method)
                .putExtra("errorCode", 0).putExtra("requestId", UUID.randomUUID().toString());
    }

    private static void deliver(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
