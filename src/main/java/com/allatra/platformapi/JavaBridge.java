/*
 * Gives a WebView page one object, registered under the name javaBridge, through which it calls
 * native features. Most calls post a Message to the shared BridgeHandler so the work leaves the
 * WebView's background thread. The rest call a feature API object directly and may return its
 * answer at once. The integer constants are the Message.what codes that tie each JavaScript
 * request to a handler case. Results go back as JavaScript text of the form
 * window.NativeBridge.resultForCallback(name, [args]), run in the WebView or through
 * CocosActivity. Two static fields are shared by every bridge: the global pause flag and the last
 * instance built by getInstance.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.allatra.CocosActivity;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.director.Director;
import com.allatra.helper.Utils;
import com.allatra.platformapi.drawingapi.DrawingAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * One bridge is tied to one WebView and one Context, and its player maps last as long as the
 * bridge does.
 */
public class JavaBridge {
    boolean useCommonsAudioImpl = false;
    public static final String TAG = JavaBridge.class.getSimpleName();
    /**
     * Keyed by player id. This class only walks these maps to pause, resume, stop or release every
     * player at once.
     */
    HashMap<Integer, AudioPlayer> audioPlayerMap;
    HashMap<Integer, VideoPlayer> videoPlayerMap;
    /**
     * SparseArray maps int keys to objects without boxing them into Integer.
     */
    SparseArray<DrawingAPI> drawingAPIMap;
    WebView mWebView;
    String mBaseUrl;
    Context mContext;
    /**
     * Every Message built by the JavaScript interface goes through this one handler, so requests
     * from the page are handled in the order they were posted.
     */
    Handler mHandler;
    FrameLayout mVideoLayout;

    DeviceAPI mDeviceAPI;
    QasarAPI mQasarAPI;
    NetworkAPI networkAPI;
    LessonAPI mLessonAPI;
    ImagePickerAPI mImagePickerAPI;
    SNSAPI mSNSAPI;

    private NotificationAPI mNotificationAPI;

    DatabaseAPI mDatabaseAPI;
    VoipAPI mVoipAPI;
    CocosAPI mCocosAPI;
    private JavaScriptInterface javaBridge;
    private LocalPreferenceAPI mLocalPreferenceAPI;
    private VoicePrintAPI mVoicePrintAPI;
    private LocalizationAPI mLocalizationAPI;
    private AlarmAPI mAlarmAPI;
    private PaymentsAPI mPaymentsAPI;
    /**
     * Static, so every JavaBridge instance shares it. pauseAllVideo and pauseAllAudio set it, and
     * the two resume methods clear it. It therefore reflects whichever of those four ran last,
     * whether that call touched audio or video.
     */
    private static boolean is_global_paused;

    /**
     * Network request codes, each posted by the matching interface method with the raw params
     * string as obj.
     */
    public static final int NETWORK_GET_JSON = 8001;
    public static final int NETWORK_GET_FILE = 8002;
    public static final int NETWORK_SEND_JSON = 8003;
    public static final int NETWORK_GET_IMAGE = 8004;
    public static final int NETWORK_GET_STRING = 8005;
    public static final int NETWORK_IS_CONNECTED = 8006;
    public static final int NETWORK_SEND_MULTIPART_DATA = 8007;
    public static final int NETWORK_CLEAR_CACHE = 8009;

    /**
     * Each callback shares the last digit of its request, e.g. NETWORK_GET_JSON 8001 pairs with
     * 3001. The exception is multipart, 8007 → 3008, because 3007 is the error callback.
     */
    public static final int NETWORK_GET_JSON_CALLBACK = 3001;
    public static final int NETWORK_GET_FILE_CALLBACK = 3002;
    public static final int NETWORK_GET_IMAGE_CALLBACK = 3004;
    public static final int NETWORK_GET_STRING_CALLBACK = 3005;
    public static final int NETWORK_ERROR_CALLBACK = 3007;
    public static final int NETWORK_IS_CONNECTED_CALLBACK = 3006;
    public static final int NETWORK_SEND_JSON_CALLBACK = 3003;
    public static final int NETWORK_SEND_MULTIPART_DATA_CALLBACK = 3008;
    public static final int NETWORK_CLEAR_CACHE_CALLBACK = 3009;

    /**
     * Requests 20001–20012 follow the order of the voip methods below. VOIP_TERMINATE stands apart
     * at 20100 but is also posted as a request, by voipTerminate.
     */
    public static final int VOIP_CALLBACK = 20000;
    public static final int VOIP_INITIALIZE = 20001;
    public static final int VOIP_AUTHORIZE = 20002;
    public static final int VOIP_IS_AUTHORIZED = 20003;
    public static final int VOIP_DEAUTHORIZE = 20004;
    public static final int VOIP_GET_NEXT_AVAILABLE_TIMES = 20005;
    public static final int VOIP_CREATE_SESSION_REQUEST = 20006;
    public static final int VOIP_CANCEL_SESSION_REQUEST = 20007;
    public static final int VOIP_GET_SESSION_REQUEST = 20008;
    public static final int VOIP_START_SESSION = 20009;
    public static final int VOIP_IS_STARTING_SESSION = 20010;
    public static final int VOIP_SEND_SESSION_FEEDBACK = 20011;
    public static final int VOIP_START_AV_TEST = 20012;
    /*VOIP LISTENERS*/
    public static final int VOIP_TERMINATE = 20100;

    /**
     * Posted by releaseQasarSocket with an empty string as obj, not null.
     */
    public static final int RELEASE_QASAR_SOCKET = 11001;

    public static final int LESSON_RUN_URL = 10002;

    /**
     * share, canShare, canLogin and authorize post SNS_SHARE, SNS_CAN_SHARE, SNS_CAN_LOGIN and
     * SNS_AUTH. The two callback codes are not posted from this class.
     */
    public static final int SNS_SHARE = 1101;
    public static final int SNS_CAN_SHARE = 1102;
    public static final int SNS_SHARE_CALLBACK = 1103;
    public static final int SNS_CAN_LOGIN = 1104;
    public static final int SNS_AUTH = 1105;
    public static final int SNS_AUTH_CALLBACK = 1106;

