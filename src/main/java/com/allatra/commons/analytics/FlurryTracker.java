/*
 * Sends analytics calls to the Flurry SDK. The constructor starts the agent with the API key from
 * string resources and turns on crash capture, with SDK logging only in debug. Events go to
 * logEvent; assertions and errors go to onError. Network results become a "NetworkRequest" event
 * with each value turned into a string. Subclasses can override addDefaults to add shared
 * parameters to every event.
 */
package com.allatra.commons.analytics;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.allatra.commons.R;

import java.util.HashMap;
import java.util.Map;

public class FlurryTracker implements AnalyticsTracker {

    public FlurryTracker(Application application, boolean isDebug) {
        String key = application.getString(R.string.flurry_api_key);
        // An empty key skips building the agent, yet the tracking methods still call FlurryAgent
        // afterward.
        if (TextUtils.isEmpty(key)) return;

        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withLogEnabled(isDebug)
                .withLogLevel(Log.DEBUG)
                .build(application, key);
    }

    @Override
    public void trackEvent(final String eventName, final Map<String, String> params) {
        // addDefaults changes the caller's map in place. From AnalyticsCore, that is the same map
        // the remaining trackers receive.
        addDefaults(params);
        FlurryAgent.logEvent(eventName, params);
    }

    @Override
    public void trackNetworkActivity(final String url, final int responseCode, final String responseMessage, final long time, final long bytes) {
        // The event takes only string values, so each number is turned into a string, for example
        // responseCode 404 becomes "404".
        Map<String, String> params = new HashMap<>();
        addDefaults(params);
        params.put("url", url);
        params.put("responseCode", String.valueOf(responseCode));
        params.put("responseMessage", responseMessage);
        params.put("time", String.valueOf(time));
        params.put("bytes", String.valueOf(bytes));
        FlurryAgent.logEvent("NetworkRequest", params);
    }

    @Override
    public void trackAssertion(final String message) {
        FlurryAgent.onError("AssertionOccurred", message, "");
    }

    @Override
    public void trackNetworkError(final Throwable throwable, final String message) {
        FlurryAgent.onError("NetworkError", message, throwable);
    }

    @Override
    public void trackError(final Throwable throwable, final String message) {
        FlurryAgent.onError("Error", message, throwable);
    }

    /**
     * A no-op hook for subclasses. It runs before the fixed keys are added, so in
     * trackNetworkActivity those keys replace any default with the same name.
     */
    protected void addDefaults(Map<String, String> params) {
    }
}
