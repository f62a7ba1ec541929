package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allatra.platformapi.voiceprint.VoicePrintAction;
import com.allatra.platformapi.voiceprint.VoicePrintNetworker;
import com.allatra.platformapi.voiceprint.VoicePrintRecorder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The javaBridge voice-print calls: records from the microphone with VoicePrintRecorder and sends
 * the take (or a delete) with VoicePrintNetworker to the voice-print server, answering JavaScript
 * through NativeBridge.resultForCallback as QasarAPI does.
 * <ul>
 * <li>init {"voicePrintHost": "host:port", "userId", "volume", "resultCallback"}: [0], or
 * [1, error] for a host that can't be read, or [2, "NO_CONNECTION_ERROR"] when offline.</li>
 * <li>startRecognizing {"action": "register" | "validate" | "identify", "userId" (optional),
 * "progressCallback", "volumeCallback", "finishCallback"}: volume [0..100], progress
 * ["VOICEPRINT_RECOGNIZING"] while sending, finish [the server's reply].</li>
 * <li>stopRecognizing cancels, stopAndSendToASR sends what was recorded.</li>
 * <li>deleteVoicePrint {"userId", "finishCallback"}: finish [the server's reply].</li>
 * </ul>
 * Failures on this side reach the finish callback as [{"result": false, "error": reason}].
 */
public class VoicePrintAPI {
    public static final String TAG = VoicePrintAPI.class.getSimpleName();

    private static final int INIT_SUCCESS_MSG = 1000;

    private final Context mContext;
    private final JavaBridge mBridge;

    private VoicePrintNetworker mNetworker;
    private VoicePrintRecorder mRecorder;
    private String mUserId = "";
    private String mAction;
    private int mVolume = 100;
    private volatile boolean mInitPending;

    private int initCallback;
    private int progressCallback;
    private int volumeCallback;
    private int finishCallback;

    public VoicePrintAPI(Context context, JavaBridge bridge, Handler handler) {
        mContext = context;
        mBridge = bridge;
    }

    public void init(String infoInJson) {
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);
            initCallback = jsonInfo.optInt("resultCallback");
            mUserId = jsonInfo.optString("userId");
            if (jsonInfo.has("volume")) {
                mVolume = jsonInfo.optInt("volume");
            }
            URL hostUrl = new URI("http://" + jsonInfo.optString("voicePrintHost")).toURL();

            mInitPending = true;
            // Posts NO_CONNECTION_ERROR at once when offline; that then answers init instead.
            mNetworker = new VoicePrintNetworker(mContext, mHandler, hostUrl.getHost(), hostUrl.getPort());
            mHandler.sendEmptyMessage(INIT_SUCCESS_MSG);
        } catch (JSONException | URISyntaxException | MalformedURLException e) {
            Timber.e(e, "init");
            final String error = e.toString();
            mHandler.post(() -> callback(initCallback, String.format(Locale.US, "[%d,%s]", 1, JSONObject.quote(error))));
        }
    }

    public void startRecognizing(String infoInJson) {
        if (mRecorder != null && mRecorder.isRecording()) {
            Timber.d("startRecognizing: already recording");
            return;
        }
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);
            mAction = VoicePrintAction.valueOf(jsonInfo.optString("action")).name();
            mUserId = jsonInfo.optString("userId", mUserId);
            progressCallback = jsonInfo.optInt("progressCallback");
            volumeCallback = jsonInfo.optInt("volumeCallback");
            finishCallback = jsonInfo.optInt("finishCallback");
        } catch (JSONException | IllegalArgumentException e) {
            Timber.e(e, "startRecognizing");
            return;
        }
        mRecorder = new VoicePrintRecorder(mHandler);
        mRecorder.setMicVolume(mVolume);
        mRecorder.setRecording(true);
        new Thread(mRecorder).start();
    }

    public void stopRecognizing() {
        if (mRecorder != null) {
            mRecorder.stopRecording(true);
        }
    }

    public void stopAndSendToASR() {
        if (mRecorder != null) {
            mRecorder.stopRecording(false);
        }
    }

    public void deleteVoicePrint(String infoInJson) {
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);
            finishCallback = jsonInfo.optInt("finishCallback");
            send(VoicePrintAction.delete.name(), jsonInfo.optString("userId", mUserId), null);
        } catch (JSONException e) {
            Timber.e(e, "deleteVoicePrint");
        }
    }

    public void release() {
        stopRecognizing();
        mRecorder = null;
        mNetworker = null;
    }

    private void send(String action, String userId, byte[] audio) {
        VoicePrintNetworker networker = mNetworker;
        if (networker == null) {
            mHandler.post(() -> failed("CONNECTION_ERROR"));
            return;
        }
        networker.setAction(action);
        networker.setUserId(userId);
        networker.setData(audio);
        new Thread(networker).start();
    }

    private void failed(String reason) {
        callback(finishCallback, "[{\"result\":false,\"error\":" + JSONObject.quote(reason) + "}]");
    }

    private void callback(int callbackId, String args) {
        mBridge.performJsCallback("window.NativeBridge.resultForCallback(" + callbackId + "," + args + ")");
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case INIT_SUCCESS_MSG:
                if (mInitPending) {
                    mInitPending = false;
                    callback(initCallback, "[0]");
                }
                break;
            case VoicePrintRecorder.VOLUME_NOTIFY_MSG:
                callback(volumeCallback, "[" + msg.arg1 / 100 + "]");
                break;
            case VoicePrintRecorder.RECORDER_ERROR_MSG:
                failed((String) msg.obj);
                break;
            case VoicePrintRecorder.RECORDER_RESULT_MSG:
                if (mRecorder != null) {
                    send(mAction, mUserId, mRecorder.getRecordedAudio());
                }
                break;
            case VoicePrintNetworker.VOICEPRINT_ERROR_MSG:
                if (mInitPending) {
                    mInitPending = false;
                    callback(initCallback, String.format(Locale.US, "[%d,%s]", 2, JSONObject.quote((String) msg.obj)));
                } else {
                    failed((String) msg.obj);
                }
                break;
            case VoicePrintNetworker.VOICEPRINT_RECOGNIZING_MSG:
                callback(progressCallback, "[\"VOICEPRINT_RECOGNIZING\"]");
                break;
            case VoicePrintNetworker.VOICEPRINT_RESULT_MSG:
                callback(finishCallback, QasarAPI.toJsonArgs((String) msg.obj));
                break;
            default:
                break;
            }
        }
    };
}
