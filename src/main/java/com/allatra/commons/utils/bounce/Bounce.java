/*
 * Contract for running a runnable, optionally with a delay in milliseconds.
 */
package com.allatra.commons.utils.bounce;

public interface Bounce {
    void call(Runnable runnable);

    void call(Runnable runnable, long delay);
}
