/*
 * Checks and runs social login and sharing for JavaScript requests given as JSON objects. Only the
 * name "wechat", and for sharing also "wechat_moments", reaches the API from LibSocialCore; names
 * are compared without regard to case, and any other name does nothing. authorize and share answer
 * through the JS engine's window.NativeBridge.resultForCallback with the request's resultCallback
 * id. They pass the library's result text inside brackets, or [{"errorCode":1}] when a required
 * key is missing.
 */
package com.allatra.platformapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.allatra.commons.LibCommonsCore;
import com.allatra.libsocial.LibSocialCore;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSAPI {
    public static final String TAG = SNSAPI.class.getSimpleName();

    /**
     * Returns false for any other name or a missing "name". "WeChat_Moments" and "wechat" both ask
     * the same canShare.
     */
    public boolean canShare(JSONObject data) {
        boolean canShare = false;
        try {
            String name = data.getString("name");
            if (name.equalsIgnoreCase("wechat") || name.equalsIgnoreCase("wechat_moments")) {
                canShare = LibSocialCore.getWeChatApi().canShare();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return canShare;
    }

    public boolean canLogin(JSONObject data) {
        boolean canLogin = false;
        try {
            String name = data.getString("name");
            if (name.equalsIgnoreCase("wechat")) {
                canLogin = LibSocialCore.getWeChatApi().canLogin();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return canLogin;
    }

    public void authorize(JSONObject data) {
        // Read before the try with optInt, so the error path below can still answer; a missing id
        // becomes 0.
        int resultCallback = data.optInt("resultCallback");
        try {
            String name = data.getString("name");

            // Any other name ends here with no callback at all.
            if (name.equalsIgnoreCase("wechat")) {
                LibSocialCore.getWeChatApi().authorize(result -> LibCommonsCore.getJSEngineCore().callJSFunc("window.NativeBridge.resultForCallback", String.valueOf(resultCallback), "[" + result + "]"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LibCommonsCore.getJSEngineCore().callJSFunc("window.NativeBridge.resultForCallback", String.valueOf(resultCallback), "[{\"errorCode\":1}]");
        }
    }

    public void share(JSONObject data) {
        int resultCallback = data.optInt("resultCallback");
        try {
            String name = data.getString("name");
            String url = data.getString("url");
            String content = data.getString("message");

            // All four keys are required, and a missing one, including "image", sends errorCode 1.
            // The image is decoded before the name is checked.
            String imageData = data.getString("image");
            byte[] decodedString = Base64.decode(imageData, Base64.NO_WRAP);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            if (name.equalsIgnoreCase("wechat")) {
                LibSocialCore.getWeChatApi().share(content, url, decodedByte, false, result -> LibCommonsCore.getJSEngineCore().callJSFunc("window.NativeBridge.resultForCallback", String.valueOf(resultCallback), "[" + result + "]"));
            } else if (name.equalsIgnoreCase("wechat_moments")) {
                LibSocialCore.getWeChatApi().share(content, url, decodedByte, true, result -> LibCommonsCore.getJSEngineCore().callJSFunc("window.NativeBridge.resultForCallback", String.valueOf(resultCallback), "[" + result + "]"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LibCommonsCore.getJSEngineCore().callJSFunc("window.NativeBridge.resultForCallback", String.valueOf(resultCallback), "[{\"errorCode\":1}]");
        }
    }

}
