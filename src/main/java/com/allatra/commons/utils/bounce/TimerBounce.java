package com.allatra.commons.utils.bounce;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Like LastBounce, a newer call drops the pending one, but it waits on a timer thread, so the
 * caller needs no Looper. A call always runs later on the main thread, never inside the caller,
 * even with no delay, so of the calls made in one pass of the main thread only the latest runs.
 */
public class TimerBounce implements Bounce {
    private final long defaultDelay;
    private final Timer timer = new Timer(true);
    private final Handler main = new Handler(Looper.getMainLooper());
    private TimerTask lastTask;

    public TimerBounce(long defaultDelay) {
        this.defaultDelay = defaultDelay;
    }

    @Override
    public void call(Runnable runnable) {
        call(runnable, defaultDelay);
    }

    @Override
    public synchronized void call(Runnable runnable, long delay) {
        if (lastTask != null) lastTask.cancel();
        lastTask = new TimerTask() {
            @Override
            public void run() {
                main.post(() -> {
                    if (lastTask == this) runnable.run();
                });
            }
        };
        timer.schedule(lastTask, delay);
    }
}
