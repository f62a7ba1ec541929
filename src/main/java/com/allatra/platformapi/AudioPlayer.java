/*
 * Plays one audio source for a JavaBridge page and reports each outcome as an integer code through
 * mBridge.performCallback, with 0 for success. load resolves the requested url against the page
 * url. It then sets up either an asset packed in the APK, or a download whose file goes to
 * MediaPlayer or, when the remote url ends in ".bv", to a BVPlayer that decodes it. play, pause,
 * stop and release route to whichever player the useBV32 flag selects, and mState decides whether
 * play may start. A CheckPositionTask polls the active player on mHandler and posts position
 * messages to bridgeHandler.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.allatra.helper.Utils;
import com.allatra.service.NetworkTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Audio control to be used with the JavaBridge
 */
public class AudioPlayer implements com.allatra.commons.audio.AudioPlayer {

    /**
     * Audio has been loaded but not ready yet
     */
    public final static int STATE_PRE_READY = 1000;
    /**
     * Audio ready to play but not playing
     */
    public final static int STATE_READY = STATE_PRE_READY + 1;
    /**
     * Audio is currently paused
     */
    public final static int STATE_PAUSED = STATE_PRE_READY + 2;
    /**
     * Sent as message.what by BVPlayer when its end marker is reached; mHandler turns it into the
     * finish callback.
     */
    public final static int BV32_AUDIO_FINISH_MSG = 1;
    public final static int STATE_KILL = STATE_PRE_READY + 3;
    static {
        // The native library is loaded once, when the class is first initialised. If it is
        // missing, the Java JNI class does the work.
        try {
            System.loadLibrary("tmfe30");
            Log.d("Allatra BV32", "tmfe30 library loaded");
        } catch (UnsatisfiedLinkError e) {
            Log.w("Allatra BV32", "tmfe30 not loaded: " + e.getMessage());
        }
    }


    private final Context mContext;


    private final JavaBridge mBridge;
    private MediaPlayer mPlayer;
    /**
     * Current state of audio
     */
    private int mState;
    /**
     * Callback to send upon audio playing finishing
     */
    private int finishCallback;
    /**
     * Callback to send upon audio loading finishing
     */
    private int loadFinishCallback;
    /**
     * The update progress callback
     */
    private int progressCallback = 0;
    /**
     * Interval to report back
     */
    private int intervalReportTime = 100; // ms
    /**
     * Progress report task
     */
    private CheckPositionTask progressTask = null;
    /**
     * Stores the URL being played
     */
    private String url;
    /**
     * Network task loading the remote audio
     */
    private NetworkTask currentAudioTask;
    /**
     * Indicates if the audio has been loaded
     */
    private boolean mIsLoaded;
    /**
     * Whether the BV32 player is used instead of the MediaPlayer
     */
    private boolean useBV32 = false;
    private Handler mHandler; // used for reporting ending to bridge handler
    private BVPlayer bvPlayer = null;
    /**
     * Handler receiving the progress messages
      */
    private Handler bridgeHandler;
    private Action2<Integer, Integer> progressListener;

