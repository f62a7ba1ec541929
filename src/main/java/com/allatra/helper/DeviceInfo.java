package com.allatra.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.allatra.service.Settings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public static JSONObject getDeviceInfo(Context context) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            int lastAppVersionInstalled = settings.getInt("last_app_version_installed", 0);
            int now = Utils.getBuildVersion(context);
            if (lastAppVersionInstalled == 0 || lastAppVersionInstalled != now) {

                JSONObject deviceInfoJSON = new JSONObject();

                if (lastAppVersionInstalled == 0) {
                    // First install.
                    DeviceInfo.populateDeviceInfoJson(context, deviceInfoJSON);
                } else if (lastAppVersionInstalled != now) {
                    deviceInfoJSON.put("updatedToAppVersion", now);
                } else {
                    return null;
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt("last_app_version_installed", now);
                editor.commit();

                return deviceInfoJSON;

            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void populateDeviceInfoJson(Context context, JSONObject destination) {
        try {
            destination.put("buildType", buildType(context));
            destination.put("brand", brand(context));
            destination.put("type", type(context));
            destination.put("country", country(context));
            destination.put("locale", locale());
            destination.put("model", model(context));
            destination.put("resolution", resolution(context));
            destination.put("OS", OS());
            destination.put("operator", operator(context));
            destination.put("OSVersion", OSVersion());
            destination.put("networkType", networkType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void populateDeviceIdJson(Context context, JSONObject destination) {
        try {
            String pushProvider = pushProvider(context);
            String pushDeviceId = pushDeviceID(context);
            if (pushProvider != null && pushProvider.length() > 0 && pushDeviceId != null && pushDeviceId.length() > 0) {
                destination.put("pushProvider", pushProvider);
                destination.put("pushDeviceID", pushDeviceId);
            }

            destination.put("OS", OS());
            destination.put("pushVersion", 2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getFullDeviceInfo(Context context) {
        JSONObject json = new JSONObject();
        populateDeviceInfoJson(context, json);
        return json;
    }

    public static JSONObject getDeviceIdInfo(Context context) {
        JSONObject json = new JSONObject();
        populateDeviceIdJson(context, json);
        return json;
    }

    public static String buildType(Context context) {
        String plaformName = Settings.getAppConfigValue(context, "platform_name");
        return !TextUtils.isEmpty(plaformName) ? plaformName : "generic";
    }

    public static String brand(Context context) {
        return Build.BRAND;
    }

    public static String type(Context context) {
        return Utils.getOrientation(context) == Utils.ORIENTATION_LANDSCAPE ? "Tablet" : "Mobile";
    }

    public static String country(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null && telephonyManager.getNetworkCountryIso() != null
                && !telephonyManager.getNetworkCountryIso()
                .equals("")) {
            return telephonyManager.getNetworkCountryIso();
        }

        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String locale() {
        return Locale.getDefault().toString();
    }

    public static String model(Context context) {
        return Build.MODEL;
    }

    public static String resolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        return String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);  // e.g. "1080x1920"
    }

    public static String operator(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));

        String carrierName = "";
        if (telephonyManager != null) {
            carrierName = telephonyManager.getNetworkOperatorName();
        }

        return carrierName;
    }

    public static String OSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String networkType(Context context) {
        String networkType;

        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));

        int netWorkTypeInt = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (telephonyManager != null) {
            netWorkTypeInt = telephonyManager.getNetworkType();
        }

        switch (netWorkTypeInt) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkType = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkType = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkType = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkType = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkType = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkType = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                networkType = "Unknown";
                break;
            default:
                networkType = null;
        }

        return networkType;
    }

    public static String pushProvider(Context context) {
        return Settings.getPushProvider(context);
    }

    public static String pushDeviceID(Context context) {
        return Settings.getPushNotificationID(context);
    }

    public static String OS() {
        return "android";
    }

    static class DeviceInfoUtils {
    }

}
