/*
 * Records one error message from a network operation, stamped with its creation time in
 * milliseconds.
 */
package com.allatra.commons.utils.network.watcher;

public class NetworkError {
    final String reason;

    @SuppressWarnings("unused")
    final long timeStamp;

    public NetworkError(String reason) {
        this.reason = reason;
        timeStamp = System.currentTimeMillis();
    }
}
