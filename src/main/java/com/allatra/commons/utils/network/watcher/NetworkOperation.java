/*
 * A mutable record of one network request. The constructor sets the creation time, and the
 * watcher's callbacks later fill in millisecond timestamps, byte counts, retries and errors. A
 * zero value means that stage has not happened.
 */
package com.allatra.commons.utils.network.watcher;

import java.util.ArrayList;
import java.util.List;

public class NetworkOperation {
    final long taskId;

    final long created;

    final String url, taskName;

    long preConnect;

    long connected;

    long serverProcessing;

    long firstChunk;

    long loaded;

    long contentLength, totalBytes, postBytes;

    long finish;

    int retries;

    List<NetworkError> errors = new ArrayList<>();

    public NetworkOperation(long taskId, String taskName, String url) {
        this.taskId = taskId;
        this.taskName = taskName;
        this.url = url;
        this.created = System.currentTimeMillis();
    }

    public boolean isFinished() {
        return finish > 0;
    }

    public boolean isHanged() {
        // Hanged when 90 seconds have passed since preConnect while finish or connected is still
        // zero.
        long timeout = 90000;
        return (finish == 0 || connected == 0) && System.currentTimeMillis() - preConnect > timeout;
    }
}
