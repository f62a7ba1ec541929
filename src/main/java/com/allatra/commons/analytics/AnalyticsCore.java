/*
 * Fans each analytics call out to a list of registered trackers. It implements the same tracker
 * contract it forwards to, so callers treat it as one tracker. Each method passes its arguments
 * unchanged to every tracker in registration order.
 */
package com.allatra.commons.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsCore implements AnalyticsTracker {

    /**
     * Trackers are kept in registration order; registering one tracker twice makes it receive
     * every call twice.
     */
    private final List<AnalyticsTracker> trackers = new ArrayList<>();

    public void registerTracker(AnalyticsTracker tracker) {
        trackers.add(tracker);
    }

    /**
     * A fresh empty map is built on each call, because the same map object is handed to every
     * tracker in turn. Any tracker that adds entries, such as through FlurryTracker.addDefaults,
     * changes what later trackers see.
     */
    public void trackEvent(String eventName) {
        trackEvent(eventName, getDefaultParams());
    }

    @Override
    public void trackEvent(final String eventName, final Map<String, String> params) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackEvent(eventName, params);
        }
    }

    @Override
    public void trackNetworkActivity(final String url, final int responseCode, final String responseMessage, final long time, final long bytes) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackNetworkActivity(url, responseCode, responseMessage, time, bytes);
        }
    }

    @Override
    public void trackAssertion(final String message) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackAssertion(message);
        }
    }

    @Override
    public void trackNetworkError(final Throwable throwable, final String message) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackNetworkError(throwable, message);
        }
    }

    @Override
    public void trackError(final Throwable throwable, final String message) {
        for (AnalyticsTracker tracker : trackers) {
            tracker.trackError(throwable, message);
        }
    }

    /**
     * Returns a new mutable map each time, never a shared instance, so changes made during one
     * event do not carry over to the next.
     */
    private Map<String, String> getDefaultParams() {
        return new HashMap<>();
    }
}
