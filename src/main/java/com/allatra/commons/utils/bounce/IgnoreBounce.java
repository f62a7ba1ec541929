package com.allatra.commons.utils.bounce;

/**
 * Runs the runnable immediately, but ignores calls made within the bounce delay
 * (in milliseconds) of the last run.
 */
public class IgnoreBounce implements Bounce {
    private final long bounceDelay;
    private long lastCallTimeStamp = 0;

    public IgnoreBounce() {
        bounceDelay = 500;
    }

    public IgnoreBounce(long bounceDelay) {
        this.bounceDelay = bounceDelay;
    }

    @Override
    public void call(Runnable runnable) {
        call(runnable, bounceDelay);
    }

    @Override
    public void call(Runnable call, long bounceDelay) {
        // Calls inside the window are dropped, not deferred; the first call runs because the
        // timestamp starts at 0.
        if (System.currentTimeMillis() - lastCallTimeStamp < bounceDelay) {
            return;
        }
        call.run();
        // Stamped after the run, so the window counts from when the runnable finished.
        lastCallTimeStamp = System.currentTimeMillis();
    }
}
