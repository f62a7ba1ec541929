/*
 * Stand-in for the push SDK's notification builder (com.baidu.android.pushservice), which can't be
 * had: it holds the status-bar icon of the notifications PushManager shows.
 */
package com.baidu.android.pushservice;

public abstract class PushNotificationBuilder {
    int statusbarIcon = android.R.drawable.stat_notify_chat;

    public void setStatusbarIcon(int icon) {
        statusbarIcon = icon;
    }
}
