package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;

import com.allatra.helper.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Localization data: the system language of the device and the language set for the app.
 */
public class LocalizationAPI {
    // Communication module
    private Handler mHandler;
    private Context mContext;

    public LocalizationAPI(Context context, Handler resultsHandler) {
        mHandler = resultsHandler;
        mContext = context;
    }

    /**
     * Fetch system language of the device, as the string form of the default locale.
     *
     * @param jsonCallback JSON data of callback object { 'resultCallback': <id> } JSON callback object will be: {
     *                     'callback': <id>,
     *                     'sysLang': <language> }
     */
    public void getSystemLanguage(String jsonCallback) {
        try {
            JSONObject jsonCallbackObject = new JSONObject(jsonCallback);
            int resultCallback = jsonCallbackObject.optInt("resultCallback");
            String sysLanguage = Locale.getDefault().toString();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callback", resultCallback);
            jsonObject.put("sysLang", sysLanguage);
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK, jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch language setting of the app.
     */
    public String getUserLanguage() {
        return Utils.getUserLanguage(mContext);
    }

    /**
     * Checks if the native implementation supports language notifications. Always reports false.
     *
     * @param jsonCallback JSON data of callback object { 'resultCallback': <id> } JSON callback object will be: {
     *                     'callback': <id>,
     *                     'supported': false }
     */
    public void isLanguageNotificationSupported(String jsonCallback) {
        try {
            JSONObject jsonCallbackObject = new JSONObject(jsonCallback);
            int resultCallback = jsonCallbackObject.optInt("resultCallback");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callback", resultCallback);
            jsonObject.put("supported", false);
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK, jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the language change callback id; no language change events are delivered.
     *
     * @param jsonCallback JSON data of callback object { 'languageChangeCallback': <id> }
     */
    public void setOnLanguageChangeCallback(String jsonCallback) {
        try {
            JSONObject jsonCallbackObject = new JSONObject(jsonCallback);
            int languageChangeCallback = jsonCallbackObject.optInt("languageChangeCallback");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
