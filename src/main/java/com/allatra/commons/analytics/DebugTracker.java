/*
 * Writes every analytics call to the Timber log and sends nothing elsewhere. LibCommonsCore
 * registers it only in debug builds.
 */
package com.allatra.commons.analytics;

import java.util.Map;

import timber.log.Timber;

public class DebugTracker implements AnalyticsTracker {

    @Override
    public void trackEvent(final String eventName, final Map<String, String> params) {
        Timber.d("trackEvent(%s, %s)", eventName, params);
    }

    @Override
    public void trackNetworkActivity(final String url, final int responseCode, final String responseMessage, final long time, final long bytes) {
        // The format string labels time as milliseconds and bytes as the transferred size.
        Timber.d("trackNetworkActivity(%s, %s : %s in %sMS for %sB)", url, responseCode, responseMessage, time, bytes);
    }

    @Override
    public void trackAssertion(final String message) {
        Timber.d("trackAssertion(%s)", message);
    }

    @Override
    public void trackNetworkError(final Throwable throwable, final String message) {
        // Only the message is logged here; the throwable is not passed to Timber.
        Timber.d("trackNetworkError(%s)", message);
    }

    @Override
    public void trackError(final Throwable throwable, final String message) {
        Timber.e(throwable, "trackAssertion(%s)", message);
    }
}
