package com.allatra.commons.utils.bounce;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Like LastBounce, a newer call drops the pending one, but it runs on a timer thread, so it needs
 * no Looper. A call always runs later, never inside the caller, even with no delay.
 */
public class TimerBounce implements Bounce {
    private final long defaultDelay;
    private final Timer timer = new Timer(true);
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
                runnable.run();
            }
        };
        timer.schedule(lastTask, delay);
    }
}
