/*
 * Reports assertions to the shared analytics core rather than throwing, so execution carries on
 * after a failed check.
 */
package com.allatra.commons.utils.assertions;

import com.allatra.commons.LibCommonsCore;

public class AssertionTracker implements AssertHandler {
    @Override
    public void onAssert(String message) {
        LibCommonsCore.getAnalyticsCore().trackAssertion(message);
    }

    @Override
    public void onAssert(Throwable throwable, String message) {
        // Cases with a throwable go to error tracking instead of assertion tracking.
        LibCommonsCore.getAnalyticsCore().trackError(throwable, message);
    }
}
