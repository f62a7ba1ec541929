/*
 * Routes requests from the web page's JavaScript, and their replies, to the Android side through
 * one Handler. Each message is dispatched on `msg.what`: a request case usually parses a JSON
 * string in `msg.obj` and calls a feature API held by the bridge, with `msg.arg1` naming the video
 * player, audio player, drawing API or action manager it targets. A callback case takes a
 * JSONObject in `msg.obj`, builds a `NativeBridge.resultForCallback(name,[args])` script and runs
 * it in the WebView, mostly through `loadUrl`. Several request handlers receive `bridge.mHandler`,
 * so their results come back later as separate callback messages. Players and drawing APIs must be
 * created under an id before the cases that look that id up have any effect.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.reflect.TypeToken;
import com.allatra.AllatraTalkCore;
import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.AudioPojo;
import com.allatra.commons.utils.LogUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.director.Director;
import com.allatra.helper.Utils;
import com.allatra.platformapi.action.Action;
import com.allatra.platformapi.action.Speed;
import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.drawingapi.DrawingAPI;
import com.allatra.platformapi.pojo.RequestPermissionsPojo;
import com.allatra.platformapi.pojo.TrackEventPojo;
import com.allatra.platformapi.uiinterfaces.UIEntity;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handler subclass that holds the bridge's collaborators; every message it receives is processed
 * by handleMessage on the thread of the Looper it was built with.
 */
@SuppressWarnings("FieldCanBeLocal")
class BridgeHandler extends Handler {

    /**
     * Gives access to the WebView, the per-feature APIs, the video, audio and drawing maps keyed
     * by id, the audio implementation flag and `bridge.mHandler`, which results are posted back
     * to.
     */
    final JavaBridge bridge;
    /**
     * In this class it is used only to launch another installed application's launch intent; the
     * other cases that need a context use `bridge.mContext`.
     */
    final Context context;
    /**
     * Resolves action managers by the id carried in `msg.arg1` for the animation cases; the speed
     * case goes through `Director.getInstance()` instead.
     */
    final Director director;

    /**
     * URL from the last legacy-path audio load; the next load compares against it to log a
     * repeated load, and playing any legacy player resets it to empty.
     */
    String prevAudioUrl = "";

    /**
     * Only stores the three references; no player, map or API is created here.
     */
    BridgeHandler(JavaBridge bridge, Context context, Director director) {
        this.bridge = bridge;
        this.context = context;
        this.director = director;
    }

    /**
     * Each case reads `arg1`, `arg2` and `obj` in its own way, and most cases catch the JSON
     * errors they can raise. A request or reply that fails to parse is printed and dropped, so the
     * JavaScript callback waiting on it is never invoked.
     */
    @Override
    public void handleMessage(Message msg) {
        // Turns the numeric `what` into a readable name for the debug log before dispatch.
        Timber.d("handleMessage %s", LogUtils.javaBridgeToReadable(msg.what));

        // Declared once because all cases share the switch's scope, and several cases reuse these
        // names.
        JSONObject object;
        String callback;
        int id;

        switch (msg.what) {

            //Video
            case 1000:
                // Creating a video parses the layout parameters and shifts them from WebView
                // coordinates into the video layout's coordinates by adding the WebView's own
                // offset. For example, left 20 in the page with the WebView at left 100 becomes
                // left 120.
                try {
                    object = new JSONObject((String) msg.obj);
                    if (object.has("left"))
                        object.put("left", object.getInt("left") + bridge.mWebView.getLeft());
                    if (object.has("top"))
                        object.put("top", object.getInt("top") + bridge.mWebView.getTop());
                    Log.d(JavaBridge.TAG, "CREATE_VIDEO id=" + msg.arg1 + "params=" + object.toString());
                    VideoPlayer vp = new VideoPlayer(bridge.mContext, bridge.mVideoLayout, bridge.mWebView, object, bridge.mHandler);
                    // The new player is stored under `arg1`, and every other video case finds it
                    // by that id.
                    bridge.videoPlayerMap.put(msg.arg1, vp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 1001:
                // A load for an id that has no player is ignored without logging.
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    try {
                        // Load parameters arrive as a JSON string and are passed whole to the
                        // player.
                        JSONObject params = new JSONObject((String) msg.obj);
                        Log.d(JavaBridge.TAG, "LOAD_VIDEO id=" + msg.arg1 + "params=" + params.toString());
                        bridge.videoPlayerMap.get(msg.arg1).load(params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 1002:
                // Play, pause, stop, hide and unhide all follow the same pattern: act only when a
                // player exists for `arg1`, otherwise do nothing.
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    Log.d(JavaBridge.TAG, "PLAY_VIDEO id=" + msg.arg1);
                    bridge.videoPlayerMap.get(msg.arg1).play();
                }
                break;

            case 1003:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    Log.d(JavaBridge.TAG, "PAUSE_VIDEO id=" + msg.arg1);
                    bridge.videoPlayerMap.get(msg.arg1).pause();
                }
                break;

            case 1004:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    Log.d(JavaBridge.TAG, "STOP_VIDEO id=" + msg.arg1);
                    bridge.videoPlayerMap.get(msg.arg1).stop();
                }
                break;

            case 1005:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    Log.d(JavaBridge.TAG, "HIDE_PLAYER id=" + msg.arg1);
                    bridge.videoPlayerMap.get(msg.arg1).hide();
                }
                break;

            case 1006:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    Log.d(JavaBridge.TAG, "UNHIDE_PLAYER id=" + msg.arg1);
                    bridge.videoPlayerMap.get(msg.arg1).unhide();
                }
                break;

            case 1007:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    // The player is released first and then removed from the map, so later
                    // messages for this id fall through the `containsKey` checks as no-ops.
                    Log.d(JavaBridge.TAG, "RELEASE_VIDEO id=" + msg.arg1);
                    bridge.videoPlayerMap.get(msg.arg1).release();
                    bridge.videoPlayerMap.remove(msg.arg1);
                }
                break;

