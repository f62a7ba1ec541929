/*
 * Connects JavaScript calls to a speech recorder and reports its progress back as JavaScript
 * callbacks. init parses settings and builds the single static Recorder, handing it this class's
 * Handler. startRecognizing stores callback ids and runs the Recorder on a new thread, and the
 * stop methods ask it to stop. Messages reaching the Handler, from the Recorder or from init's
 * error paths, become window.NativeBridge.resultForCallback calls through the JavaBridge, using
 * the ids saved earlier. The recorder, isRecording, RecStop and mSessionId are static and so
 * shared by all instances; calls that reach the recorder do nothing until init has created it.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.allatra.qasar.Recorder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QasarAPI {
    public static final String TAG = QasarAPI.class.getSimpleName();
    /**
     * Set to SystemClock.elapsedRealtime() each time a recording starts, and keeps this fixed
     * value until then.
     */
    public static long mSessionId = 12345678;

    private Thread mRecorderTh;
    /**
     * Last timeout passed to SetMicTimeOut, kept here even while no recorder exists.
     */
    private int mMicTimeOut = 1200;

    private URL recordUrl = null;
    private URL playUrl = null;
    /**
     * Shared by all instances; each successful init replaces it.
     */
    private static Recorder sRecorderInstance;

    private Context mContext;
    private JavaBridge mBridge;

    private int mVolume = 100;
    /**
     * Callback ids supplied by JavaScript: initCallback comes from init and the other four from
     * startRecognizing. Each is the key given to resultForCallback, and it is 0 when the JSON
     * lacks it, since optInt defaults to 0.
     */
    private int initCallback;
    private int progressCallback;
    private int volumeCallback;
    private int finishCallback;
    private int infoCallback;

    private static final boolean TEST_NO_SERVER_RESPONSE = false;
    private static final boolean TEST_CONNECTION_ERROR = false;
    private static final boolean TEST_SERVER_ERROR = false;

    public QasarAPI(Context context, JavaBridge bridge, Handler handler) {
        this.mBridge = bridge;
        this.mContext = context;
    }

    public void closeSocket() {
        if (sRecorderInstance != null)
            sRecorderInstance.release();
    }

    public void init(String infoInJson) {
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);

            String qasarId = jsonInfo.optString("qasarId");
            String qasarHost = jsonInfo.optString("qasarHost");
            String qasarURL = jsonInfo.optString("qasarURL");
            String language = jsonInfo.optString("language");

            // has is checked first, so a missing key keeps the current volume (100 by default) and
            // not optInt's 0. setMasterVolume has no such check.
            if (jsonInfo.has("volume")) {
                mVolume = jsonInfo.optInt("volume");
            }
            initCallback = jsonInfo.optInt("resultCallback");

            boolean disableRecognition = jsonInfo.optBoolean("disableRecognition");

            try {
                Log.v("VoiceApp", "Init");
                if (!disableRecognition) {
                    this.recordUrl = new URI("http://" + qasarHost).toURL();
                    Log.v(TAG, "RecordUrl: " + this.recordUrl);
                }

                // The Recorder gets this class's mHandler, so its messages land in handleMessage
                // below.
                sRecorderInstance = new Recorder(mContext, mHandler, qasarId, this.recordUrl, language, disableRecognition);
                sRecorderInstance.setMicVolume(mVolume);
            } catch (URISyntaxException e) {
                e.printStackTrace();
                // URL and JSON failures are all sent as the same message, so JavaScript sees each
                // one as a connection failure on initCallback.
                mHandler.sendMessage(mHandler.obtainMessage(Recorder.QASAR_CONNECTION_ERROR_MSG, e.toString()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.sendMessage(mHandler.obtainMessage(Recorder.QASAR_CONNECTION_ERROR_MSG, e.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendMessage(mHandler.obtainMessage(Recorder.QASAR_CONNECTION_ERROR_MSG, e.toString()));
        }
    }

    public void setRecognizingTimeOut(String infoInJson) {
        Log.v(TAG, "setRecognizingTimeOut");
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);
            int timeout = jsonInfo.optInt("timeout");
            SetMicTimeOut(timeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setGrammar(String infoInJson) {
        Log.v(TAG, "setGrammar");
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);

            String grammar = jsonInfo.optString("grammar");
            // A missing key yields 0, and that 0 is still applied as the mic timeout.
            int trailtimeout = jsonInfo.optInt("trailtimeout");

            if (sRecorderInstance != null) {
                sRecorderInstance.setRecGrammar(grammar);
            }
            // Runs even without a recorder, so the value is at least kept in mMicTimeOut.
            SetMicTimeOut(trailtimeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setMasterVolume(String infoInJson) {
        Log.v(TAG, "setMasterVolume");
        try {
            JSONObject jsonObject = new JSONObject(infoInJson);
            this.mVolume = jsonObject.optInt("volume");
            if (sRecorderInstance != null) {
                sRecorderInstance.setMicVolume(this.mVolume);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTestParams(String infoInJson) {
        Log.v(TAG, "setTestParams");
        try {
            JSONObject json = new JSONObject(infoInJson);
            int bufferSize = json.optInt("bufferSize");
            boolean manualStop = json.optBoolean("manualStop");
            String fileURL = json.optString("fileURL");
            String language = json.optString("language");

            // Without a recorder these test values are parsed and then dropped; they are not
            // stored for a later init.
            if (sRecorderInstance != null) {
                sRecorderInstance.setBufferSize(bufferSize);
                sRecorderInstance.setManualStop(manualStop);
                sRecorderInstance.setFileURL(fileURL);
                sRecorderInstance.setTargetLanguage(language);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void startRecognizing(String infoInJson) {
        Log.v(TAG, "startRecognizing");
        try {
            JSONObject jsonInfo = new JSONObject(infoInJson);
            // The ids are saved before startVoice, so they are overwritten even when a recording
            // is already running and no new one starts.
            progressCallback = jsonInfo.optInt("progressCallback");
            volumeCallback = jsonInfo.optInt("volumeCallback");
            finishCallback = jsonInfo.optInt("finishCallback");
            infoCallback = jsonInfo.optInt("infoCallback");

            startVoice();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void stopRecognizing() {
        Log.v(TAG, "stopRecognizing");
        RecStop(false);
    }

    public void stopAndSendToASR() {
        Log.v(TAG, "stopAndSendToASR");
        RecStop(true);
    }

    private void recognize_volume_callback() {
        int volume = 0;

        if (sRecorderInstance != null && sRecorderInstance.isRecording()) {
            volume = sRecorderInstance.volume;
        }

        Log.d(TAG, "recognize_volume_callback "+volume);

        // volume / 100 is integer division, so a recorder volume of 250 is reported as 2 and
        // anything under 100 as 0. When nothing is recording, the value sent is 0.
        mBridge.performJsCallback("window.NativeBridge." + "resultForCallback(" + volumeCallback + ",[" + volume / 100 + "])");
    }

    /**
     * Only drops the reference to the recorder thread; it neither interrupts that thread nor
     * touches the Recorder.
     */
    private void StopRecorder() {
        if (sRecorderInstance != null) {
            mRecorderTh = null;
        }
    }

    private void startVoice() {
        if (isRecording()) {
            Log.d(TAG, "startVoice: already in recording state ");
            return;
        }

        mSessionId = SystemClock.elapsedRealtime();
        startScan();
    }

    public static boolean isRecording() {
        if (sRecorderInstance != null)
            return sRecorderInstance.isRecording();
        return false;
    }

    private void startScan() {
        if (sRecorderInstance != null) {
            // The flag is set before the thread starts, so isRecording is already true when this
            // method returns, and a second startVoice returns early.
            sRecorderInstance.setRecording(true);
            mRecorderTh = new Thread(sRecorderInstance);
            mRecorderTh.start();
            Log.v(TAG, "start recorder thread");
        }
    }

    public void SetMicTimeOut(int timeout) {
        Log.v(TAG, "setMicTimeOut: " + timeout);
        mMicTimeOut = timeout;
        if (sRecorderInstance != null) {
            sRecorderInstance.setMicTimeOut(mMicTimeOut);
        }
    }

    public static void RecStop(boolean sendToASR) {
        if (sRecorderInstance != null) {
            sRecorderInstance.RecStop(sendToASR);
        }
    }

    /**
     * Wraps a value as a one-element JSON array for a callback's argument list. null gives [null],
     * a JSON object text gives that object inside brackets, and text that fails to parse, such as
     * "{", is added as a quoted string.
     */
    static String toJsonArgs(String value) {
        Object parsed;
        if (value == null) {
            parsed = JSONObject.NULL;
        } else {
            try {
                parsed = new JSONTokener(value).nextValue();
            } catch (JSONException e) {
                parsed = value;
            }
        }
        return new JSONArray().put(parsed).toString();
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates this object, and every message is handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // volume updates are frequent, so they are not logged
            if (msg.what != Recorder.VOLUME_NOTIFY_MSG)
                Log.v(TAG, "handleMessage " + msg.what);

            switch (msg.what) {
            case Recorder.INIT_SUCCESS_MSG: // init succeeded
                mBridge.performJsCallback("window.NativeBridge." + "resultForCallback(" + initCallback + ",[0])");
                break;
            case Recorder.QASAR_CONNECTION_ERROR_MSG: // init failed
            case Recorder.NO_CONNECTION_ERROR_MSG: // recognizer error
                // Both messages go to initCallback. NO_CONNECTION_ERROR_MSG maps to
                // QASAR_ERROR_NO_CONNECTION, and the init failure maps to
                // QASAR_ERROR_CONNECT_FAILED.
                int errorCode = msg.what == Recorder.NO_CONNECTION_ERROR_MSG ? Recorder.QASAR_ERROR_NO_CONNECTION : Recorder.QASAR_ERROR_CONNECT_FAILED;
                String errorMsg = (String) msg.obj;

                mBridge.performJsCallback(String.format(Locale.US, "window.NativeBridge.resultForCallback(%s,[%d,%s ])", initCallback, errorCode, JSONObject.quote(errorMsg)));
                break;
            case Recorder.VOLUME_NOTIFY_MSG: // volume update
                recognize_volume_callback();
                break;

            case Recorder.RECORDER_ERROR_MSG: { // recognition failed
                // Builds one row of eight strings, with "#failed#" first and the error text
                // second. It is wrapped again below, so the callback receives [[[...]]].
                String dataInJson = "[[\"#failed#\"," + JSONObject.quote((String) msg.obj) + ",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]]";

                mBridge.performJsCallback("window.NativeBridge." + "resultForCallback(" + finishCallback + ",[" + dataInJson + "])");

                // call finish callback then stop recorder
                StopRecorder();
            }
                break;

            case Recorder.QASAR_RECOGNIZING_MSG: { // sending audio
                Log.v(TAG, "Sending audio");
                mBridge.performJsCallback("window.NativeBridge." + "resultForCallback(" + progressCallback + ",[\"QASAR_RECOGNIZING\"])");
            }
                break;
            case Recorder.QASAR_RESULT_MSG: { // recognition result
                String result = (String) msg.obj;

                // Unlike the error case, the result text goes through toJsonArgs, so a JSON result
                // is passed as a value and any other text as a quoted string.
                mBridge.performJsCallback("window.NativeBridge." + "resultForCallback(" + finishCallback + "," + toJsonArgs(result) + ")");

                // call finish callback then stop recorder
                StopRecorder();
            }
                break;
            case Recorder.INFO_NOTIFY_MSG: { // recording info
                int speechHeadIndex = msg.arg1;
                int speechTailIndex = msg.arg2;
                // For example, arg1 300 and arg2 1100 give 800, which is all the info callback
                // receives.
                int recordCount = speechTailIndex - speechHeadIndex;

                mBridge.performJsCallback(String.format(Locale.US, "window.NativeBridge.resultForCallback(%d,[%d])", infoCallback, recordCount));
            }
                break;
            default:
                break;
            }
        }
    };
}