    /**
     * Apart from IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE, each callback is its request plus one,
     * e.g. PICK_IMAGE 15002 pairs with its callback 15003.
     */
    public static final int IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE = 15001;
    public static final int IMAGE_PICKER_PICK_IMAGE = 15002;
    public static final int IMAGE_PICKER_PICK_IMAGE_CALLBACK = 15003;
    public static final int IMAGE_PICKER_TAKE_PICTURE = 15004;
    public static final int IMAGE_PICKER_TAKE_PICTURE_CALLBACK = 15005;
    public static final int IMAGE_PICKER_CLIP_IMAGE = 15006;
    public static final int IMAGE_PICKER_CLIP_IMAGE_CALLBACK = 15007;
    public static final int IMAGE_PICKER_GET_BASE64_DATA = 15008;
    public static final int IMAGE_PICKER_GET_BASE64_DATA_CALLBACK = 15009;

    /**
     * Device request codes, posted by the display, exit, refresh, keyboard, log, screenshot, GUID
     * and cookie methods below.
     */
    public static final int DEVICE_DISPLAY_SPINNER = 9001;
    public static final int DEVICE_HIDE_SPINNER = 9002;
    public static final int DEVICE_DISPLAY_MESSAGE_BOX = 9003;
    public static final int DEVICE_DISPLAY_CONFIRMATION_BOX = 9004;
    public static final int DEVICE_EXIT_APP = 9005;
    public static final int DEVICE_FORCE_SCREEN_REFRESH = 9006;
    public static final int DEVICE_SHOW_SOFT_KEYBOARD = 9007;
    public static final int DEVICE_GET_LOG_FILE = 9010;
    public static final int DEVICE_GET_SCREENSHOT = 9011;
    public static final int DEVICE_GET_GUID = 9012;
    public static final int DEVICE_CLEAR_COOKIE = 9013;

    /**
     * The 12000 range holds device requests too: sendLogEmail, runApplication and
     * sendDatabaseEmail post them with the raw params string.
     */
    public static final int DEVICE_SEND_LOG = 12002;
    public static final int DEVICE_RUN_APPLICATION = 12001;
    public static final int DEVICE_SEND_DATABASE = 12003;

    /**
     * getStrAudioCallback posts PROGRESS_AUDIO_CALLBACK with the parsed JSONObject as obj.
     */
    public static final int PROGRESS_VIDEO_CALLBACK = 1009;
    public static final int PROGRESS_AUDIO_CALLBACK = 2006;

    //Callback
    public static final int DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK = 6001;
    public static final int DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK = 6002;
    public static final int DEVICE_SET_ON_RESUME_LISTENER_CALLBACK = 6003;
    public static final int DEVICE_IS_LANDSCAPE_CALLBACK = 6004;
    public static final int DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK = 6006;
    public static final int DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK = 6005;
    public static final int DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK = 6007;
    public static final int DEVICE_BROWSER_PAGE_LOADED_CALLBACK = 6008;
    public static final int DEVICE_BROWSER_PAGE_FAILED_CALLBACK = 6009;
    public static final int DEVICE_GET_DEVICE_INFO_CALLBACK = 6010;
    public static final int DEVICE_GET_SCREENSHOT_CALLBACK = 6011;
    public static final int DEVICE_ON_BACK_LISTENER_CALLBACK = 6012;
    public static final int DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK = 6013;
    public static final int DEVICE_GET_DEVICE_ID_CALLBACK = 6014;
    public static final int DEVICE_LAUNCH_URI_CALLBACK = 6015;
    public static final int DEVICE_CHANGE_APP_SPID_CALLBACK = 6016;

    public static final int PAYMENT_PURCHASE_CALLBACK = 7001;
    public static final int PAYMENT_INFO_CALLBACK = 7002;
    public static final int PAYMENT_CONSUME_CALLBACK = 7002;

    /**
     * Database requests are even numbers and each callback is the request plus one.
     */
    public static final int DATABASE_UPDATE_OR_INSERT = 1200;
    public static final int DATABASE_UPDATE_OR_INSERT_CALLBACK = 1201;
    public static final int DATABASE_SELECT_SQL = 1202;
    public static final int DATABASE_SELECT_SQL_CALLBACK = 1203;

    public static final int LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK = 5001;
    public static final int LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK = 5002;
    public static final int LOCALIZATION_GET_USER_LANGUAGE_CALLBACK = 5003;

    /**
     * REQUEST_PERMISSIONS carries the raw permissions string and TRACK_EVENT the event name, both
     * as obj.
     */
    public static final int COCOS_START_ACTIVITY = 21001;
    public static final int COCOS_CALLBACK = 21002;
    public static final int REQUEST_PERMISSIONS = 22001;
    public static final int REQUEST_PERMISSIONS_CALLBACK = 22002;
    public static final int SHOW_APPLICATION_SETTINGS = 22003;
    public static final int TRACK_EVENT = 22004;
    public static final int NOTIFICATION_ARRIVE_CALLBACK = 16001;
    public static final int NOTIFICATION_OPEN_CALLBACK = 16002;
    public static final int NOTIFICATION_ID_RECEIVE_CALLBACK = 16003;
    /**
     * Action codes carry the drawing API id in arg1. SET_SPEED_BY_ACTION_ID is the exception: it
     * sends 0 in arg1 and puts everything in its data string.
     */
    public static final int RUN_ACTION_ON_TARGET = 18001;
    public static final int REMOVE_ALL_ACTION_FROM_MANAGER = 18002;
    public static final int ASSOCIATE_MANAGER_WITH_VIEW = 18003;
    public static final int SET_SPEED_BY_ACTION_ID = 18004;
    public static final int REMOVE_ACTION_FROM_TARGET = 18005;
    public static final int ALARM_GET_ALL_CALLBACK = 17001;
    public static final int ALARM_CREATION_FINISHED_CALLBACK = 17002;
    public static final int ALARM_REMOVE_FINISHED_CALLBACK = 17003;
    public static final int ALARM_REMOVE_ALL_FINISHED_CALLBACK = 17004;

    /**
     * Private, so they can only be reached through createPlayer and playerHandler. PLAY_SEEK,
     * SET_VOLUME, HIDE_PLAYER and UNHIDE_PLAYER have no audio counterpart.
     */
    private static final int PAUSE_VIDEO = 1003;
    private static final int STOP_VIDEO = 1004;
    private static final int HIDE_PLAYER = 1005;
    private static final int UNHIDE_PLAYER = 1006;
    private static final int CREATE_VIDEO = 1000;
    private static final int LOAD_VIDEO = 1001;
    public static final int RENDER_VIEW = 19001;
    public static final int RENDER_VIEWS = 19002;
    public static final int SEND_MESSAGE = 19003;
    public static final int REMOVE_VIEWS = 19004;
    private static final int PLAY_VIDEO = 1002;
    private static final int SET_VOLUME = 1011;
    private static final int PLAY_SEEK = 1010;
    private static final int RELEASE_VIDEO = 1007;

