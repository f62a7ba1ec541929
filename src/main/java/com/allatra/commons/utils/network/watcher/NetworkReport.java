/*
 * Turns a NetworkOperation snapshot into a summary: a task label, status flags, request sizes and
 * durations derived from the stage timestamps. Boxed fields stay null unless the matching stage
 * happened or the value is positive, so absent data differs from zero. Computation stops early for
 * hanged, unconnected or unfinished operations, which leaves the later timings null.
 */
package com.allatra.commons.utils.network.watcher;

import java.util.List;

public class NetworkReport {
    String task;

    String url;

    Boolean isFinished;

    Boolean isHanged;

    List<NetworkError> errors;

    Integer retries;

    Timings timings = new Timings();

    Sizes sizes = new Sizes();

    public NetworkReport(NetworkOperation operation) {
        task = String.format("%s #%s", operation.taskName, operation.taskId);
        url = operation.url;
        isFinished = operation.isFinished();
        isHanged = operation.isHanged();

        timings.creation = operation.preConnect - operation.created;
        if (operation.retries > 0) {
            retries = operation.retries;
        }
        if (!operation.errors.isEmpty()) {
            errors = operation.errors;
        }
        if (operation.postBytes > 0) {
            sizes.postBytes = operation.postBytes;
        }
        if (operation.contentLength > 0) {
            sizes.contentLength = operation.contentLength;
        }

        // A hanged or never-connected operation keeps only creation time, retries, errors and
        // request sizes.
        if (isHanged) {
            return;
        }
        if (operation.connected == 0) {
            return;
        }
        // Server time is excluded: preConnect 1000, connected 1500 and serverProcessing 200 give
        // connection 300.
        timings.connection = operation.connected - operation.preConnect - operation.serverProcessing;

        if (operation.serverProcessing > 0) {
            timings.serverProcessing = operation.serverProcessing;
        }

        // First-chunk and download times are both measured from the moment of connection, not from
        // each other.
        if (operation.firstChunk != 0) {
            timings.firstChunk = operation.firstChunk - operation.connected;
        }

        if (operation.loaded != 0) {
            timings.downloading = operation.loaded - operation.connected;
            sizes.totalBytes = operation.totalBytes;
        }

        if (!isFinished) {
            return;
        }

        // Post-processing counts from the end of loading, or from connection when nothing was
        // loaded; total spans from creation to finish.
        long lastTimePoint = (operation.loaded > 0) ? operation.loaded : operation.connected;
        timings.postProcessing = operation.finish - lastTimePoint;

        timings.total = operation.finish - operation.created;
    }

    @SuppressWarnings("unused")
    private class Timings {
        Long creation;

        Long connection;

        Long serverProcessing;

        Long firstChunk;

        Long downloading;

        Long postProcessing;

        Long total;
    }

    @SuppressWarnings("unused")
    private class Sizes {
        Long totalBytes;

        Long postBytes;

        Long contentLength;
    }
}