            case 1010:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    try {
                        JSONObject params = new JSONObject((String) msg.obj);
                        // Missing keys fall back to fixed defaults: start 0, end -100 and volume
                        // 100. Each value present in the JSON replaces its default, and `end` is
                        // handed to `playSeek` unchanged.
                        int start = 0;
                        if (params.has("start"))
                            start = params.getInt("start");

                        int end = -100;
                        if (params.has("end"))
                            end = params.getInt("end");

                        int volume = 100;
                        if (params.has("volume"))
                            volume = params.getInt("volume");

                        Log.d(JavaBridge.TAG, "PLAY_SEEK id=" + msg.arg1);

                        // Volume is applied before `playSeek` so the seeked playback starts at the
                        // requested level.
                        bridge.videoPlayerMap.get(msg.arg1).setVolume(volume);
                        bridge.videoPlayerMap.get(msg.arg1).playSeek(start, end);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 1011:
                if (bridge.videoPlayerMap.containsKey(msg.arg1)) {
                    Log.d(JavaBridge.TAG, "MUTE_VIDEO id=" + msg.arg1);
                    // This case catches every Exception, not only JSON errors, so a missing
                    // `volume` key or an unreadable payload is printed and skipped.
                    try {
                        JSONObject params = new JSONObject((String) msg.obj);
                        bridge.videoPlayerMap.get(msg.arg1).setVolume(params.getInt("volume"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case JavaBridge.PROGRESS_VIDEO_CALLBACK:
                try {
                    // Progress reports come from the player as a JSONObject holding the callback
                    // id, position and duration.
                    JSONObject input = (JSONObject) msg.obj;
                    callback = input.getString("callback");
                    int currPosition = input.getInt("position");
                    int duration = input.getInt("duration");
                    String formatStr = "window.NativeBridge.resultForCallback(%s,[%d,%d])";
                    // `Locale.US` keeps the numbers in ASCII digits whatever the device locale is.
                    // With callback "7", position 3000 and duration 60000, the script is
                    // `window.NativeBridge.resultForCallback(7,[3000,60000])`. It runs through
                    // `performJsCallback` rather than `loadUrl`.
                    String callbackStr = String.format(Locale.US, formatStr, callback, currPosition, duration);
                    bridge.performJsCallback(callbackStr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //SNS
            case JavaBridge.SNS_CAN_LOGIN:
                try {
                    // The login check is synchronous: `canLogin` returns at once and the boolean
                    // is sent to the callback named by `resultCallback` in the same message.
                    object = new JSONObject((String) msg.obj);
                    String method = object.getString("resultCallback");
                    boolean result = bridge.mSNSAPI.canLogin(object);
                    final String callStr = "javascript:NativeBridge.resultForCallback(" + method + ", [" + result + "])";
                    bridge.mWebView.loadUrl(callStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.SNS_AUTH:
                try {
                    // Authorization replies nothing here; the SNS callback case below formats
                    // whatever result is posted back for it.
                    object = new JSONObject((String) msg.obj);
                    bridge.mSNSAPI.authorize(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.SNS_CAN_SHARE:
                try {
                    // The share check mirrors the login check, with the boolean from `canShare`
                    // sent straight back.
                    object = new JSONObject((String) msg.obj);
                    String method = object.getString("resultCallback");
                    boolean result = bridge.mSNSAPI.canShare(object);
                    final String callStr = "javascript:NativeBridge.resultForCallback(" + method + ", [" + result + "])";
                    bridge.mWebView.loadUrl(callStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.SNS_SHARE:
                try {
                    // Sharing replies nothing here either; results use the shared SNS callback
                    // format below.
                    object = new JSONObject((String) msg.obj);
                    bridge.mSNSAPI.share(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.SNS_SHARE_CALLBACK:
            case JavaBridge.SNS_AUTH_CALLBACK:
                try {
                    // Share and auth replies use one format. `result` is placed into the argument
                    // array without quoting, so it must already be a valid JavaScript value.
                    JSONObject userInfoObject = (JSONObject) msg.obj;
                    String userInfoCallBack = userInfoObject.getString("callback");
                    String result = userInfoObject.getString("result");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + userInfoCallBack + ", [" + result + "])";
                    Log.d("js callback", inputString);
                    bridge.mWebView.loadUrl(inputString);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //Database
            case JavaBridge.DATABASE_UPDATE_OR_INSERT:
                try {
                    // The database API gets `bridge.mHandler` so it can post its outcome back as
                    // an update-or-insert callback message.
                    object = new JSONObject((String) msg.obj);
                    bridge.mDatabaseAPI.updateOrInsert(object, bridge.mHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DATABASE_UPDATE_OR_INSERT_CALLBACK: {
                try {
                    JSONObject infoObject = (JSONObject) msg.obj;
                    String updateCallBack = infoObject.getString("callback");
                    // An absent `errorCode` is reported as 0, and it is the only argument the
                    // callback receives.
                    int errorCode = infoObject.optInt("errorCode", 0);
                    String result = "javascript:NativeBridge.resultForCallback(" + updateCallBack + ",[" + errorCode + "])";
                    Log.d(JavaBridge.TAG, result);

                    bridge.mWebView.loadUrl(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case JavaBridge.DATABASE_SELECT_SQL: {
                try {
                    object = new JSONObject((String) msg.obj);
                    // Selects also report back asynchronously through `bridge.mHandler`.
                    bridge.mDatabaseAPI.selectSQL(object, bridge.mHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case JavaBridge.DATABASE_SELECT_SQL_CALLBACK: {
                try {
                    JSONObject infoObject = (JSONObject) msg.obj;
                    String selectCallBack = infoObject.getString("callback");
                    int errorCode = infoObject.optInt("errorCode", 0);
                    // `optJSONObject` yields null when `result` is missing or is not an object.
                    // That case is sent as `{}`, so the callback always receives an object
                    // followed by the error code.
                    JSONObject resultObject = infoObject.optJSONObject("result");

                    String result = resultObject != null ? resultObject.toString() : "{}";
                    String s = "javascript:NativeBridge.resultForCallback(" + selectCallBack + ",[" + result + "," + errorCode + "])";
                    Log.d(JavaBridge.TAG, s);

                    bridge.mWebView.loadUrl(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            //Audio
            case 2000:
                try {
                    // Audio ids come from `arg1`. Two implementations exist, chosen by
                    // `bridge.useCommonsAudioImpl`, and the same choice is made again in every
                    // audio case below.
                    id = msg.arg1;
                    Log.d(JavaBridge.TAG, "CREATE_AUDIO id=" + id + " params=" + msg.obj);

                    if (bridge.useCommonsAudioImpl) {
                        // In the commons path the JSON is mapped to an AudioPojo and handed to the
                        // shared audio core under this id. The init callback fires right after
                        // that load call returns.
                        AudioPojo pojo = StorageUtils.fromJson((String) msg.obj, AudioPojo.class);
                        LibCommonsCore.getAudioCore().load(id, pojo);

                        if (pojo.initCallback != null) {
                            Log.d(JavaBridge.TAG, "perform initCallback " + id);
                            bridge.performCallback(pojo.initCallback, id);
                        }
                    } else {
                        object = new JSONObject((String) msg.obj);
                        // `optString` returns an empty string when `initCallback` is absent, so an
                        // empty value means no callback is performed.
                        String audioInitCallback = object.optString("initCallback");
                        if (!audioInitCallback.equals("")) {
                            Log.d(JavaBridge.TAG, "perform initCallback " + id);
                            bridge.performCallback(audioInitCallback, id);
                        }
                        Log.d(JavaBridge.TAG, "CREATE_AUDIO params=" + object.toString());
                        // In the legacy path the init callback has already fired before the player
                        // is built. The player is then kept in the bridge's map and registered
                        // with the audio core under the same id.
                        AudioPlayer ap = new AudioPlayer(bridge.mContext, bridge, object, bridge.mBaseUrl, bridge.mHandler);

                        bridge.audioPlayerMap.put(id, ap);
                        LibCommonsCore.getAudioCore().registerPlayer(id, ap);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2001:
                id = msg.arg1;
                // In the commons path a load maps the JSON to an AudioPojo and calls the core's
                // `load` again, which is the same call used at creation.
                Log.d(JavaBridge.TAG, "LOAD_AUDIO id=" + id + "params=" + msg.obj);
                if (bridge.useCommonsAudioImpl) {
                    AudioPojo pojo = StorageUtils.fromJson((String) msg.obj, AudioPojo.class);
                    LibCommonsCore.getAudioCore().load(id, pojo);
                } else {
                    if (bridge.audioPlayerMap.containsKey(id)) {
                        try {
                            object = new JSONObject((String) msg.obj);
                            // `getString` throws when `url` is missing, so such a load is skipped
                            // through the catch.
                            String urlToLoadValue = object.getString("url");

                            // A repeat of the previous URL is only logged as an error; the load
                            // below still runs.
                            if (prevAudioUrl.equals(urlToLoadValue)) {
                                Log.e(JavaBridge.TAG, "LOAD_AUDIO twice with same name");
                            }
                            prevAudioUrl = urlToLoadValue;
                            bridge.audioPlayerMap.get(id).load(object, bridge.mBaseUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(JavaBridge.TAG, "not found player " + id);
                    }
                }
                break;
            case 2002:
                Log.d(JavaBridge.TAG, "PLAY_AUDIO id=" + msg.arg1);
                if (bridge.useCommonsAudioImpl) {
                    // With the commons implementation, play, pause, stop and release are forwarded
                    // by id to the audio core without any map lookup.
                    LibCommonsCore.getAudioCore().play(msg.arg1);
                } else {
                    if (bridge.audioPlayerMap.containsKey(msg.arg1)) {
                        // Clearing the remembered URL means reloading the same file after it has
                        // been played is not reported as a repeat.
                        prevAudioUrl = "";
                        bridge.audioPlayerMap.get(msg.arg1).play();
                    }
                }
                break;
            case 2003:
                Log.d(JavaBridge.TAG, "PAUSE_AUDIO id=" + msg.arg1);
                if (bridge.useCommonsAudioImpl) {
                    LibCommonsCore.getAudioCore().pause(msg.arg1);
                } else {
                    if (bridge.audioPlayerMap.containsKey(msg.arg1)) {
                        bridge.audioPlayerMap.get(msg.arg1).pause();
                    }
                }
                break;
            case 2004:
                Log.d(JavaBridge.TAG, "STOP_AUDIO id=" + msg.arg1);
                if (bridge.useCommonsAudioImpl) {
                    LibCommonsCore.getAudioCore().stop(msg.arg1);
                } else {
                    if (bridge.audioPlayerMap.containsKey(msg.arg1)) {
                        bridge.audioPlayerMap.get(msg.arg1).stop();
                    }
                }
                break;
            case 2005:
                Log.d(JavaBridge.TAG, "RELEASE_AUDIO id=" + msg.arg1);
                if (bridge.useCommonsAudioImpl) {
                    LibCommonsCore.getAudioCore().release(msg.arg1);
                } else {
                    if (bridge.audioPlayerMap.containsKey(msg.arg1)) {
                        // Legacy release does three things in turn: it frees the player, drops it
                        // from the bridge's map and unregisters it from the audio core. This keeps
                        // the map and the core in step for this id.
                        bridge.audioPlayerMap.get(msg.arg1).release();
                        bridge.audioPlayerMap.remove(msg.arg1);
                        LibCommonsCore.getAudioCore().unregisterPlayer(msg.arg1);
                    }
                }
                break;
            case JavaBridge.PROGRESS_AUDIO_CALLBACK:
                try {
                    // Audio progress carries the same keys as video progress, but
                    // `performCallback` receives the callback name and two integers instead of a
                    // script built here.
                    JSONObject input = (JSONObject) msg.obj;
                    callback = input.getString("callback");
                    int currPosition = input.getInt("position");
                    int duration = input.getInt("duration");

                    bridge.performCallback(callback, currPosition, duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //Drawing API
            case JavaBridge.DRAWING_CREATE_API:
                try {
                    // The drawing API is built on the WebView with the base URL and
                    // `bridge.mHandler`, and is stored under `arg1` for the drawing cases that
                    // follow.
                    object = new JSONObject((String) msg.obj);
                    DrawingAPI drawingAPI = new DrawingAPI(bridge.mWebView, object, bridge.mBaseUrl, bridge.mHandler);
                    bridge.drawingAPIMap.put(msg.arg1, drawingAPI);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DRAWING_DRAW_VIEW: {
                // Every drawing case looks up its API by `arg1` and does nothing when the lookup
                // returns null.
                DrawingAPI drawingAPI = bridge.drawingAPIMap.get(msg.arg1);
                if (drawingAPI != null) {
                    try {
                        JSONObject viewObj = new JSONObject((String) msg.obj);
                        drawingAPI.drawView(viewObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case JavaBridge.DRAWING_DRAW_VIEWS: {
                DrawingAPI drawingAPI = bridge.drawingAPIMap.get(msg.arg1);
                if (drawingAPI != null) {
                    try {
                        // Views are drawn in array order. A malformed element stops the loop at
                        // that index, and views drawn before it stay drawn.
                        JSONArray viewArray = new JSONArray((String) msg.obj);
                        for (int i = 0; i < viewArray.length(); i++)
                            drawingAPI.drawView(viewArray.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case JavaBridge.DRAWING_REMOVE_VIEW: {
                DrawingAPI drawingAPI = bridge.drawingAPIMap.get(msg.arg1);
                if (drawingAPI != null) {
                    try {
                        JSONObject viewObj = new JSONObject((String) msg.obj);
                        drawingAPI.removeView(viewObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case JavaBridge.DRAWING_REMOVE_VIEWS: {
                DrawingAPI drawingAPI = bridge.drawingAPIMap.get(msg.arg1);
                if (drawingAPI != null) {
                    try {
                        // Removal of many views follows the same order and has the same partial
                        // effect on a malformed element.
                        JSONArray viewArray = new JSONArray((String) msg.obj);
                        for (int i = 0; i < viewArray.length(); i++)
                            drawingAPI.removeView(viewArray.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case JavaBridge.DRAWING_CALLBACK: {
                try {
                    // The whole JSONObject, including its `callback` key, is turned into text by
                    // string concatenation and passed as the single callback argument.
                    callback = ((JSONObject) msg.obj).getString("callback");
                    String action = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + msg.obj + "])";
                    bridge.mWebView.loadUrl(action);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case JavaBridge.DRAWING_CREATE_LAYOUT2: {
                try {
                    DrawingAPI drawingAPI = bridge.drawingAPIMap.get(msg.arg1);
                    // `break` inside the try exits the switch, so a missing API skips the layout
                    // without error.
                    if (drawingAPI == null) break;
                    String layoutStr = (String) msg.obj;
                    JSONObject infoObj = new JSONObject(layoutStr);

                    // The view with id 0 is fetched and passed as the third argument of
                    // `createLayout2`, next to `arg2` and the parsed layout JSON.
                    BaseView view = drawingAPI.getViewById(0);
                    drawingAPI.createLayout2(msg.arg2, infoObj, view);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case JavaBridge.DRAWING_UPDATE_LISTVIEW_DATA:
                // Explicitly accepted and ignored.
                break;
            case JavaBridge.DRAWING_DESTROY: {
                DrawingAPI drawingAPI = bridge.drawingAPIMap.get(msg.arg1);
                if (drawingAPI != null) {
                    drawingAPI.destroy();
                }
                break;
            }
            case JavaBridge.DRAWING_CLICK_HANDLED: {
                Log.v(JavaBridge.TAG, "handler received click handled");
                // A static call on DrawingAPI; it does not depend on any id or API instance.
                DrawingAPI.onClickHandled();
                break;
            }
            //Deviceinfo
            case JavaBridge.LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK:
                try {
                    // The system language is wrapped with `JSONObject.quote` so it reaches
                    // JavaScript as a string literal. For example, en becomes "en" with the quotes
                    // included in the script.
                    JSONObject userInfoObject = (JSONObject) msg.obj;
                    String userInfoCallBack = userInfoObject.getString("callback");
                    String result = userInfoObject.getString("sysLang");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + userInfoCallBack + ",[" + JSONObject.quote(result) + "])";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK:
                try {
                    JSONObject userInfoObject = (JSONObject) msg.obj;
                    String userInfoCallBack = userInfoObject.getString("callback");
                    // The boolean prints as a bare true or false inside the argument array.
                    Boolean result = userInfoObject.getBoolean("supported");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + userInfoCallBack + ",[" + result + "])";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.LOCALIZATION_GET_USER_LANGUAGE_CALLBACK:
                try {
                    JSONObject userInfoObject = (JSONObject) msg.obj;
                    String userInfoCallBack = userInfoObject.getString("callback");
                    // The user language is quoted the same way as the system language.
                    String result = userInfoObject.getString("userLang");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + userInfoCallBack + ",[" + JSONObject.quote(result) + "])";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.DEVICE_FORCE_SCREEN_REFRESH: {
                // Down time and event time both come from the uptime clock, as
                // `MotionEvent.obtain` expects.
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();
                float x = 1.0f;
                float y = 1.0f;
                // no meta keys pressed
                int metaState = 0;
                // A single ACTION_DOWN at point (1,1) is built and dispatched directly to the
                // WebView; no ACTION_UP is sent afterwards.
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        x,
                        y,
                        metaState
                );
                bridge.mWebView.dispatchTouchEvent(motionEvent);
                break;
            }
            case JavaBridge.DEVICE_SHOW_SOFT_KEYBOARD: {
                // SHOW_IMPLICIT asks the input method manager to show the keyboard for the WebView
                // as an implicit request rather than an explicit user action.
                InputMethodManager imm = (InputMethodManager) bridge.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(bridge.mWebView, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
            //Device
            case JavaBridge.DEVICE_DISPLAY_SPINNER:
                // Device requests pass the raw request string, named `callback` here, to the
                // device API unparsed.
                callback = (String) msg.obj;
                bridge.mDeviceAPI.displaySpinner(callback);
                break;

            case JavaBridge.DEVICE_HIDE_SPINNER:
                bridge.mDeviceAPI.hideSpinner();
                break;

            case JavaBridge.DEVICE_DISPLAY_MESSAGE_BOX:
                callback = (String) msg.obj;
                bridge.mDeviceAPI.displayMessageBox(callback);
                break;

            case JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX:
                callback = (String) msg.obj;
                bridge.mDeviceAPI.displayConfirmationBox(callback);
                break;

            case JavaBridge.DEVICE_EXIT_APP:
                callback = (String) msg.obj;
                bridge.mDeviceAPI.exitApplication(callback);
                break;

            case JavaBridge.NETWORK_GET_JSON_CALLBACK:
                try {
                    JSONObject event = (JSONObject) msg.obj;
                    // `result` and `report` are inserted as raw JSON text, giving arguments
                    // `[result, errorCode, report]`. The log line leaves `report` out.
                    String jsFunction = event.getString("callback");
                    int errorCode = event.optInt("errorCode", 0);
                    String eventString = event.getString("result");
                    String report = event.getString("report");

                    Log.d(JavaBridge.TAG, "javascript:NativeBridge.resultForCallback(" + jsFunction + ",[" +
                            eventString + "," + errorCode + "])");
                    bridge.mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + jsFunction + ",[" +
                            eventString + "," + errorCode + "," + report + "])");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_GET_FILE_CALLBACK:
                try {
                    JSONObject testProperty = (JSONObject) msg.obj;
                    // A file result is a string path or text, so it is quoted before insertion.
                    // The log line wraps it in plain quotes without escaping.
                    String functionCall = testProperty.getString("callback");
                    int errorCode = testProperty.optInt("errorCode", 0);
                    String eventString = testProperty.getString("result");
                    String report = testProperty.getString("report");

                    Log.d(JavaBridge.TAG, "javascript:NativeBridge.resultForCallback(" + functionCall + ",[\"" +
                            eventString + "\"," + errorCode + "])");
                    bridge.mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + functionCall + ",[" +
                            JSONObject.quote(eventString) + "," + errorCode + "," + report + "])");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_SEND_JSON_CALLBACK:
                try {
                    JSONObject testProperty = (JSONObject) msg.obj;
                    String functionCall = testProperty.getString("callback");
                    String eventString = testProperty.getString("result");
                    String report = testProperty.getString("report");
                    // Sending JSON produces the same three-argument reply as fetching it, with
                    // `result` and `report` inserted unquoted.
                    int errorCode = testProperty.optInt("errorCode", 0);

                    Log.d(JavaBridge.TAG, "javascript:NativeBridge.resultForCallback(" + functionCall + ",[" +
                            eventString + "," + errorCode + "])");
                    bridge.mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + functionCall + ",[" +
                            eventString + "," + errorCode + "," + report + "])");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_GET_IMAGE_CALLBACK:
                try {
                    JSONObject event = (JSONObject) msg.obj;
                    String jsFunction = event.getString("callback");
                    int errorCode = event.optInt("errorCode", 0);
                    String eventString = event.getString("result");

                    String callString;
                    // On success, `errorCode` 0, the result is prefixed with the authority URI and
                    // quoted, so the page gets a loadable address. On any other code the raw
                    // result text is passed unchanged.
                    if (errorCode == 0)
                        callString = JSONObject.quote(AllatraTalkCore.getAuthorityUri() + eventString);
                    else
                        callString = eventString;

                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + jsFunction + ",[" +
                            callString + "," + errorCode + "])";
                    Log.d(JavaBridge.TAG, loadUrlString);
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_GET_STRING_CALLBACK:
                try {
                    JSONObject testProperty = (JSONObject) msg.obj;
                    String functionCall = testProperty.getString("callback");
                    int errorCode = testProperty.optInt("errorCode", 0);
                    String eventString = testProperty.getString("result");
                    String report = testProperty.getString("report");

                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + functionCall + ",[" +
                            JSONObject.quote(eventString.replaceAll("\\s+", " "))
                            + "," + errorCode + "," + report + "])";
                    Log.d(JavaBridge.TAG, loadUrlString);
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_IS_CONNECTED_CALLBACK:
                try {
                    JSONObject test = (JSONObject) msg.obj;
                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + test.getString("callback") + ","
                            + "[" + test.getBoolean("result") + "])";
                    Log.d(JavaBridge.TAG, loadUrlString);
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_ERROR_CALLBACK:
                try {
                    JSONObject testProperty = (JSONObject) msg.obj;
                    String functionCall = testProperty.getString("callback");
                    int errorCode = testProperty.optInt("errorCode", 0);
                    String eventString = testProperty.getString("result");

                    // Error replies carry only the quoted message and the code, with no report
                    // argument.
                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + functionCall + ",[" +
                            JSONObject.quote(eventString) + "," + errorCode + "])";
                    Log.d(JavaBridge.TAG, loadUrlString);
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_SEND_MULTIPART_DATA_CALLBACK:
                try {
                    JSONObject test = (JSONObject) msg.obj;
                    String functionCall = test.getString("callback");
                    String eventString = test.getString("result");
                    String report = test.getString("report");

                    int error = test.optInt("errorCode", 0);

                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + functionCall + ",[" +
                            eventString + "," + error + "," + report + "])";
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NETWORK_CLEAR_CACHE_CALLBACK:
                try {
                    // Unlike the other network callbacks, this payload is a JSON string that is
                    // parsed here. The callback named by `resultCallback` is invoked with no
                    // arguments.
                    JSONObject json = new JSONObject((String) msg.obj);
                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + json.getString("resultCallback") + ")";
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK:
                try {
                    JSONObject keyObject = (JSONObject) msg.obj;
                    String keysCallback = keyObject.getString("keysCallback");
                    String key = keyObject.getString("key");
                    // The key name is quoted so the listener receives it as a JavaScript string.
                    String inputString = "javascript:NativeBridge.resultForCallback(" + keysCallback + ",[" + JSONObject.quote(key) + "])";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK:
                try {
                    // Pause and resume listeners each read their own key and are invoked with no
                    // arguments.
                    callback = ((JSONObject) msg.obj).getString("pauseCallback");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + callback + ")";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_SET_ON_RESUME_LISTENER_CALLBACK:
                try {
                    callback = ((JSONObject) msg.obj).getString("resumeCallback");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + callback + ")";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_IS_LANDSCAPE_CALLBACK:
                try {
                    JSONObject orientationObject = (JSONObject) msg.obj;
                    callback = orientationObject.getString("callback");
                    // The orientation flag is sent as a bare boolean.
                    Boolean landscape = orientationObject.getBoolean("landscape");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + landscape + "])";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK:
            case JavaBridge.DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK:
            case JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK:
                try {
                    // These three dialog and spinner replies share one format: they invoke the
                    // callback under `callback` with no arguments.
                    callback = ((JSONObject) msg.obj).getString("callback");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + callback + ")";
                    Log.d(JavaBridge.TAG, inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_BROWSER_PAGE_LOADED_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    // `getJSONObject` throws when `result` is absent or not an object, so only
                    // object results reach the page.
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + json.getJSONObject("result") + "])";
                    Log.d("Browser load callback: ", resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_BROWSER_PAGE_FAILED_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + json.getJSONObject("result") + "])";
                    Log.d(JavaBridge.TAG, "Browser failed callback: " + resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_GET_DEVICE_INFO_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    // `toString(2)` pretty-prints with an indent of two spaces, and is used for
                    // the log only.
                    Log.d("getDeviceInfo json: ", json.toString(2));
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + json.getJSONObject("result") + "])";
                    Log.d(JavaBridge.TAG, "getDeviceInfo callback: " + resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_GET_SCREENSHOT_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + JSONObject.quote(json.getString("data")) + "])";
                    Log.d(JavaBridge.TAG, "getScreenshot callback: " + resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_ON_BACK_LISTENER_CALLBACK:
                try {
                    JSONObject errObject = (JSONObject) msg.obj;
                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + errObject.getString("callback") +
                            ",[])";
                    Log.d(JavaBridge.TAG, loadUrlString);
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK:
                try {
                    String resultScr = "javascript:NativeBridge.resultForCallback(" +
                            ((JSONObject) msg.obj).getString("callback") + ")";
                    Log.d(JavaBridge.TAG, "Browser cancelled callback: " + resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_GET_DEVICE_ID_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    Log.d("getDeviceId json: ", json.toString(2));
                    // The device id is sent as the result object, in the same way as device info.
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + json.getJSONObject("result") + "])";
                    Log.d("getDeviceId callback: ", resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_LAUNCH_URI_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    callback = json.getString("callback");
                    JSONObject result = json.getJSONObject("result");
                    // The error code is read from inside the result object, defaulting to 0, and
                    // is passed as a second argument after that object.
                    int errorCode = result.optInt("errorCode", 0);
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + ", " +
                            errorCode + "])";
                    Log.d("launchUri callback: ", resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_CHANGE_APP_SPID_CALLBACK:
                try {
                    callback = ((JSONObject) msg.obj).getString("callback");
                    // Goes through `performJsCallback` with no arguments and no `javascript:`
                    // prefix, like the video progress case.
                    bridge.performJsCallback("window.NativeBridge.resultForCallback(" + callback + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //Purchase
            case JavaBridge.PAYMENT_PURCHASE_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    // Purchase results and payment info both forward the `result` object as the
                    // single argument.
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + json.getJSONObject("result") + "])";
                    Log.d("purchase callback: ", resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.PAYMENT_INFO_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + json.getString("callback") +
                            ", [" + json.getJSONObject("result") + "])";
                    Log.d("payment info callback: ", resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_GET_GUID:
                try {
                    // Here `msg.obj` is the request string. The GUID is fetched synchronously and
                    // returned quoted in the same message.
                    JSONObject userInfoObject = new JSONObject((String) msg.obj);
                    String userInfoCallBack = userInfoObject.getString("callback");
                    String inputString = "javascript:NativeBridge.resultForCallback(" + userInfoCallBack + ", [" + JSONObject.quote(bridge.mDeviceAPI.getGUID()) + "])";
                    Log.d("getGUID callback: ", inputString);
                    bridge.mWebView.loadUrl(inputString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.DEVICE_GET_LOG_FILE: {
                JSONObject errObject = (JSONObject) msg.obj;
                try {
                    // The log text is wrapped in single quotes by hand. Newlines and tabs become
                    // spaces, while carriage returns, single quotes and double quotes are removed
                    // so none can end the literal early. For example, a'b followed by a newline
                    // and c becomes 'ab c'.
                    final String loadUrlString = "javascript:NativeBridge.resultForCallback(" + errObject.getString("callback") +
                            ",['" + errObject.getString("log").replaceAll("\n", " ").replaceAll("\r", "").
                            replaceAll("\t", " ").replaceAll("\'", "").replaceAll("\"", "") + "'])";
                    bridge.mWebView.loadUrl(loadUrlString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            case JavaBridge.DEVICE_GET_SCREENSHOT: {
                // The WebView's root view is passed so the capture covers the whole view hierarchy
                // it belongs to, not only the page.
                View view = bridge.mWebView.getRootView();
                callback = (String) msg.obj;
                bridge.mDeviceAPI.getScreenshot(view, callback);
                break;
            }

            case JavaBridge.DEVICE_CLEAR_COOKIE:
                try {
                    JSONObject deleteCookieObj = new JSONObject((String) msg.obj);
                    String runResultCallback = deleteCookieObj.getString("callback");
                    String domain = deleteCookieObj.getString("domain");
                    // The cookies for `domain` are cleared first, and only then is the callback
                    // invoked, with no arguments.
                    bridge.mDeviceAPI.clearCookie(domain);
                    final String callStr = "javascript:NativeBridge.resultForCallback(" + runResultCallback + ")";

                    bridge.mWebView.loadUrl(callStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //Lesson
            case JavaBridge.LESSON_RUN_URL:
                callback = (String) msg.obj;
                // The lesson request string is forwarded unparsed.
                bridge.mLessonAPI.runURL(callback);
                break;

            //Network
            case JavaBridge.NETWORK_GET_JSON:
                callback = (String) msg.obj;
                // Each network request forwards its raw request string. The matching callback
                // cases above format the replies.
                bridge.networkAPI.getJSON(callback);
                break;
            case JavaBridge.NETWORK_GET_FILE:
                callback = (String) msg.obj;
                bridge.networkAPI.getFile(callback);
                break;
            case JavaBridge.NETWORK_SEND_JSON:
                callback = (String) msg.obj;
                bridge.networkAPI.sendJSON(callback);
                break;
            case JavaBridge.NETWORK_GET_IMAGE:
                callback = (String) msg.obj;
                bridge.networkAPI.getImage(callback);
                break;
            case JavaBridge.NETWORK_GET_STRING:
                callback = (String) msg.obj;
                bridge.networkAPI.getString(callback);
                break;
            case JavaBridge.NETWORK_IS_CONNECTED:
                callback = (String) msg.obj;
                bridge.networkAPI.isConnected(callback);
                break;

            case JavaBridge.NETWORK_SEND_MULTIPART_DATA:
                callback = (String) msg.obj;
                bridge.networkAPI.sendMultipartData(callback);
                break;
            case JavaBridge.NETWORK_CLEAR_CACHE:
                callback = (String) msg.obj;
                bridge.networkAPI.clearCache(callback);
                break;

            //QasarAPI
            case JavaBridge.RELEASE_QASAR_SOCKET:
                // Closes the socket without reading any message fields.
                bridge.mQasarAPI.closeSocket();
                break;

            // opens an activity by packageName
            case JavaBridge.DEVICE_RUN_APPLICATION:
                try {
                    // The package name in `msg.obj` is first checked for installation. The broad
                    // catch covers any failure while resolving or starting its launch intent.
                    if (Utils.checkIfAppInstalled(bridge.mContext, (String) msg.obj)) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage((String) msg.obj);
                        context.startActivity(launchIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case JavaBridge.DEVICE_SEND_LOG:
                try {
                    // The log and database email requests pass their raw strings, and any
                    // exception is printed and ignored.
                    bridge.mDeviceAPI.sendLogEmail((String) msg.obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.DEVICE_SEND_DATABASE:
                try {
                    bridge.mDeviceAPI.sendDatabaseEmail((String) msg.obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.REPORT_WEB_VIEW_LOADING_PROGRESS:
                try {
                    int progress = msg.arg1;
                    // The most recent drawing activity comes from the lifecycle monitor. The broad
                    // catch keeps any failure in the lookup or the progress update from escaping
                    // the handler.
                    IDrawingActivity activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(IDrawingActivity.class);
                    activity.getActivityHelper().changeProgress(progress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.REPORT_WEB_VIEW_FINISH_LOADING: {
                IDrawingActivity activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(IDrawingActivity.class);
                // Ending progress and showing the no-connection view are skipped when there is no
                // drawing activity.
                if (activity != null) activity.getActivityHelper().endProgress();
                break;
            }
            case JavaBridge.REPORT_WEB_VIEW_ERROR: {
                IDrawingActivity activity = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(IDrawingActivity.class);
                if (activity != null) activity.getActivityHelper().showNoConnectionView(msg.obj.toString());
                break;
            }

            case JavaBridge.REPORT_WEB_VIEW_RECONNECTED:
                // Reconnection passes the text of `msg.obj` to the same helper method that the
                // error case uses.
                LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(IDrawingActivity.class)
                        .getActivityHelper().showNoConnectionView(msg.obj.toString());
                break;

            //Image picker
            case JavaBridge.IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE:
                try {
                    // The availability check is synchronous, and its result is placed unquoted
                    // into the argument array.
                    JSONObject json = new JSONObject((String) msg.obj);
                    String sourceType = json.getString("sourceType");
                    String resultScr = "javascript:NativeBridge.resultForCallback(" +
                            json.getString("callback") + ",[" +
                            bridge.mImagePickerAPI.isSourceTypeAvailable(sourceType) + "])";
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.IMAGE_PICKER_PICK_IMAGE:
                callback = (String) msg.obj;
                // Pick, take and clip requests are forwarded raw, and their replies arrive as the
                // matching callback messages.
                bridge.mImagePickerAPI.pickImage(callback);
                break;
            case JavaBridge.IMAGE_PICKER_PICK_IMAGE_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    // `optString` gives an empty string for a missing key, so the callback always
                    // receives two quoted strings, the image URI and the preview URI.
                    String resultScr = "javascript:NativeBridge.resultForCallback(" +
                            json.getString("callback") + ",[" +
                            JSONObject.quote(json.optString("uri")) + ", " +
                            JSONObject.quote(json.optString("previewUri")) + "])";
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.IMAGE_PICKER_TAKE_PICTURE:
                callback = (String) msg.obj;
                bridge.mImagePickerAPI.takePicture(callback);
                break;
            case JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String resultScr = "javascript:NativeBridge.resultForCallback(" +
                            json.getString("callback") + ",[" +
                            JSONObject.quote(json.optString("uri")) + ", " +
                            JSONObject.quote(json.optString("previewUri")) + "])";
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.IMAGE_PICKER_CLIP_IMAGE:
                callback = (String) msg.obj;
                bridge.mImagePickerAPI.clipImage(callback);
                break;
            case JavaBridge.IMAGE_PICKER_CLIP_IMAGE_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String resultScr = "javascript:NativeBridge.resultForCallback(" +
                            json.getString("callback") + ",[" +
                            JSONObject.quote(json.optString("uri")) + ", " +
                            JSONObject.quote(json.optString("previewUri")) + "])";
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.IMAGE_PICKER_GET_BASE64_DATA:
                callback = (String) msg.obj;
                // The base64 request is forwarded raw, and its reply quotes the `data` string.
                bridge.mImagePickerAPI.getBase64Data(callback);
                break;
            case JavaBridge.IMAGE_PICKER_GET_BASE64_DATA_CALLBACK:
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String resultScr = "javascript:NativeBridge.resultForCallback(" +
                            json.getString("callback") + ", [" +
                            JSONObject.quote(json.getString("data")) + "])";
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.NOTIFICATION_ARRIVE_CALLBACK:
            case JavaBridge.NOTIFICATION_OPEN_CALLBACK:
            case JavaBridge.NOTIFICATION_ID_RECEIVE_CALLBACK:
                try {
                    // All three notification replies insert `data` without quoting, so it must
                    // already be JSON or another JavaScript literal.
                    JSONObject json = (JSONObject) msg.obj;
                    String callback1 = json.getString("callback");
                    String data = json.getString("data");
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + callback1 + ", [" + data + "])";
                    Log.d("JavaBridge", "callback: " + resultScr);
                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case JavaBridge.ALARM_GET_ALL_CALLBACK:
            case JavaBridge.ALARM_CREATION_FINISHED_CALLBACK:
            case JavaBridge.ALARM_REMOVE_FINISHED_CALLBACK:
            case JavaBridge.ALARM_REMOVE_ALL_FINISHED_CALLBACK:
                try {
                    // All four alarm replies require `result` to be an object, whose text becomes
                    // the single argument.
                    JSONObject json = (JSONObject) msg.obj;
                    String callback1 = json.getString("callback");
                    String data = json.getJSONObject("result").toString();
                    String resultScr = "javascript:NativeBridge.resultForCallback(" + callback1 + ", [" + data + "])";
                    Log.d(JavaBridge.TAG, "alarms operation callback: " + resultScr);

                    bridge.mWebView.loadUrl(resultScr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //AnimApi actions
            case JavaBridge.RUN_ACTION_ON_TARGET:
                try {
                    // `msg.arg1` names the action manager, while the JSON carries the drawing API
                    // id, the target view id and the action description.
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    int apiId = jsonObject.getInt("apiId");
                    int targetId = jsonObject.getInt("targetId");
                    JSONObject actionObj = jsonObject.getJSONObject("action");

                    int actionManagerId = msg.arg1;

                    // An `apiId` of -1 runs the action with a null target. Any other id must name
                    // an existing drawing API, otherwise the message is dropped by leaving the
                    // switch.
                    if (apiId != -1 && bridge.drawingAPIMap.get(apiId) == null) break;
                    BaseView target = (apiId == -1) ? null : bridge.drawingAPIMap.get(apiId).getViewById(targetId);
                    // The action manager is fetched from the director by `arg1`, and the parsed
                    // action runs on the resolved target.
                    director.getActionManager(actionManagerId).runAction(actionObj, target);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.REMOVE_ALL_ACTION_FROM_MANAGER: {
                int actionManagerId = msg.arg1;
                // Clears every action held by the manager named in `arg1`.
                director.getActionManager(actionManagerId).removeAllActions();
            }
            break;
            case JavaBridge.ASSOCIATE_MANAGER_WITH_VIEW:
                try {
                    int actionManagerId = msg.arg1;
                    JSONObject associateObj = new JSONObject((String) msg.obj);
                    int apiId = associateObj.getInt("apiId");
                    int targetId = associateObj.getInt("targetId");

                    // `getView` returns null when either the API or the view is missing, and an
                    // association is only made when a view was found.
                    UIEntity target = getView(apiId, targetId);
                    if (target != null) {
                        director.getActionManager(actionManagerId).associateWithTarget(target);
                    } else {
                        Log.e("allatra", "target is null. Can't associate an action with the targetId " + targetId + ". Possible memory leak!");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.SET_SPEED_BY_ACTION_ID:
                try {
                    JSONObject actionInfo = new JSONObject((String) msg.obj);
                    int actionId = actionInfo.getInt("id");
                    // The action is looked up through the director singleton by `id`. When one is
                    // found it is cast to Speed, and the double speed is narrowed to float.
                    Action action = Director.getInstance().findActionWithId(actionId);
                    if (action != null) {
                        double speed = actionInfo.getDouble("speed");
                        Speed spAction = (Speed) action;
                        spAction.setSpeed((float) speed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case JavaBridge.REMOVE_ACTION_FROM_TARGET:
                try {
                    int actionManagerId = msg.arg1;
                    JSONObject actionInfo = new JSONObject((String) msg.obj);
                    int actionId = actionInfo.getInt("actionId");
                    // Removes one action, named by `actionId`, from the manager in `arg1`.
                    director.getActionManager(actionManagerId).removeAction(actionId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            //Voip
            case JavaBridge.VOIP_INITIALIZE:
                // Each call-service request passes its raw string on. Initialize and the
                // audio/video test also receive `bridge.mContext`.
                bridge.mVoipAPI.initialize(bridge.mContext, (String) msg.obj);
                break;
            case JavaBridge.VOIP_AUTHORIZE:
                bridge.mVoipAPI.authorize((String) msg.obj);
                break;
            case JavaBridge.VOIP_IS_AUTHORIZED:
                bridge.mVoipAPI.isAuthorized((String) msg.obj);
                break;
            case JavaBridge.VOIP_DEAUTHORIZE:
                bridge.mVoipAPI.deauthorize((String) msg.obj);
                break;
            case JavaBridge.VOIP_GET_NEXT_AVAILABLE_TIMES:
                bridge.mVoipAPI.getNextAvailableTimes((String) msg.obj);
                break;
            case JavaBridge.VOIP_CREATE_SESSION_REQUEST:
                bridge.mVoipAPI.createSessionRequest((String) msg.obj);
                break;
            case JavaBridge.VOIP_CANCEL_SESSION_REQUEST:
                bridge.mVoipAPI.cancelSessionRequest((String) msg.obj);
                break;
            case JavaBridge.VOIP_GET_SESSION_REQUEST:
                bridge.mVoipAPI.getSessionRequest((String) msg.obj);
                break;
            case JavaBridge.VOIP_START_SESSION:
                bridge.mVoipAPI.startSession((String) msg.obj);
                break;
            case JavaBridge.VOIP_IS_STARTING_SESSION:
                bridge.mVoipAPI.isStartingSession((String) msg.obj);
                break;
            case JavaBridge.VOIP_SEND_SESSION_FEEDBACK:
                bridge.mVoipAPI.sendSessionFeedback((String) msg.obj);
                break;
            case JavaBridge.VOIP_START_AV_TEST:
                bridge.mVoipAPI.startAudioVideoTest(bridge.mContext, (String) msg.obj);
                break;
            case JavaBridge.VOIP_TERMINATE:
                bridge.mVoipAPI.terminate((String) msg.obj);
                break;
            case JavaBridge.VOIP_CALLBACK: {
                try {
                    JSONObject json = (JSONObject) msg.obj;
                    String method = json.getString("callback");
                    // As in the drawing callback, the whole reply object, with its `callback` key,
                    // becomes the single argument.
                    final String callStr = "javascript:NativeBridge.resultForCallback(" + method + ",[" + msg.obj + "])";
                    bridge.mWebView.loadUrl(callStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;

            //COCOS API
            case JavaBridge.COCOS_START_ACTIVITY: {
                // The raw request string is forwarded to start the activity.
                bridge.mCocosAPI.startActivity((String) msg.obj);
                break;
            }
            case JavaBridge.COCOS_CALLBACK: {
                // `msg.obj` is passed as it is, without casting or parsing, and `performCallback`
                // interprets it.
                bridge.performCallback(msg.obj);
                break;
            }
            case JavaBridge.REQUEST_PERMISSIONS: {
                RequestPermissionsPojo pojo = StorageUtils.fromJson((String) msg.obj, RequestPermissionsPojo.class);
                // The permission result map is serialized with a Gson TypeToken for `Map<String,
                // Boolean>` and stored in the same pojo. The pojo is then posted as a callback
                // message through `bridge.mHandler`, so the JavaScript call happens in a later
                // message rather than inside the permission callback. For example, one granted
                // permission yields `{"NAME":true}`.
                LibCommonsCore.getPermissionsCore().askPermissions(pojo.permissions, map -> {
                    pojo.resultJson = StorageUtils.toJson(map, new TypeToken<Map<String, Boolean>>() {
                    }.getType());
                    bridge.mHandler.sendMessage(bridge.mHandler.obtainMessage(JavaBridge.REQUEST_PERMISSIONS_CALLBACK, pojo));
                });
            }
            break;
            case JavaBridge.REQUEST_PERMISSIONS_CALLBACK: {
                RequestPermissionsPojo pojo = (RequestPermissionsPojo) msg.obj;
                // The JavaScript function named in the original request receives the serialized
                // grant map.
                LibCommonsCore.getJSEngineCore().callJSFunc(pojo.function, pojo.resultJson);
            }
            break;
            case JavaBridge.SHOW_APPLICATION_SETTINGS: {
                bridge.mDeviceAPI.showAppSettings();
                break;
            }
            case JavaBridge.TRACK_EVENT: {
                // The event JSON is mapped to a pojo, and its name and params go to the analytics
                // core.
                TrackEventPojo pojo = StorageUtils.fromJson((String) msg.obj, TrackEventPojo.class);
                LibCommonsCore.getAnalyticsCore().trackEvent(pojo.name, pojo.params);
            }
            break;
            default:
                // Unknown `what` values are ignored.
                break;
        }
    }

    /**
     * Resolves a view in two steps, first the drawing API by `apiId` and then the view by
     * `targetId`. It returns null as soon as the API is missing, and otherwise returns whatever
     * `getViewById` yields.
     */
    private final UIEntity getView(int apiId, int targetId) {
        DrawingAPI drawingAPI = bridge.drawingAPIMap.get(apiId);
        return drawingAPI == null ? null : drawingAPI.getViewById(targetId);
    }
}
