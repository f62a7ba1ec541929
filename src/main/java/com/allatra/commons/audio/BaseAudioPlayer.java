/*
 * Supplies the shared player state that concrete audio players build on. Subclasses call
 * onPrepared after loading and onFinish when playback ends or is refused. Those calls forward a
 * result code to the registered callbacks, and onPrepared sets isReady on code 0. While playing
 * with a progress listener set, a Timer fires every period milliseconds. Each tick posts to the
 * main looper, which calls the listener with position and duration.
 */
package com.allatra.commons.audio;

import android.os.Handler;
import android.os.Looper;

import com.allatra.commons.utils.timer.TimerActionTask;

import java.util.Timer;

import rx.functions.Action1;
import rx.functions.Action2;

public abstract class BaseAudioPlayer implements AudioPlayer {

    public static final int DEFAULT_PERIOD = 40;

    private int period = DEFAULT_PERIOD;

    private Timer timer;
    private Action2<Integer, Integer> progressListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Package-private so subclasses in this package can check readiness in play. It is set by
     * onPrepared(0) and cleared by release.
     */
    boolean isReady = false;

    /**
     * Both callbacks start as no-op lambdas, and the setters turn null back into a no-op, so the
     * callbacks are never null when called.
     */
    private Action1<Integer> onLoadFinish = integer -> {
    };

    private Action1<Integer> onFinish = integer -> {
    };

    BaseAudioPlayer() {
    }

    @Override
    public void release() {
        isReady = false;
    }

    @Override
    public void setOnLoadFinish(Action1<Integer> onLoadFinish) {
        this.onLoadFinish = onLoadFinish == null ? integer -> {
        } : onLoadFinish;
    }

    @Override
    public void setOnFinish(Action1<Integer> onFinish) {
        this.onFinish = onFinish == null ? integer -> {
        } : onFinish;
    }

    @Override
    public void setProgressListener(Action2<Integer, Integer> progressListener, Integer period) {
        this.progressListener = progressListener;
        // The period is in milliseconds; null falls back to 40 ms, which is 25 updates per second.
        this.period = period != null ? period : DEFAULT_PERIOD;

        // Starts ticking immediately only when the player is already playing; otherwise play
        // starts the timer later.
        startTimerIfNeeded();
    }

    void onPrepared(int result) {
        onLoadFinish.call(result);
        // The callback runs before isReady is set, so a load callback that calls play at once
        // still sees the player as not ready.
        if (result == 0) isReady = true;
    }

    void onFinish(int result) {
        onFinish.call(result);
        stopTimer();
    }

    void startTimerIfNeeded() {
        if (isPlaying() && progressListener != null) {
            // Any earlier timer is cancelled first, so repeated calls leave only one timer
            // running.
            stopTimer();
            timer = new Timer();
            timer.schedule(new TimerActionTask(this::onProgress), 0, period);
        }
    }

    protected void stopTimer() {
        // The field is not cleared after cancel, so later calls cancel the same Timer again.
        if (timer == null) return;

        timer.cancel();
        timer.purge();
    }

    private void onProgress() {
        // The timer thread only posts work. The listener runs on the main thread, and isPlaying is
        // checked again there because playback may have stopped after the post.
        mainHandler.post(() -> {
            if (isPlaying()) progressListener.call(getPosition(), getDuration());
        });
    }
}
