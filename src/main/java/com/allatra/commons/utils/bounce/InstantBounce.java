package com.allatra.commons.utils.bounce;

import android.os.Handler;

/**
 * An item in this class will call the latest runnable and drop the pending ones.
 * The runnable is run once at least bounceDelay milliseconds have passed since the previous run.
 */
public class InstantBounce implements Bounce {
    public static final long BOUNCE_DELAY = 350;
    /**
     * The no-argument Handler uses the constructing thread's Looper, so runnables run on that
     * thread.
     */
    private final Handler bounceHandler = new Handler();
    private Runnable lastRunnable;
    private long lastCallTimeStamp = 0;

    @Override
    public void call(Runnable runnable) {
        call(runnable, BOUNCE_DELAY);
    }

    @Override
    public void call(Runnable call, long bounceDelay) {
        long callTimeStamp = System.currentTimeMillis();
        //Remove previous calls
        if (lastRunnable != null) {
            bounceHandler.removeCallbacks(lastRunnable);
            lastRunnable = null;
        }
        //Wait only for the part of the delay not yet passed since the last run
        long delay= bounceDelay - (callTimeStamp - lastCallTimeStamp);
        // With a 350 ms delay and the last run 100 ms ago, this waits 250 ms; the first call waits
        // 0.
        if(delay<=0){
            delay=0;
        }
        lastRunnable = () -> {
            call.run();
            // Stamped after the run, so the next wait counts from completion.
            lastCallTimeStamp = System.currentTimeMillis();
            lastRunnable = null;
        };
        bounceHandler.postDelayed(lastRunnable, delay);
    }
}