    /**
     * Audio codes sit in the same order as the video ones one thousand lower: create, load, play,
     * pause, stop, release.
     */
    private static final int CREATE_AUDIO = 2000;
    private static final int LOAD_AUDIO = 2001;
    private static final int PLAY_AUDIO = 2002;
    private static final int PAUSE_AUDIO = 2003;
    private static final int STOP_AUDIO = 2004;
    private static final int RELEASE_AUDIO = 2005;

    /**
     * Drawing codes carry the drawing API id in arg1. DRAWING_CREATE_LAYOUT2 also carries a view
     * type in arg2.
     */
    public static final int DRAWING_CREATE_API = 4000;
    public static final int DRAWING_DRAW_VIEW = 4001;
    public static final int DRAWING_DRAW_VIEWS = 4002;
    public static final int DRAWING_REMOVE_VIEW = 4003;
    public static final int DRAWING_REMOVE_VIEWS = 4004;
    public static final int DRAWING_CALLBACK = 4005;
    public static final int DRAWING_CLICK_HANDLED = 4021;
    public static final int DRAWING_CREATE_LAYOUT2 = 4023;
    public static final int DRAWING_DESTROY = 4022;
    public static final int DRAWING_UPDATE_LISTVIEW_DATA = 4024;

    /**
     * setProgress, endProgress and showProgressError post 13001–13003. setProgress sends its value
     * in arg1, and showProgressError sends its error text as obj.
     */
    public static final int REPORT_WEB_VIEW_LOADING_PROGRESS = 13001;
    public static final int REPORT_WEB_VIEW_FINISH_LOADING = 13002;
    public static final int REPORT_WEB_VIEW_ERROR = 13003;
    public static final int REPORT_WEB_VIEW_RECONNECTED = 13004;

    /**
     * Order matters here. The Director is started and handed to the BridgeHandler, and that
     * handler is built before the API objects that take it. The interface is registered with the
     * WebView only after every field it reads has been assigned. DatabaseAPI comes from a shared
     * getInstance, while the other APIs are new for each bridge.
     */
    public JavaBridge(Context ctx, WebView webView) {
        mContext = ctx;
        mWebView = webView;

        audioPlayerMap = new HashMap<>();
        videoPlayerMap = new HashMap<>();
        drawingAPIMap = new SparseArray<>();

        javaBridge = new JavaScriptInterface();

        Director director = Director.getInstance();
        director.start();//start the director

        mHandler = new BridgeHandler(this, ctx, director);

        networkAPI = new NetworkAPI(mContext, mHandler);
        mLocalPreferenceAPI = new LocalPreferenceAPI(mContext);
        mQasarAPI = new QasarAPI(mContext, this, mHandler);
        mVoicePrintAPI = new VoicePrintAPI(mContext, this, mHandler);
        mDeviceAPI = new DeviceAPI(mContext, mHandler);
        mLocalizationAPI = new LocalizationAPI(mContext, mHandler);
        mPaymentsAPI = new PaymentsAPI(mContext, mHandler);
        mLessonAPI = new LessonAPI(mContext, mHandler);
        mDatabaseAPI = DatabaseAPI.getInstance(mContext);
        mSNSAPI = new SNSAPI();
        mImagePickerAPI = new ImagePickerAPI(mContext, mHandler);
        mNotificationAPI = new NotificationAPI(mContext, mHandler);
        mAlarmAPI = new AlarmAPI(mContext, mHandler);
        mVoipAPI = new VoipAPI(mContext, mHandler);
        mCocosAPI = new CocosAPI(mContext, mHandler);

        // Building a bridge resets the static pause flag for all instances, so a new bridge starts
        // unpaused even if an earlier one was paused.
        is_global_paused = false;

        // Android documents that the object becomes reachable from the page as javaBridge only
        // after the WebView's next page load. Its annotated methods are then called on a
        // background thread, not the UI thread.
        webView.addJavascriptInterface(javaBridge, "javaBridge");
    }

