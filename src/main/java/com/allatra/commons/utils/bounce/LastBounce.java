package com.allatra.commons.utils.bounce;

import android.os.Handler;

/**
 * An item in this class will be called after the given delay; a newer call drops the pending one,
 * so only the latest runnable is run.
 */
public class LastBounce implements Bounce {
    public static final long BOUNCE_DELAY = 350;
    /**
     * Uses the constructing thread's Looper; runnables run on that thread.
     */
    private final Handler bounceHandler = new Handler();
    private Runnable lastRunnable;

    @Override
    public void call(Runnable runnable) {
        call(runnable, BOUNCE_DELAY);
    }

    @Override
    public void call(Runnable runnable, long bounceDelay) {
        // Each call restarts the full delay, so in a burst only the last runnable runs.
        if (lastRunnable != null) {
            bounceHandler.removeCallbacks(lastRunnable);
            lastRunnable = null;
        }
        lastRunnable = () -> {
            runnable.run();
            lastRunnable = null;
        };
        bounceHandler.postDelayed(lastRunnable, bounceDelay);
    }
}
