/*
 * Gathers the app's static configuration: fixed switches, the API host and service URIs from
 * default SharedPreferences, named string resources such as SPID, push-notification ids stored per
 * provider, and an Intent preset for DrawingActivity. Each method reads resources or preferences
 * on every call, and the class keeps no mutable state of its own.
 */
package com.allatra.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.allatra.DrawingActivity;
import com.allatra.helper.Utils;
import com.allatra.libqoocotalk.R;

public class Settings {
    /**
     * Used whenever the API host preference has no stored value.
     */
    public static final String DEFAULT_API_HOST = "http://www.api-host.example";

    public static final boolean useFixedAPIHost = false;

    public static final boolean khmerFontEnabled = false;
    
    private static final String PUSH_NOTIFICATION_ID_KEY = "PushNotificationID";

    // Set whether to use embedded game engine
    public static final boolean useEmbeddedGames = true;
    public static final boolean useEmbeddedVmCm = true;

    // when "true" networkAPI.getFile() will cause a random error instead downloading data.
    public static final boolean TEST_NETWORKAPI_GETFILE_RANDOM_ERROR = false;
    // set right probability from interval [0, 1]
    public static final double TEST_NETWORKAPI_GETFILE_RANDOM_ERROR_PROBABILITY = 0.5;

    public static String getAPIHost(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key itself comes from a string resource rather than a literal.
        return preferences.getString(context.getString(R.string.location_api_host_key), DEFAULT_API_HOST);
    }

    public static Uri getBaseUri(Context context) {
        return Uri.parse(getAPIHost(context) + "/service");
    }

    public static Uri getStarhubUri(Context context) {
        return Uri.parse(getAPIHost(context) + "/service/starhub");
    }

    public static String getSPID(Context context) {
        // A null context yields an empty SPID instead of throwing.
        return (context != null ? context.getString(R.string.spid) : "");
    }

    public static boolean isGooglePlayApp(Context context) {
        // determine if app was installed by Google Play
        PackageManager pm = context.getPackageManager();
        // null when the package manager has no recorded installer for this package.
        String installer = pm.getInstallerPackageName(context.getPackageName());
        return (installer != null && installer.equals("com.android.vending"));
    }

    /**
     * Looks up a string resource by name. Returns "" for a null context or an unknown name. The
     * two build_version items come from Utils instead of resources.
     */
    public static String getAppConfigValue(Context context, String item) {
        String value = "";

        if (context != null) {
            if (item.equals("build_version")) {
                value = Integer.toString(Utils.getBuildVersion(context));
            } else if (item.equals("build_version_name")) {
                value = Utils.getBuildVersionName(context);
            } else {
                int id = context.getResources().getIdentifier(item, "string", context.getPackageName());
                if (id != 0) {
                    value = context.getString(id);
                }

                // For Play installs, "android" becomes "android_google", and "android_tv" becomes
                // "android_google_tv". Any other value, including one already containing "google",
                // becomes plain "android_google".
                if (item.equals("platform_name") && isGooglePlayApp(context)) {
                    if (value.startsWith("android") && !value.contains("google")) {
                        value = value.replace("android", "android_google");
                    } else {
                        value = "android_google";
                    }
                }
            }
        }
        return (value);
    }

    public static String getPushProvider(Context context) {
        // The provider is Baidu only if a non-empty baidu_app_id resource exists; otherwise it is
        // GCM.
        return (Settings.getAppConfigValue(context, "baidu_app_id").length() > 0 ? "Baidu" : "GCM");
    }

    public static String getPushNotificationID(Context context) {
        String pushProvider = getPushProvider(context);
        return (getPushNotificationID(context, pushProvider));
    }

    public static String getPushNotificationID(Context context, String pushProvider) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each provider gets its own key, such as "GCMPushNotificationID", so ids from different
        // providers do not overwrite each other.
        String settingName = pushProvider + PUSH_NOTIFICATION_ID_KEY;
        return (preferences.getString(settingName, ""));
    }

    public static void setPushNotificationID(Context context, String pushProvider, String pushNotificationID) {
        // Save the push notification ID for later use
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        String settingName = pushProvider + PUSH_NOTIFICATION_ID_KEY;
        editor.putString(settingName, pushNotificationID);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    /**
     * A passed-in intent is modified in place and returned; extras with the same names are
     * overwritten.
     */
    public static Intent getLimAppIntent(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, DrawingActivity.class);
        }

        intent.putExtra("LoadWithOverviewMode", false);
        intent.putExtra("requiresCocos", true);
        intent.putExtra("WebViewProgressLimit", 90);
        intent.putExtra("WebViewDisplaySplash", true);
        intent.putExtra("WebViewProgressHideManagedByJS", true);

        // The page parameters carry the same SPID resource as the API requests.
        String urlParams = "?spid=" + Settings.getSPID(context);
        intent.putExtra("urlParams", urlParams);
        intent.putExtra("LocalURL", "file:///android_asset/cloudapp/plugins/qtw2.0/index.html");

        return intent;
    }
}
