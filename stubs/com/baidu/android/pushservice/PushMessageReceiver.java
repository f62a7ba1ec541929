/*
 * Stand-in for the push SDK's receiver base class (com.baidu.android.pushservice), which can't be
 * had. PushManager delivers each event to the app's receiver as a broadcast with ACTION_RECEIVE and
 * a "method" extra; a message or notification can be delivered the same way, e.g.
 *   method=onMessage, message, customContent
 *   method=onNotificationArrived / onNotificationClicked, title, description, customContent
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

    public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

    @Override
    public void onReceive(Context context, Intent intent) {
        String method = intent.getStringExtra("method");
        int errorCode = intent.getIntExtra("errorCode", 0);
        String requestId = intent.getStringExtra("requestId");
        List<String> tags = intent.getStringArrayListExtra("tags");
        if (tags == null) {
            tags = new ArrayList<>();
        }
        switch (String.valueOf(method)) {
            case "onBind":
                onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("userId"), intent.getStringExtra("channelId"), requestId);
                break;
            case "onUnbind":
                onUnbind(context, errorCode, requestId);
                break;
            case "onSetTags":
                onSetTags(context, errorCode, tags, new ArrayList<>(), requestId);
                break;
            case "onMessage":
                onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("customContent"));
                break;
            case "onNotificationArrived":
                PushManager.notify(context, intent);
                onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("description"), intent.getStringExtra("customContent"));
                break;
            case "onNotificationClicked":
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"), intent.getStringExtra("customContent"));
                break;
        }
    }
}
