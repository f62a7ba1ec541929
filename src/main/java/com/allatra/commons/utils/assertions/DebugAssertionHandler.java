/*
 * Fails fast on any assertion by throwing an unchecked exception that carries the message.
 */
package com.allatra.commons.utils.assertions;

public class DebugAssertionHandler implements AssertHandler {
    @Override
    public void onAssert(String message) {
        throw new IllegalStateException(message);
    }

    @Override
    public void onAssert(Throwable throwable, String message) {
        // Passes the throwable as the cause so its stack trace is kept.
        throw new RuntimeException(message, throwable);
    }
}
