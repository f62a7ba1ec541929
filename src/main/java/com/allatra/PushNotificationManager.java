/*
 * Registers the device with the Baidu push service, using an app ID from the app configuration,
 * and can stop that service. register does nothing when no app ID is configured or when a Baidu
 * push ID is already stored, so later calls do no work once that ID exists. Registration runs on a
 * new thread, so register returns before it finishes, and any error is only logged.
 */
package com.allatra;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.pushservice.BasicPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushNotificationBuilder;
import com.allatra.commons.LibCommonsCore;
import com.allatra.service.Settings;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PushNotificationManager {

    private static final String BAIDU_APP_ID_KEY = "baidu_app_id";

    public static void register() {
        String appId = Settings.getAppConfigValue(LibCommonsCore.getGlobalContext(), BAIDU_APP_ID_KEY);
        if (!TextUtils.isEmpty(appId)) {
            String pushNotificationId = Settings.getPushNotificationID(LibCommonsCore.getGlobalContext(), "Baidu");
            if (TextUtils.isEmpty(pushNotificationId)) {
                Timber.d("sending registration request to baidu");
                registerInBackground(appId);
            }
        }
    }

    public static void unregister() {
        PushManager.stopWork(LibCommonsCore.getGlobalContext());
    }

    private static void registerInBackground(final String appId) {
        new Thread(() -> {
            try {
                Context context = LibCommonsCore.getGlobalContext();
                List<String> tags = new ArrayList<String>();
                // The SPID setting is the only tag attached to this device.
                tags.add(Settings.getSPID(context));
                PushNotificationBuilder builder = new BasicPushNotificationBuilder();
                builder.setStatusbarIcon(com.allatra.libqoocotalk.R.drawable.notification_icon);
                PushManager.setDefaultNotificationBuilder(context, builder);
                PushManager.setTags(context, tags);
                PushManager.startWork(context,
                        0,
                        appId);
            } catch (Exception ex) {
                // A failure here, including one in the Settings lookups, is only logged and never
                // reaches the caller of register.
                Timber.e("Error : %s", ex.getMessage());
            }
        }).start();
    }
}
