/*
 * Runs each runnable at once on the calling thread, whatever delay is passed.
 */
package com.allatra.commons.utils.bounce;

public class BounceImpl implements Bounce {

    @Override
    public void call(Runnable runnable) {
        call(runnable, 0);
    }

    @Override
    public void call(Runnable runnable, long delay) {
        runnable.run();
    }
}