    /**
     * Runs JavaScript text in whichever surface is active. It uses CocosActivity.performJsCode
     * when the context is a CocosActivity that is both enabled and displayed, and the WebView
     * otherwise. Any exception is printed and swallowed, so the caller never learns that a
     * callback failed.
     */
    public void performJsCallback(String jsCallback) {
        try {
            if (mContext instanceof CocosActivity) {
                CocosActivity activity = ((CocosActivity)mContext);
                // Both conditions must hold. An activity that is enabled but not displayed still
                // sends the callback to the WebView.
                boolean isCocosActive = activity.isCocosEnabled() && activity.isCocosDisplayed();
                Log.d(TAG, "perform " + (isCocosActive ? "cocos" : "webview") + " callback: " + jsCallback);

                if(isCocosActive) {
                    CocosActivity.performJsCode(jsCallback);
                }
                else {
                    // loadUrl with the javascript: prefix evaluates the code in the current page
                    // instead of navigating, so jsCallback must be a complete statement.
                    mWebView.loadUrl("javascript:"
                            + jsCallback);
                }
            } else {
                Log.d(TAG, "perform webview callback: " + jsCallback);
                mWebView.loadUrl("javascript:"
                        + jsCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a JSONObject with callback and result keys. Another type fails the cast and a
     * missing key throws JSONException; both are caught, so nothing is sent. Example:
     * {"callback":"3001","result":"1"} runs window.NativeBridge.resultForCallback(3001, [1]).
     */
    public void performCallback (Object callbackData) {
        try {
            JSONObject jsonData = (JSONObject) callbackData;

            String callbackName = jsonData.getString("callback");
            String result = jsonData.getString("result");

            // result is inserted unquoted, so it must already be valid JavaScript literal text,
            // such as a number, a JSON object or a quoted string.
            performJsCallback("window.NativeBridge.resultForCallback(" + callbackName + ", [" + result + "])");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The int becomes its decimal text, so 3001 yields the same script as passing "3001".
     */
    public void performCallback (int callbackName, Object resultObj) {
        performCallback(String.valueOf(callbackName), resultObj);
    }

    /**
     * Both values are concatenated without escaping. The name is read by JavaScript as an
     * expression, such as a number, and result is rendered through toString. Example: ("3001",
     * "{\"a\":1}") runs window.NativeBridge.resultForCallback(3001, [{"a":1}]), and a null result
     * gives [null].
     */
    public void performCallback(String callbackName, Object result) {
       performJsCallback("window.NativeBridge.resultForCallback(" + callbackName + ", [" + result + "])");
    }

    /**
     * The code and result become the first and second array elements. Example: ("7001", 0, "true")
     * runs window.NativeBridge.resultForCallback(7001, [0, true]).
     */
    public void performCallback(String callbackName, Object code, Object result) {
        performJsCallback("window.NativeBridge.resultForCallback(" + callbackName + ", [" + code + ", " + result + "])");
    }

    private static JavaBridge mLastInstance;
    /**
     * Each call builds a new bridge, registers one more javaBridge interface on the given WebView
     * and replaces the remembered instance. Earlier instances are not released here.
     */
    public static JavaBridge getInstance(Context ctx, WebView webView) {
        mLastInstance = new JavaBridge(ctx, webView);
        return mLastInstance;
    }

    /**
     * Returns the bridge from the most recent getInstance call, or null if there has been none.
     * Bridges built with new directly are not recorded.
     */
    public static JavaBridge getLastInstance() {
        return mLastInstance;
    }

    public void setVideoLayout(FrameLayout layout) {
        mVideoLayout = layout;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public DeviceAPI getDeviceAPI(){
        return mDeviceAPI;
    }

    public QasarAPI getQasarAPI(){
        return mQasarAPI;
    }

    public SNSAPI getSNSAPI(){
        return mSNSAPI;
    }

    public ImagePickerAPI getImagePickerAPI(){
        return mImagePickerAPI;
    }

    public NotificationAPI getNotificationAPI(){
        return mNotificationAPI;
    }

    public JavaScriptInterface getJavaScriptInterface(){
        return javaBridge;
    }

    /**
     * The shared flag is set before the players are told, so isGlobalPaused already returns true
     * while each onSystemPause runs. HashMap iteration visits the players in no fixed order.
     */
    public void pauseAllVideo() {
        is_global_paused = true;
        for (Integer player_id : videoPlayerMap.keySet()) {
            videoPlayerMap.get(player_id).onSystemPause();
        }
    }

    /**
     * Clears the shared flag even if pauseAllAudio was the call that set it.
     */
    public void resumeAllVideo() {
        is_global_paused = false;
        for (Integer player_id : videoPlayerMap.keySet()) {
            videoPlayerMap.get(player_id).onSystemResume();
        }
    }

    /**
     * Each player is released and then its id is unregistered from the commons audio core. The map
     * is cleared only after the loop. If any call throws, the loop stops, the remaining players
     * stay in the map, and the exception is printed rather than passed on.
     */
    public void releaseAllAudio() {
        try {
            if(audioPlayerMap != null) {
                for (Integer player_id : audioPlayerMap.keySet()) {
                    audioPlayerMap.get(player_id).release();
                    LibCommonsCore.getAudioCore().unregisterPlayer(player_id);
                }
                audioPlayerMap.clear();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as releaseAllAudio, but video players get onDestroy and are not unregistered
     * anywhere else. A throw leaves the map uncleared.
     */
    public void releaseAllVideo() {
        try {
            if(videoPlayerMap != null) {
                for (Integer player_id : videoPlayerMap.keySet()) {
                    videoPlayerMap.get(player_id).onDestroy();
                }
                videoPlayerMap.clear();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    // Forwards audio progress reports (JSON strings) to the handler
    public Action1<String> getStrAudioCallback() {
        // Each call returns a new Action1. A report that is not valid JSON is printed and dropped.
        // Otherwise the parsed JSONObject, not the raw string, goes to the handler as obj.
        return report -> {
            try {
                JSONObject reportJson = new JSONObject(report);
                mHandler.sendMessage(mHandler.obtainMessage(PROGRESS_AUDIO_CALLBACK, reportJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        };
    }

    public class JavaScriptInterface {
        /**
         * Drawing ids are taken post-increment, so the first createDrawingAPI returns 0 and the
         * next returns 1.
         */
        private int mDrawingAPICounter = 0;

        @JavascriptInterface
        public void trackEvent(String eventName) {
            mHandler.sendMessage(mHandler.obtainMessage(TRACK_EVENT, eventName));
        }

        @JavascriptInterface
        public void showAppSettings() {
            mHandler.sendMessage(mHandler.obtainMessage(SHOW_APPLICATION_SETTINGS));
        }

        @JavascriptInterface
        public void requestPermissions(String requiredPermissions) {
            mHandler.sendMessage(mHandler.obtainMessage(REQUEST_PERMISSIONS, requiredPermissions));
        }

        /**
         * Shared by audio and video players and pre-incremented in createPlayer. Ids therefore
         * start at 1 and do not repeat within this interface, whatever the player type.
         */
        private int playerId = 0;

        /**
         * Routes one player command by its playerType field. VideoPlayer posts videoMsg and
         * AudioPlayer posts audioMsg, each with playerId in arg1 and the original params string as
         * obj. Any other or missing type posts nothing, and malformed JSON is printed and ignored.
         * Example: play with {"playerType":"AudioPlayer","playerId":3} posts PLAY_AUDIO with arg1
         * 3.
         */
        @JavascriptInterface
        public void playerHandler(String params, int videoMsg, int audioMsg) {
            try {
                JSONObject json = new JSONObject(params);
                String tempStr = json.optString("playerType");
                // optInt returns 0 when playerId is absent or not a number, so such a command
                // targets id 0, which createPlayer never hands out.
                int msgId = json.optInt("playerId");
                if ("VideoPlayer".equals(tempStr)) {
                    mHandler.sendMessage(mHandler.obtainMessage(videoMsg, msgId, 0, params));
                } else if ("AudioPlayer".equals(tempStr)) {
                    mHandler.sendMessage(mHandler.obtainMessage(audioMsg, msgId, 0, params));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * The id is used up before parsing. It is returned even when params is malformed or the
         * type is unknown and no create message is posted. Example: on a fresh interface, a
         * VideoPlayer and then an AudioPlayer get ids 1 and 2. Later commands name the player only
         * through the playerId field in their params.
         */
        @JavascriptInterface
        public int createPlayer(String params) {
            playerId++;

            try {
                JSONObject json = new JSONObject(params);
                String tempStr = json.optString("playerType");
                if ("VideoPlayer".equals(tempStr)) {
                    mHandler.sendMessage(mHandler.obtainMessage(CREATE_VIDEO, playerId, 0, params));

                } else if ("AudioPlayer".equals(tempStr)) {
                    mHandler.sendMessage(mHandler.obtainMessage(CREATE_AUDIO, playerId, 0, params));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return playerId;
        }

        @JavascriptInterface
        public void loadPlayer(String params){
            playerHandler(params, LOAD_VIDEO, LOAD_AUDIO);
        }

        @JavascriptInterface
        public void play(String params) {
            playerHandler(params, PLAY_VIDEO, PLAY_AUDIO);
        }

        /**
         * Only a video code is given here, so a request for an AudioPlayer is posted with what 0.
         * hide, playSeek and unhide do the same.
         */
        @JavascriptInterface
        public void setVolume(String params) {
            playerHandler(params, SET_VOLUME, 0);
        }

        @JavascriptInterface
        public void pause(String params) {
            playerHandler(params, PAUSE_VIDEO, PAUSE_AUDIO);
        }

        @JavascriptInterface
        public void hide(String params) {
            playerHandler(params, HIDE_PLAYER, 0);
        }

        @JavascriptInterface
        public void playSeek(String params) {
            playerHandler(params, PLAY_SEEK, 0);
        }

        @JavascriptInterface
        public void unhide(String params) {
            playerHandler(params, UNHIDE_PLAYER, 0);
        }

        @JavascriptInterface
        public void stop(String params) {
            playerHandler(params, STOP_VIDEO, STOP_AUDIO);
        }

        @JavascriptInterface
        public void release(String params) {
            playerHandler(params, RELEASE_VIDEO, RELEASE_AUDIO);
        }

        /**
         * The network requests from here to isConnected pass their params string as obj with zero
         * args. Parsing is left to whichever handler case matches the code.
         */
        @JavascriptInterface
        public void getJSON(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_JSON, 0, 0, params));
        }

        @JavascriptInterface
        public void networkGetString(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_STRING, 0, 0, params));
        }

        @JavascriptInterface
        public void sendJSON(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_SEND_JSON, 0, 0, params));
        }

        @JavascriptInterface
        public void sendMultipartData(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_SEND_MULTIPART_DATA, 0, 0, params));
        }

        @JavascriptInterface
        public void getFile(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_FILE, 0, 0, params));
        }

        @JavascriptInterface
        public void getImage(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_IMAGE, 0, 0, params));
        }

        /**
         * Answers in Java straight away instead of through the handler. It looks up the cached
         * path from url and fileName and sends it to the WebView only, even when a CocosActivity
         * is displayed, because it calls loadUrl directly. Absent url or fileName become empty
         * strings, but a missing callback throws and nothing is sent.
         */
        @JavascriptInterface
        public void getImagePathIfExist(String paramsStr) {
            Timber.d("getImagePathIfExist %s", paramsStr);
            try {
                JSONObject jsonObject = new JSONObject(paramsStr);
                String url = jsonObject.optString("url");
                String cacheName = jsonObject.optString("fileName");
                String callback = jsonObject.getString("callback");

                String path = CacheUtils.getFilePath(cacheName, url);
                // quote makes the path a JavaScript string literal with quotes and escaped
                // characters, unlike performCallback, which inserts its result as it is.
                String pathLiteral = JSONObject.quote(path);
                Log.d(TAG, "javascript:NativeBridge.resultForCallback(" + callback + ",[" + pathLiteral + "])");
                mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + callback + ",[" + pathLiteral + "])");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs directly on the background thread. clearCache, just below, goes through the handler
         * instead.
         */
        @JavascriptInterface
        public void replaceCachedFile(String params) {
            networkAPI.replaceCachedFile(params);
        }

        @JavascriptInterface
        public void clearCache(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_CLEAR_CACHE, 0, 0, params));
        }

        @JavascriptInterface
        public void deleteCachedItem(String params) {
            networkAPI.deleteCachedItem(params);
        }

        @JavascriptInterface
        public void isConnected(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(NETWORK_IS_CONNECTED, 0, 0, params));
        }

        /**
         * On Android, System.out output appears in logcat. The drawing id goes in arg1 and the
         * action description as obj.
         */
        @JavascriptInterface
        public void runAction(int drawingAPIId, String actionData) {
            System.out.println("runAction: " + actionData);
            mHandler.sendMessage(mHandler.obtainMessage(RUN_ACTION_ON_TARGET, drawingAPIId, 0, actionData));
        }

        @JavascriptInterface
        public void removeAllActions(int drawingAPIId) {
            mHandler.sendMessage(mHandler.obtainMessage(REMOVE_ALL_ACTION_FROM_MANAGER, drawingAPIId, 0));
        }

        @JavascriptInterface
        public void removeAction(int drawingAPIId, String actionData) {
            mHandler.sendMessage(mHandler.obtainMessage(REMOVE_ACTION_FROM_TARGET, drawingAPIId, 0, actionData));
        }

        @JavascriptInterface
        public void associateWithTarget(int drawingAPIId, String tag) {
            mHandler.sendMessage(mHandler.obtainMessage(ASSOCIATE_MANAGER_WITH_VIEW, drawingAPIId, 0, tag));
        }

        /**
         * No drawing id is passed, so arg1 is 0 and the handler must find everything it needs
         * inside data.
         */
        @JavascriptInterface
        public void setSpeedWithActionId(String data) {
            mHandler.sendMessage(mHandler.obtainMessage(SET_SPEED_BY_ACTION_ID, 0, 0, data));
        }

        /**
         * Returns the id before the handler has created anything. Later calls that use the id are
         * queued behind DRAWING_CREATE_API on the same handler, so they run after it.
         */
        @JavascriptInterface
        public int createDrawingAPI(String paramsStrJson) {
            int drawingAPIId = mDrawingAPICounter++;
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CREATE_API, drawingAPIId, 0, paramsStrJson));
            return drawingAPIId;
        }

        @JavascriptInterface
        public void drawView(int drawingAPIId, String paramsStrJson) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DRAW_VIEW, drawingAPIId, 0, paramsStrJson));
        }

        @JavascriptInterface
        public void drawViews(int drawingAPIId, String paramsStrJson) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DRAW_VIEWS, drawingAPIId, 0, paramsStrJson));
        }

