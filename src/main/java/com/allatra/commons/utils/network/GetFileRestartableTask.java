/*
 * Writes a response body into the task's file writer and keeps the running total on the pojo, so a
 * download continued across several responses reports progress against the whole file. It returns
 * the written file's path and turns IO failures and cache write failures into NetworkException. It
 * also stores the transfer speed on the pojo.
 */
package com.allatra.commons.utils.network;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.GetFilePojo;
import com.allatra.commons.exceptions.NetworkException;
import com.allatra.commons.utils.IOUtils;
import com.allatra.commons.utils.NetworkUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GetFileRestartableTask extends AbsGetFileTask {

    public static GetFileRestartableTask create(GetFilePojo pojo) {
        return new GetFileRestartableTask(pojo);
    }

    public GetFileRestartableTask(GetFilePojo pojo) {
        super(pojo);
    }

    @Override
    public String writeResponse(GetFileResponse response) {
        long currentTimestamp = System.currentTimeMillis();
        long bytes = 0;
        // The content length is taken only from the first response, when nothing has been read
        // yet, so later responses cannot change the total used for progress.
        if (pojo.totalBytesRead == 0) {
            pojo.contentLength = response.contentLength;
        }

        try {
            byte[] b = new byte[1024];
            int read;
            while ((read = response.is.read(b)) > 0) {
                if (bytes == 0) {
                    LibCommonsCore.getWebWatcher().onFirstChunkReceived(monitorId);
                }
                fileWriter.write(b, read);
                bytes += read;
                pojo.totalBytesRead += read;
                if (pojo.contentLength > 0) {
                    // Example: 500 of 1,000 bytes read so far reports 0.5; when the length is
                    // unknown, nothing is reported here.
                    onProgress.call((float) pojo.totalBytesRead / pojo.contentLength);
                }
                onDetailedProgress.call(pojo.taskId, (long) read, pojo.totalBytesRead, pojo.contentLength);
            }
            boolean isDirectoryWriteFail = fileWriter.finalizeWriting();
            if (isDirectoryWriteFail) {
                throw new NetworkException(NetworkUtils.NETWORK_ERROR_WRITE_CACHE);
            }
            LibCommonsCore.getWebWatcher().onLoaded(monitorId, bytes);
            LibCommonsCore.getWebWatcher().onFinish(monitorId);
        } catch (FileNotFoundException e) {
            throw NetworkException.propagate(e);
        } catch (IOException e) {
            throw NetworkException.propagate(e);
        } finally {
            long executedTime = System.currentTimeMillis() - currentTimestamp;
            // Counts only the bytes from this call; for example, 2,000,000 bytes in 4,000 ms gives
            // 500,000 bytes per second, and zero elapsed time gives 0 instead of dividing by zero.
            pojo.bytesPerSecond = executedTime > 0 ? bytes * 1000 / executedTime : 0;
            IOUtils.closeQuietly(response.is);
        }

        return fileWriter.getFilePath();
    }
}
