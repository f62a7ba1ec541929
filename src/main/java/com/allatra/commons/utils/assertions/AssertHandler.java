/*
 * Callback contract for reporting a failed assertion, with or without a throwable.
 */
package com.allatra.commons.utils.assertions;

public interface AssertHandler {
    void onAssert(String message);

    void onAssert(Throwable throwable, String message);
}
