/*
 * Stand-in for the push SDK's default notification builder (com.baidu.android.pushservice).
 */
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder extends PushNotificationBuilder {
}
