/*
 * Launches lesson content from a JSON description, either in a new DrawingActivity or by reloading
 * the current CocosActivity's web view. runURL fills in destroy callbacks from the current
 * activity helper and copies the options into intent extras. Local URLs are rewritten to
 * android_asset paths with the query moved to a separate extra. For "replaceSelf", a matching
 * CocosActivity is reloaded in place; otherwise DeviceAPI.exitApp runs before the new activity
 * starts.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.allatra.CocosActivity;
import com.allatra.DrawingActivity;
import com.allatra.activityhelper.DrawingActivityHelper;
import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.commons.LibCommonsCore;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonAPI {
    /**
     * Must be an Activity, since it is cast to one to start the lesson.
     */
    private Context mContext;

    public LessonAPI(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    public void runURL(String serializedValue) {
        try {
            // A null input does nothing. Missing required keys (focusable, forceLandscape,
            // PlayURL) throw JSONException, which is caught, so nothing is launched.
            if(serializedValue != null){
                JSONObject info = new JSONObject(serializedValue);

                int destroyCallback = info.optInt("destroyCallback", -1);
                String launchType = info.optString("launchType", "newWindow");
                // The local destroyCallback keeps the original value. For "replaceSelf" with no
                // positive callback inside a DrawingActivity, destroyCallback and
                // prevDestroyCallback both become the helper's value, for example 7 and 7.
                if (launchType.equals("replaceSelf") && (destroyCallback <= 0) && mContext instanceof DrawingActivity) {
                    info.put("destroyCallback", ((IDrawingActivity) mContext).getActivityHelper().getDestroyCallback());
                }

                // A positive destroyCallback is also passed on as prevDestroyCallback.
                if (destroyCallback > 0) {
                    info.put("prevDestroyCallback", destroyCallback);
                } else {
                    if (mContext instanceof DrawingActivity) {
                        info.put("prevDestroyCallback", ((IDrawingActivity) mContext).getActivityHelper().getDestroyCallback());
                    }
                }

                Intent drawingIntent = new Intent(mContext, DrawingActivity.class);
                drawingIntent.putExtra("Focusable", info.getBoolean("focusable"));
                drawingIntent.putExtra("ForceLandscape", info.getBoolean("forceLandscape"));
                drawingIntent.putExtra("destroyCallback", info.optInt("destroyCallback", -1));
                drawingIntent.putExtra("prevDestroyCallback", info.optInt("prevDestroyCallback", -1));
                drawingIntent.putExtra("WebViewProgressLimit", info.optInt("progressLimit", 100));
                drawingIntent.putExtra("WebViewDisplaySplash", info.optBoolean("displaySplash", false));
                drawingIntent.putExtra("WebViewProgressHideManagedByJS", info.optBoolean("progressHideManagedByJs", false));
                drawingIntent.putExtra("KEEP_SPLASH", info.optBoolean("keepSplash", false));
                drawingIntent.putExtra("SPLASH_ID", info.optString("splashId"));
                String playUrl = info.getString("PlayURL");

                // The scheme test is case-sensitive; anything not starting with "http:" or
                // "https:" is treated as local.
                boolean isLocalURL = !playUrl.startsWith("http:") && !playUrl.startsWith("https:");
                // For local URLs this boolean extra is replaced by a string further down, because
                // putExtra with the same key overwrites the value.
                drawingIntent.putExtra("LocalURL", isLocalURL);
                // remove cloudappxxx.. if there's any
                String urlParam = "";
                if(isLocalURL){
                    // For example, "/cloudapp123/index.html?x=1" becomes
                    // "/cloudapp/index.html?x=1".
                    playUrl = playUrl.replaceAll("cloudapp\\d{3}", "cloudapp");
                    if(playUrl.length() > 0){
                        // The split is at the first '?', and urlParam keeps it: here urlParam is
                        // "?x=1" and playUrl is "/cloudapp/index.html". Remote URLs keep their
                        // query in PlayURL.
                        int trimPos = playUrl.indexOf('?');
                        urlParam = trimPos != -1? playUrl.substring(trimPos) : "";
                        playUrl = trimPos != -1 ? playUrl.substring(0, trimPos) : playUrl;
                    }
                }
                if (isLocalURL) {
                    drawingIntent.putExtra("LocalURL", "file:///android_asset" + playUrl);
                    drawingIntent.putExtra("urlParams", urlParam);
                } else {
                    drawingIntent.putExtra("PlayURL", playUrl);
                }

                if (launchType.equals("replaceSelf")) {
                    //reload url in current cocos2d activity
                    CocosActivity cocosActivity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(CocosActivity.class);
                    // The reload happens only when this context is the latest CocosActivity the
                    // lifecycle monitor knows of.
                    if (cocosActivity == mContext) {
                        ((CocosActivity) mContext).reloadWebView(drawingIntent);
                        return;
                    } else {
                        //exit all and launch new drawing activity
                        DeviceAPI.exitApp(mContext);
                    }
                }
                ((Activity) mContext).startActivityForResult(drawingIntent, DrawingActivityHelper.REQUEST_CODE_RUN_URL);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
