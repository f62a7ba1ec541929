/*
 * Tracks network requests by integer id. onCreate registers an operation and returns its id, and
 * the later callbacks stamp the current time or counts onto that operation in request order:
 * connect, connected, first chunk, loaded, finish. Reports are built on demand as JSON via
 * NetworkReport, and connect, finish and error also log one. Operations stay in a concurrent map
 * until periodic clearing drops finished ones.
 */
package com.allatra.commons.utils.network.watcher;

import com.allatra.commons.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

@SuppressWarnings("CallToPrintStackTrace")
public class WebWatcher {

    private final Map<Integer, NetworkOperation> operations = new ConcurrentHashMap<>();

    private final AtomicInteger counter = new AtomicInteger();

    private final AtomicInteger clearCounter = new AtomicInteger();

    public int onCreate(String taskName, String url) {
        int taskId = counter.getAndIncrement();
        operations.put(taskId, new NetworkOperation(taskId, taskName, url));
        // Clearing runs once the returned count exceeds 1023, that is, on the 1025th create since
        // the last reset. Only finished operations are removed, so unfinished ones remain.
        if (clearCounter.getAndIncrement() > 1023) {
            clear();
            clearCounter.set(0);
        }

        return taskId;
    }

    public void onWillConnect(int taskId) {
        operations.get(taskId).preConnect = System.currentTimeMillis();
        Timber.d("WillConnect to %s", getReport(taskId));
    }

    public void onWillConnect(int taskId, long requestBytes) {
        operations.get(taskId).preConnect = System.currentTimeMillis();
        operations.get(taskId).postBytes = requestBytes;
        Timber.d("WillConnect to %s", getReport(taskId));
    }

    public void onRetry(int taskId) {
        ++operations.get(taskId).retries;
    }

    /**
     * serverProcessing is later subtracted from the connect interval when a report is built.
     */
    public void onConnected(int taskId, long serverProcessing, long contentLength) {
        NetworkOperation o = operations.get(taskId);
        o.connected = System.currentTimeMillis();
        o.serverProcessing = serverProcessing;
        o.contentLength = contentLength;
    }

    public void onFirstChunkReceived(int taskId) {
        operations.get(taskId).firstChunk = System.currentTimeMillis();
    }

    public void onLoaded(int taskId, long totalBytes) {
        operations.get(taskId).loaded = System.currentTimeMillis();
        operations.get(taskId).totalBytes = totalBytes;
    }

    /**
     * finish is stamped before the report is built, so the returned and logged JSON include
     * post-processing and total times.
     */
    public String onFinish(int taskId) {
        operations.get(taskId).finish = System.currentTimeMillis();
        String report = getReport(taskId);
        Timber.d("Finish task %s", report);
        return report;
    }

    public void onError(int taskId, Throwable cause) {
        operations.get(taskId).errors.add(new NetworkError(cause.getMessage()));
        Timber.d("Error in %s", getReport(taskId));
    }

    public String getReport(int taskId) {
        return StorageUtils.toJson(new NetworkReport(operations.get(taskId)));
    }

    /**
     * Serializes the operation records themselves rather than derived reports.
     */
    public String getRawOperations() {
        return StorageUtils.toJson(new ArrayList(operations.values()));
    }

    public String getReports() {
        List<NetworkReport> list = new ArrayList<>();
        for (NetworkOperation operation : operations.values()) {
            list.add(new NetworkReport(operation));
        }
        return StorageUtils.toJson(list);
    }

    /**
     * Removing entries during iteration is allowed because ConcurrentHashMap iterators tolerate
     * concurrent modification.
     */
    private void clear() {
        for (Map.Entry<Integer, NetworkOperation> entry : operations.entrySet()) {
            if (entry.getValue().isFinished()) {
                operations.remove(entry.getKey());
            }
        }
    }
}
