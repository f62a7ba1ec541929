/*
 * Contract for analytics sinks: named events with string parameters, finished network requests
 * with status, timing and size, assertion messages, and network or general errors with their
 * throwable.
 */
package com.allatra.commons.analytics;

import java.util.Map;

public interface AnalyticsTracker {

    void trackEvent(String eventName, Map<String, String> params);

    void trackNetworkActivity(final String url, final int responseCode, final String responseMessage, final long time, final long bytes);

    void trackAssertion(String message);

    void trackNetworkError(final Throwable throwable, final String message);

    void trackError(final Throwable throwable, final String message);
}