    /**
     * The url argument is the page url, used as the base for relative audio paths; the audio
     * location itself comes from the "url" key in options.
     */
    public AudioPlayer(Context context, JavaBridge javaObject, JSONObject options, String url, Handler bridgeHandler) {
        this.mContext = context;
        this.mBridge = javaObject;
        this.mPlayer = new MediaPlayer();
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // that thread needs a Looper. BVPlayer end messages and the progress polling both run
        // there.
        this.mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.i("Audio", "message received");
                if (message.what == BV32_AUDIO_FINISH_MSG) {
                    reportResult(finishCallback, 0);
                }
            }
        };
        this.bridgeHandler = bridgeHandler;
        Log.i("Audio", "Audio player created with url: " + url);
        load(options, url);
    }

    /**
     * Each call stops the old progress timer, resets MediaPlayer, releases any BVPlayer and asks
     * the old download to cancel, so one instance can be reused for a new source. Inside this
     * method url is the page url parameter and this.url is the option value.
     */
    public void load(JSONObject options, String url) {
        // Stop prior timer
        try {
            if (progressTask != null) {
                progressTask.stop();
                progressTask = null;
            }
            // Without a url option the method returns here, leaving the old source set and no
            // progress task running.
            if (!options.has("url")) {
                return;
            }
            this.url = options.getString("url");
            if (options.has("progressInterval")) {
                this.intervalReportTime = options.getInt("progressInterval");
            }
            // A missing key throws JSONException, which is only printed. Fields read before it
            // keep their new values, the rest keep the previous ones, and loading goes on.
            loadFinishCallback = options.getInt("loadFinishCallback");
            finishCallback = options.getInt("finishCallback");
            if (options.has("progressCallback")) {
                progressCallback = options.getInt("progressCallback");
            } else {
                Log.i("AUDIO", "No progress callback was given");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The task's constructor schedules its first poll at once. progressCallback is not cleared
        // between loads, so a load without that key keeps the earlier callback.
        progressTask = new CheckPositionTask(mHandler, progressCallback, intervalReportTime, JavaBridge.PROGRESS_AUDIO_CALLBACK);
        boolean hasError = false;
        mState = STATE_PRE_READY;
        mIsLoaded = false;
        // reset returns MediaPlayer to the idle state, the state in which setDataSource may be
        // called again.
        mPlayer.reset();
        if (bvPlayer != null) {
            if (bvPlayer.isPlaying()) {
                bvPlayer.stop();
            }
            bvPlayer.release();
            bvPlayer = null;
        }
        useBV32 = false;
        if (currentAudioTask != null) {
            currentAudioTask.cancel(true);
        }
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                reportResult(loadFinishCallback, 0);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                reportResult(finishCallback, 0);
            }
        });
        // Absolute http or https option urls are downloaded directly; any other value is treated
        // as relative to the page url.
        if (!this.url.startsWith("http:") && !this.url.startsWith("https:")) {
            // No network aspect
            if (url.startsWith("http:") || url.startsWith("https:")) { // handles
                // file on
                // server
                // By
                // URL
                URL newURL;
                try {
                    newURL = new URL(new URL(url), this.url);
                    loadRemote(newURL.toString());
                } catch (MalformedURLException e) {
                    hasError = true;
                    e.printStackTrace();
                }
            } else { // local file
                String absPath = createRelativePath(url, this.url);
                if (absPath.startsWith("file:///android_asset/")) {
                    try {
                        String asset = absPath.replaceFirst("file:///android_asset/", "");
                        AssetFileDescriptor afd = mContext.getAssets().openFd(asset);
                        afd.getFileDescriptor();
                        try {
                            // An asset descriptor points into the packaged APK, so the start
                            // offset and length are needed to select just this asset's bytes.
                            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            this.continueLoad();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            hasError = true;
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            hasError = true;
                        } catch (IllegalStateException e) {
                            hasError = true;
                            e.printStackTrace();
                        } catch (IOException e) {
                            hasError = true;
                            e.printStackTrace();
                        } finally {
                            afd.close();
                        }
                    } catch (IOException e) {
                        hasError = true;
                        e.printStackTrace();
                    }
                } else {
                    // Only paths under the packaged assets folder can be loaded locally; any other
                    // result is a load error.
                    hasError = true;
                }
            }
        } else { // Handle network file
            loadRemote(this.url);
        }
        // Synchronous failures report 100 on the load callback here; remote loads report later
        // from the listener.
        if (hasError) {
            reportResult(loadFinishCallback, 100);
        }
    }

    /**
     * Downloads remoteUrl with NetworkTask and hands the local file to one of the two players when
     * it arrives. A network error passes its status code as the load result.
     */
    private void loadRemote(final String remoteUrl) {
        Utils.NetworkResultListener listener = new Utils.NetworkResultListener() {
            @Override
            public void onError(final int statusCode, final long bytesReceived) {
                reportResult(loadFinishCallback, statusCode);
            }

            @Override
            public void onProgressChanged(final int progress) {
            }

            public void onDataLoaded(final Context context, final String path) {
                Log.v("Allatra", "Set Audio URI: " + path.toString());
                boolean hasError = true;
                if (mPlayer != null) {
                    try {
                        final File file = new File(path);
                        // The player is chosen by the remote url suffix, not by the file contents.
                        if (remoteUrl.endsWith(".bv")) { // BV32 encoded audio
                            useBV32 = true;
                            bvPlayer = new BVPlayer(mContext, mHandler);
                            bvPlayer.loadFile(file);
                            // BVPlayer decodes synchronously in loadFile, so success is reported
                            // right away; MediaPlayer reports later through onPrepared.
                            reportResult(loadFinishCallback, 0);
                        } else {
                            useBV32 = false;
                            FileInputStream fis = new FileInputStream(file);
                            try {
                                // setDataSource takes the descriptor while the stream is open; the
                                // stream is closed afterwards in finally.
                                mPlayer.setDataSource(fis.getFD());
                            } finally {
                                fis.close();
                            }
                        }
                        hasError = false;
                        AudioPlayer.this.continueLoad();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (hasError) {
                    reportResult(loadFinishCallback, 100);
                }
            }
        };
        // Kept in currentAudioTask so the next load can cancel it.
        currentAudioTask = new NetworkTask(mContext, remoteUrl, 152, "", "", listener, 0, null);
        currentAudioTask.execute();
    }

    /**
     * Finish loading the media
     */
    public void continueLoad() {
        // Starts asynchronous preparation for MediaPlayer, whose onPrepared listener then reports
        // success, and moves mState out of STATE_PRE_READY. A pause that arrived during loading,
        // from onSystemPause or the global pause, keeps the state at STATE_PAUSED so
        // onSystemResume starts playback later.
        boolean hasError = true;
        try {
            if (!useBV32) { // BV32 audio is prepared by the BVPlayer
                this.mPlayer.prepareAsync();
            }
            if (JavaBridge.isGlobalPaused()) {
                this.mState = STATE_PAUSED;
            }
            if (this.mState != STATE_PAUSED) {
                this.mState = STATE_READY;
            }
            // mIsLoaded tells onSystemResume that play may be called.
            mIsLoaded = true;
            hasError = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (hasError) {
            reportResult(loadFinishCallback, 100);
        }
    }

    /**
     * Report the result of the audio activity to a static callback
     */
    public void reportResult(int callback, int errorCode) {
        // errorCode is sent as text: 0 on success, 100 on a load failure, 101 when play fails, or
        // the status code from a failed download.
        mBridge.performCallback(callback, String.valueOf(errorCode));
    }

    public void play() {
        boolean hasError = true;
        try {
            Log.d("Allatra", "Play started");
            // Playback only starts from STATE_READY; in any other state, including STATE_PAUSED,
            // the finish callback gets 101.
            if (this.mState == STATE_READY) {
                // Clearing the last reported position lets progress be reported again from the
                // start after stop has rewound to 0, since sendProgress only reports rising
                // positions.
                if (progressTask != null)
                    progressTask.reset();
                if (useBV32) {
                    bvPlayer.play();
                } else {
                    this.mPlayer.start();
                }
                hasError = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hasError) {
            reportResult(finishCallback, 101);
        }
    }

    public void pause() {
        try {
            if (useBV32) {
                bvPlayer.pause();
            } else {
                this.mPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (useBV32) {
                bvPlayer.stop();
            } else {
                // MediaPlayer.stop would need a new prepare before start, so pausing and seeking
                // to 0 keeps the player ready for the next play.
                this.mPlayer.pause();
                this.mPlayer.seekTo(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        try {
            // Stopping the poll first keeps the timer from querying players that are being
            // released.
            if (progressTask != null) {
                progressTask.stop();
            }
            if (useBV32) {
                if (bvPlayer.isPlaying()) {
                    bvPlayer.stop();
                }
                bvPlayer.release();
                // In BV32 mode the MediaPlayer is released as well, since each instance owns both
                // players.
                this.mPlayer.release();
            } else {
                if (this.mPlayer.isPlaying()) {
                    this.mPlayer.stop();
                }
                this.mPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        if (useBV32) {
            return bvPlayer.isPlaying();
        } else {
            return this.mPlayer.isPlaying();
        }
    }


    @Override
    public void setOnLoadFinish(Action1<Integer> completion) {

    }

    @Override
    public void setOnFinish(Action1<Integer> completion) {

    }

    public void onSystemPause() {
        try {
            // A player still loading is also marked paused, so continueLoad leaves it in
            // STATE_PAUSED instead of STATE_READY.
            if ((mPlayer != null && isPlaying()) || (mState == STATE_PRE_READY)) {
                mState = STATE_PAUSED;
                pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSystemResume() {
        try {
            // Only a recorded pause is undone here; a player that is not yet loaded just becomes
            // STATE_READY and waits for continueLoad.
            if (mState == STATE_PAUSED) {
                mState = STATE_READY;
                if (mIsLoaded) {
                    play();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Provides a relative URL to use
     */
    public static String createRelativePath(String url1, String url2) {
        // Keeps url1 up to its last '/', drops a leading "./" from url2, and strips one folder
        // from url1 for each leading "../". url1 must contain a '/', and a '/' must remain for
        // every "../", or substring throws. If no '/' is left in the parent, url2 is returned
        // alone; "a/b.html" with "c.mp3" gives "c.mp3".
        if (url2.startsWith("./")) {
            url2 = url2.substring(2);
        }
        String parent1 = url1.substring(0, url1.lastIndexOf('/'));
        while (url2.startsWith("../")) {
            parent1 = parent1.substring(0, parent1.lastIndexOf('/'));
            url2 = url2.substring(3);
        }
        if (parent1.lastIndexOf('/') < 0) {
            return url2;
        } else {
            // Adds a '/' between the parts only when url2 lacks one, so "dir" with "/x.mp3" gives
            // "dir/x.mp3".
            return parent1 + ((url2.startsWith("/")) ? "" : '/') + url2;
        }
    }


    @Override
    public void loadFile(String filePath) {

    }

    @Override
    public void loadAsset(String assetPath) {

    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public void setProgressListener(Action2<Integer, Integer> listener, Integer i) {
        // The listener is called from sendProgress with position and duration in milliseconds,
        // even when no bridge callback is set.
        this.progressListener = listener;
    }

    /**
     * Polls the active player every interval milliseconds on the given handler's thread and
     * reports each rising position. The Runnable reschedules itself after every run until stop
     * removes it.
     */
    protected class CheckPositionTask {

        private Handler handler;
        private int callback;
        private int interval;
        private int prevPos;
        private int callbackType;
        private boolean bStopped = true;

        public CheckPositionTask(Handler handler, int callback, int interval, int callbackType) {
            this.handler = handler;
            this.callback = callback;
            this.interval = interval;
            // Starting at -1 lets the first position, 0, count as a rise.
            this.prevPos = -1;
            this.callbackType = callbackType;
            bStopped = false;
            this.handler.postDelayed(update, interval);
        }

        public void sendProgress() {
            try {
                // Positions are only read while a player is playing, so a paused player produces
                // no reports.
                boolean isPlaying = mPlayer.isPlaying() || (useBV32 && bvPlayer.isPlaying());
                if (!bStopped && isPlaying) {
                    int pos;
                    if (useBV32) {
                        pos = bvPlayer.getPosition();
                    } else {
                        pos = mPlayer.getCurrentPosition();
                    }
                    // Only increases are reported; positions 0, 100, 100, 200 send three reports,
                    // because the repeated value is skipped.
                    if (pos > prevPos) {
                        prevPos = pos;
                        int duration;
                        if (useBV32) {
                            duration = bvPlayer.getDuration();
                        } else {
                            duration = mPlayer.getDuration();
                        }
                        if (progressListener != null) {
                            progressListener.call(pos, duration);
                        }
                        // 0 means no bridge callback was given, which is the default of
                        // progressCallback.
                        if (callback == 0) {
                            return;
                        }
                        JSONObject result = new JSONObject();
                        result.put("position", pos);
                        result.put("duration", duration);
                        result.put("callback", this.callback);
                        Log.d("player", "position: " + pos + " duration:" + duration);
                        // The message what is callbackType, JavaBridge.PROGRESS_AUDIO_CALLBACK as
                        // passed by load, and its obj holds the position, duration and callback
                        // id.
                        bridgeHandler.sendMessage(bridgeHandler.obtainMessage(callbackType, result));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Runnable update = new Runnable() {
            @Override
            public void run() {
                sendProgress();
                handler.postDelayed(this, interval);
            }
        };


        public void stop() {
            bStopped = true;
            handler.removeCallbacks(update);
        }

        public void reset() {
            // Called by play so a restart from an earlier position is reported again.
            this.prevPos = -1;
        }
    }
}
