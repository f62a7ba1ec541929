/*
 * Stand-in for the video-meeting SDK's entry point (us.zoom.sdk.ZoomSDK), which can't be had.
 * Only the members the live-session SDK calls. There is no video or audio: initializing checks
 * the key and secret, and joining a meeting opens the app's own meeting screen (MeetingService).
 */
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class ZoomSDK {

    static final int ERROR_SUCCESS = 0;
    /** Initialize was given an empty key or secret. */
    static final int ERROR_ILLEGAL_APP_KEY_OR_SECRET = 2;

    private static ZoomSDK instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MeetingService meetingService;

    private ZoomSDK() {
    }

    public static synchronized ZoomSDK getInstance() {
        if (instance == null) {
            instance = new ZoomSDK();
        }
        return instance;
    }

    /** The stand-in needs no camera or codec, so it runs on every device. */
    public boolean isDeviceSupported(Context context) {
        return true;
    }

    /**
     * Reports on the main thread, as the real SDK does: success once a non-empty key and secret
     * are given, after which getMeetingService answers.
     */
    public void initialize(final Context context, final String appKey, final String appSecret,
                           final ZoomSDKInitializeListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
                    listener.onZoomSDKInitializeResult(ERROR_ILLEGAL_APP_KEY_OR_SECRET, 0);
                    return;
                }
                if (meetingService == null) {
                    meetingService = new MeetingService();
                }
                listener.onZoomSDKInitializeResult(ERROR_SUCCESS, 0);
            }
        });
    }

    public boolean isInitialized() {
        return meetingService != null;
    }

    /**
     * The language of the SDK's own texts. The stand-in's meeting screen shows only the app's
     * layout, whose texts follow the app's locale, so there is nothing to change.
     */
    public void setSdkLocale(Context context, Locale locale) {
    }

    /** Null until initialized. */
    public MeetingService getMeetingService() {
        return meetingService;
    }

    /** Meetings are joined without an account, so there is never a login to end. */
    public boolean logoutZoom() {
        return false;
    }
}
