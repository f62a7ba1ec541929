/*
 * Connects the JavaScript bridge with a Cocos view hosted by the most recent CocosActivity.
 * startActivity stores the launch options in Cocos local storage under "launchOptions", remembers
 * the result callback id and shows the view. closeActivity hides it and posts that id with the
 * given JSON to the handler as a COCOS_CALLBACK message, so it expects startActivity to have run
 * first. callJavaBridgeMethod lets native code call a JavaScriptInterface method by name.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.allatra.CocosActivity;
import com.allatra.commons.LibCommonsCore;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class CocosAPI {
    public static final String TAG = CocosAPI.class.getSimpleName();
    private Handler mHandler;
    private Context mContext;
    private int callbackId = -1;

    public CocosAPI(Context context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
    }

    public void startActivity(String input) {
        Log.d(TAG, "startActivity: " + input);
        try {
            JSONObject jsObj = new JSONObject(input);
            // optInt gives 0 when the key is missing; the key is removed so only the other options
            // reach Cocos, e.g. {"resultCallback":7,"level":2} stores {"level":2}.
            callbackId = jsObj.optInt("resultCallback");
            jsObj.remove("resultCallback");


            CocosActivity activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(CocosActivity.class);
            if (activity != null) {
                Cocos2dxLocalStorage.setItem("launchOptions", jsObj.toString());
                activity.displayCocos();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeActivity(String input) {
        Log.d(TAG, "closeActivity: " + input);
        try {
            JSONObject jsObj = new JSONObject(input);

            CocosActivity activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(CocosActivity.class);
            if (activity != null) {
                activity.hideCocos();
                JSONObject result = new JSONObject();
                result.put("callback", callbackId);
                result.put("result", jsObj);
                mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.COCOS_CALLBACK, result));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void callJavaBridgeMethod(String name, String params) {
        Log.d(TAG, "native call " + name + " with params: " + params);
        CocosActivity activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(CocosActivity.class);
        try {
            // With no CocosActivity, this line throws NullPointerException, which the catch below
            // only prints.
            JavaBridge.JavaScriptInterface javaBridge = activity.getActivityHelper().getJavaBridge().getJavaScriptInterface();
            // An empty params string selects a no-argument method, anything else a method taking
            // one String; getDeclaredMethod only finds methods declared in that class itself.
            if (params.equals("")) {
                Method m = javaBridge.getClass().getDeclaredMethod(name);
                m.invoke(javaBridge);
            } else {
                Method m = javaBridge.getClass().getDeclaredMethod(name, String.class);
                m.invoke(javaBridge, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