        @JavascriptInterface
        public void removeView(int drawingAPIId, String paramsStrJson) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_REMOVE_VIEW, drawingAPIId, 0, paramsStrJson));
        }

        @JavascriptInterface
        public void removeViews(int drawingAPIId, String paramsStrJson) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_REMOVE_VIEWS, drawingAPIId, 0, paramsStrJson));
        }

        @JavascriptInterface
        public void onClickHandled() {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CLICK_HANDLED));
        }

        /**
         * Carries no drawing id, unlike the draw and remove calls, so arg1 is always 0.
         */
        @JavascriptInterface
        public void destroy() {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DESTROY, 0, 0));
        }

        /**
         * Wraps the callback id as {"callback": id} in a JSONObject. Because it is queued behind
         * any drawing messages already posted, it is handled after them.
         */
        @JavascriptInterface
        public void doWhenReady(int callbackId) {
            try {
                mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CALLBACK, new JSONObject().put("callback", callbackId)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The only call here that uses arg2. It carries viewType there, with the drawing id in
         * arg1.
         */
        @JavascriptInterface
        public void createLayout2(int drawingAPIId, int viewType, String paramsStrJson) {
            mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CREATE_LAYOUT2, drawingAPIId, viewType, paramsStrJson));
        }

        /**
         * The progress value travels in arg1 with a null obj.
         */
        @JavascriptInterface
        public void setProgress(int progress) {
            mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_LOADING_PROGRESS, progress, 0, null));
        }

        @JavascriptInterface
        public void endProgress() {
            mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_FINISH_LOADING, 0, 0, null));
        }

        /**
         * The error text is passed on as obj without being parsed.
         */
        @JavascriptInterface
        public void showProgressError(String errorData) {
            mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_ERROR, 0, 0, errorData));
        }

        /**
         * The preference calls run synchronously on the background thread. The getters hand their
         * value straight back to JavaScript, which receives an int, long or boolean as a number or
         * boolean.
         */
        @JavascriptInterface
        public void putCollection(String collectionUri) {
            mLocalPreferenceAPI.putCollection(collectionUri);
        }

        /**
         * The collection is converted with toString because an annotated method can only return
         * primitives or strings to the page.
         */
        @JavascriptInterface
        public String getCollection(String collectionName) {
            return mLocalPreferenceAPI.getCollection(collectionName).toString();
        }

        @JavascriptInterface
        public void putString(String dataString) {
            mLocalPreferenceAPI.putString(dataString);
        }

        @JavascriptInterface
        public void putInteger(String dataString) {
            mLocalPreferenceAPI.putInteger(dataString);
        }

        @JavascriptInterface
        public void putLong(String dataString) {
            mLocalPreferenceAPI.putLong(dataString);
        }

        @JavascriptInterface
        public void putBoolean(String dataString) {
            mLocalPreferenceAPI.putBoolean(dataString);
        }

        @JavascriptInterface
        public String getString(String key) {
            return mLocalPreferenceAPI.getString(key);
        }

        @JavascriptInterface
        public int getInteger(String key) {
            return mLocalPreferenceAPI.getInteger(key);
        }

        @JavascriptInterface
        public long getLong(String key) {
            return mLocalPreferenceAPI.getLong(key);
        }

        @JavascriptInterface
        public boolean getBoolean(String key) {
            return mLocalPreferenceAPI.getBoolean(key);
        }

        @JavascriptInterface
        public void clearLocalPreferences() {
            mLocalPreferenceAPI.clear();
        }

        @JavascriptInterface
        public String getAppConfigValue(String keys) {
            return mLocalPreferenceAPI.getAppConfigValue(keys);
        }

        /**
         * Posted with an empty string as obj. The other Qasar calls below go directly to mQasarAPI
         * on the background thread.
         */
        @JavascriptInterface
        public void releaseQasarSocket() {
            mHandler.sendMessage(mHandler.obtainMessage(RELEASE_QASAR_SOCKET, 0, 0, ""));
        }

        @JavascriptInterface
        public void init(String params) {
            mQasarAPI.init(params);
        }

        @JavascriptInterface
        public void setRecognizingTimeOut(String timeout) {
            mQasarAPI.setRecognizingTimeOut(timeout);
        }

        @JavascriptInterface
        public void setGrammar(String params) {
            mQasarAPI.setGrammar(params);
        }

        @JavascriptInterface
        public void setMasterVolume(String volume) {
            mQasarAPI.setMasterVolume(volume);
        }

        @JavascriptInterface
        public void setMicTestParams(String params) {
            mQasarAPI.setTestParams(params);
        }

        @JavascriptInterface
        public void startRecognizing(String params) {
            mQasarAPI.startRecognizing(params);
        }

        @JavascriptInterface
        public void stopRecognizing() {
            mQasarAPI.stopRecognizing();
        }

        @JavascriptInterface
        public void stopAndSendToASR(){
            mQasarAPI.stopAndSendToASR();
        }

        /**
         * The voice print calls mirror the Qasar ones and go straight to mVoicePrintAPI.
         * stopAndSendToVoicePrint calls its stopAndSendToASR.
         */
        @JavascriptInterface
        public void initVoicePrint(String params) {
            mVoicePrintAPI.init(params);
        }

        @JavascriptInterface
        public void startVoicePrintRecording(String params) {
            mVoicePrintAPI.startRecognizing(params);
        }

        @JavascriptInterface
        public void stopVoicePrintRecording() {
            mVoicePrintAPI.stopRecognizing();
        }

        @JavascriptInterface
        public void stopAndSendToVoicePrint(){
            mVoicePrintAPI.stopAndSendToASR();
        }

        @JavascriptInterface
        public void deleteVoicePrint(String params) {
            mVoicePrintAPI.deleteVoicePrint(params);
        }

        @JavascriptInterface
        public void releaseVoicePrint() {
            mVoicePrintAPI.release();
        }

        /**
         * One log read serves two ends. The text is returned to JavaScript, and
         * DEVICE_GET_LOG_FILE is posted with the params object extended by a log field. Params are
         * parsed first, so malformed JSON skips the read, posts nothing and returns an empty
         * string.
         */
        @JavascriptInterface
        public String getLogFile(String params) {
            String log = "";
            try {
                JSONObject paramsJSON = new JSONObject(params);
                log = mDeviceAPI.getLogFile();
                paramsJSON.put("log", log);
                mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_LOG_FILE, 0, 0, paramsJSON));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return log;
        }

        @JavascriptInterface
        public void sendLogEmail(String strParams) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SEND_LOG, 0, 0, strParams));
        }

        @JavascriptInterface
        public void sendDatabaseEmail(String strParams) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SEND_DATABASE, 0, 0, strParams));
        }

        @JavascriptInterface
        public void runApplication(String strParams) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_RUN_APPLICATION, 0, 0, strParams));
        }

        /**
         * Answers synchronously with Utils.checkIfAppInstalled for the given package name.
         */
        @JavascriptInterface
        public boolean canRunApplication(String packageName) {
            return Utils.checkIfAppInstalled(mContext, packageName);
        }

        @JavascriptInterface
        public void setDeviceKeysListener(String data) {
            mDeviceAPI.setDeviceKeysListener(data);
        }

        @JavascriptInterface
        public void setOnBackListener(String data) {
            mDeviceAPI.setOnBackListener(data);
        }

        @JavascriptInterface
        public void setOnPauseListener(String data) {
            mDeviceAPI.setOnPauseListener(data);
        }

        @JavascriptInterface
        public void setOnResumeListener(String data) {
            mDeviceAPI.setOnResumeListener(data);
        }

        @JavascriptInterface
        public void isLandscape(String data) {
            mDeviceAPI.isLandscape(data);
        }

        @JavascriptInterface
        public void displaySpinner(String data) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_SPINNER, 0, 0, data));
        }

        @JavascriptInterface
        public void hideSpinner() {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_HIDE_SPINNER, 0, 0, null));
        }

        @JavascriptInterface
        public void displayMessageBox(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_MESSAGE_BOX, 0, 0, params));
        }

        @JavascriptInterface
        public void displayConfirmationBox(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_CONFIRMATION_BOX, 0, 0, params));
        }

        /**
         * Walks audioPlayerMap directly on the background thread instead of posting. It sets the
         * same static flag as pauseAllVideo.
         */
        @JavascriptInterface
        public void pauseAllAudio() {
            is_global_paused = true;
            for (Integer player_id : audioPlayerMap.keySet()) {
                audioPlayerMap.get(player_id).onSystemPause();
            }
        }

        /**
         * Clears the shared flag even when pauseAllVideo set it, so isGlobalPaused returns false
         * while videos may still be paused.
         */
        @JavascriptInterface
        public void resumeAllAudio() {
            is_global_paused = false;
            for (Integer player_id : audioPlayerMap.keySet()) {
                audioPlayerMap.get(player_id).onSystemResume();
            }
        }

        /**
         * Unlike pause and resume, this leaves the shared pause flag unchanged.
         */
        @JavascriptInterface
        public void stopAllAudio() {

            for (Integer player_id : audioPlayerMap.keySet()) {
                audioPlayerMap.get(player_id).stop();
            }
        }

        @JavascriptInterface
        public void openCachedFile(String data) {
            mDeviceAPI.openCachedFile(data);
        }

        @JavascriptInterface
        public void startBrowser(String data) {
            mDeviceAPI.startBrowser(data);
        }

        @JavascriptInterface
        public void openChildBrowser(String data) {
            mDeviceAPI.openChildBrowser(data);
        }

        @JavascriptInterface
        public void closeChildBrowser() {
            mDeviceAPI.closeChildBroser();
        }

        @JavascriptInterface
        public void getDeviceInfo(String params) {
            mDeviceAPI.getDeviceInfo(params);
        }

        @JavascriptInterface
        public void getDeviceId(String callback) {
            mDeviceAPI.getDeviceId(callback);
        }

        @JavascriptInterface
        public void installApplicationUpdate(String params) {
            mDeviceAPI.installApplicationUpdate(params);
        }

        @JavascriptInterface
        public void getScreenshot(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_SCREENSHOT, 0, 0, params));
        }

        @JavascriptInterface
        public void getGUID(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_GUID, 0, 0, params));
        }

        @JavascriptInterface
        public void clearCookie(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_CLEAR_COOKIE, 0, 0, params));
        }

        @JavascriptInterface
        public void launchUri(String params) {
            mDeviceAPI.launchUri(params);
        }

        @JavascriptInterface
        public void changeApplicationSpid(String params) {
            mDeviceAPI.changeApplicationSpid(params);
        }

        @JavascriptInterface
        public void getSystemLanguage(String callback) {
            mLocalizationAPI.getSystemLanguage(callback);
        }

        /**
         * Returns the language string synchronously, while getSystemLanguage above takes a
         * callback name and answers through mLocalizationAPI.
         */
        @JavascriptInterface
        public String getUserLanguage() {
            return mLocalizationAPI.getUserLanguage();
        }

        @JavascriptInterface
        public void isLanguageNotificationSupported(String strParams) {
            mLocalizationAPI.isLanguageNotificationSupported(strParams);
        }

        @JavascriptInterface
        public void setOnLanguageChangeCallback(String callback) {
            mLocalizationAPI.setOnLanguageChangeCallback(callback);
        }

        @JavascriptInterface
        public void exitApplication(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_EXIT_APP, 0, 0, params));
        }

        @JavascriptInterface
        public void forceScreenRefresh() {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_FORCE_SCREEN_REFRESH, 0, 0, null));
        }

        @JavascriptInterface
        public void showSoftKeyboard() {
            mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SHOW_SOFT_KEYBOARD, 0, 0, null));
        }

        /**
         * Posts LESSON_RUN_URL with the params string.
         */
        @JavascriptInterface
        public void runURL(String params){
            mHandler.sendMessage(mHandler.obtainMessage(LESSON_RUN_URL, 0, 0, params));
        }

        /**
         * The payment calls go straight to mPaymentsAPI on the background thread.
         */
        @JavascriptInterface
        public void purchase(String params) {
            mPaymentsAPI.purchase(params);
        }

        @JavascriptInterface
        public void consume(String params) {
            mPaymentsAPI.consume(params);
        }

        @JavascriptInterface
        public void getProductInfo(String params) {
            mPaymentsAPI.getProductInfo(params);
        }

        /**
         * The SNS calls post their codes with the raw params string and leave the answer to the
         * handler.
         */
        @JavascriptInterface
        public void share(String params){
            mHandler.sendMessage(mHandler.obtainMessage(SNS_SHARE, 0, 0, params));
        }

        @JavascriptInterface
        public void canShare(String params){
            mHandler.sendMessage(mHandler.obtainMessage(SNS_CAN_SHARE, 0, 0, params));
        }

        @JavascriptInterface
        public void canLogin(String params){
            mHandler.sendMessage(mHandler.obtainMessage(SNS_CAN_LOGIN, 0, 0, params));
        }

        @JavascriptInterface
        public void authorize(String params){
            mHandler.sendMessage(mHandler.obtainMessage(SNS_AUTH, 0, 0, params));
        }

        /**
         * The database requests are posted, so queries run on the handler's thread in the order
         * they were called.
         */
        @JavascriptInterface
        public void updateOrInsert(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DATABASE_UPDATE_OR_INSERT, 0, 0, params));
        }

        @JavascriptInterface
        public void selectSQL(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(DATABASE_SELECT_SQL, 0, 0, params));
        }

        /**
         * The image picker requests are all posted with params as obj and zero args.
         */
        @JavascriptInterface
        public void isSourceTypeAvailable(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE, 0, 0, params));
        }

        @JavascriptInterface
        public void pickImage(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_PICK_IMAGE, 0 ,0 , params));
        }

        @JavascriptInterface
        public void takePicture(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_TAKE_PICTURE, 0 ,0 , params));
        }

        @JavascriptInterface
        public void clipImage(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_CLIP_IMAGE, 0 ,0 , params));
        }

        @JavascriptInterface
        public void getBase64Data(String params){
            mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_GET_BASE64_DATA, 0 ,0 , params));
        }

        /*NOTIFICATIONS*/
        @JavascriptInterface
        public void setOnNotificationIdReceiveListener(String params){
            mNotificationAPI.setOnNotificationIdReceiveListener(params);
        }

        /**
         * Returns whatever int mNotificationAPI gives back, passed straight to JavaScript.
         */
        @JavascriptInterface
        public int setOnNotificationArriveListener(String params){
            return mNotificationAPI.setOnNotificationArriveListener(params);
        }

        @JavascriptInterface
        public int setOnNotificationOpenListener(String params){
            return mNotificationAPI.setOnNotificationOpenListener(params);
        }

        @JavascriptInterface
        public void removeNotificationArriveListener(String params){
            mNotificationAPI.removeNotificationArriveListener(params);
        }

        @JavascriptInterface
        public void removeNotificationOpenListener(String params){
            mNotificationAPI.removeNotificationOpenLister(params);
        }

        /**
         * The alarm calls go directly to mAlarmAPI on the background thread.
         */
        @JavascriptInterface
        public void createAlarm(String params){
            mAlarmAPI.createAlarm(params);
        }

        @JavascriptInterface
        public void removeAlarm(String params){
            mAlarmAPI.removeAlarm(params);
        }

        @JavascriptInterface
        public void removeAllAlarms(String params){
            mAlarmAPI.removeAllAlarms(params);
        }

        @JavascriptInterface
        public void getAllAlarms(String params){
            mAlarmAPI.getAllAlarms(params);
        }

        /**
         * Every VOIP call, voipTerminate included, is posted with the raw params string, so VOIP
         * work runs on the handler's thread in call order.
         */
        @JavascriptInterface
        public void voipInitialize(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_INITIALIZE, 0, 0, params));
        }

        @JavascriptInterface
        public void voipAuthorize(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_AUTHORIZE, 0, 0, params));
        }

        @JavascriptInterface
        public void voipIsAuthorized(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_IS_AUTHORIZED, 0, 0, params));
        }

        @JavascriptInterface
        public void voipDeauthorize(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_DEAUTHORIZE, 0, 0, params));
        }

        @JavascriptInterface
        public void voipGetNextAvailableTimes(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_GET_NEXT_AVAILABLE_TIMES, 0, 0, params));
        }

        @JavascriptInterface
        public void voipCreateSessionRequest(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_CREATE_SESSION_REQUEST, 0, 0, params));
        }

        @JavascriptInterface
        public void voipCancelSessionRequest(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_CANCEL_SESSION_REQUEST, 0, 0, params));
        }

        @JavascriptInterface
        public void voipGetSessionRequest(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_GET_SESSION_REQUEST, 0, 0, params));
        }

        @JavascriptInterface
        public void voipStartSession(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_START_SESSION, 0, 0, params));
        }

        @JavascriptInterface
        public void voipIsStartingSession(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_IS_STARTING_SESSION, 0, 0, params));
        }

        @JavascriptInterface
        public void voipSendSessionFeedback(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_SEND_SESSION_FEEDBACK, 0, 0, params));
        }

        @JavascriptInterface
        public void voipStartAudioVideoTest(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_START_AV_TEST, 0, 0, params));
        }

        @JavascriptInterface
        public void voipTerminate(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(VOIP_TERMINATE, 0, 0, params));
        }

        /**
         * Starting is posted to the handler, while cocosCloseActivity below calls mCocosAPI
         * directly.
         */
        @JavascriptInterface
        public void cocosStartActivity(String params) {
            mHandler.sendMessage(mHandler.obtainMessage(COCOS_START_ACTIVITY, 0, 0, params));
        }

        @JavascriptInterface
        public void cocosCloseActivity(String params) {
            mCocosAPI.closeActivity(params);
        }

        /**
         * Finds the most recent CocosActivity through the lifecycle monitor instead of using
         * mContext, and calls cocosBackClicked on it from the background thread.
         */
        @JavascriptInterface
        public void cocosBackPressed(String params) {
            final CocosActivity lastInstance = LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(CocosActivity.class);
            lastInstance.cocosBackClicked();
        }

        @JavascriptInterface
        public void beekeeperLogout(String params) {}

        @JavascriptInterface
        public void beekeeperPrepare() {}

        @JavascriptInterface
        public void beekeeperSSOLogin(String params) {}

        @JavascriptInterface
        public void beekeeperShowUI(String params) {}

        @JavascriptInterface
        public void beekeeperIsReady(String params) {}
    }

    /**
     * Static, so code without a bridge reference can read the last pause or resume state.
     */
    public static boolean isGlobalPaused(){
        return is_global_paused;
    }
}
