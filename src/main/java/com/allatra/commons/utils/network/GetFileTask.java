/*
 * Copies one response body into the task's file writer and returns the written file's path.
 * Progress counts from zero for this response alone, against the response's own content length. IO
 * and cache-directory failures are rethrown as NetworkException, and the body stream is closed on
 * every path.
 */
package com.allatra.commons.utils.network;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.GetFilePojo;
import com.allatra.commons.exceptions.NetworkException;
import com.allatra.commons.utils.IOUtils;
import com.allatra.commons.utils.NetworkUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GetFileTask extends AbsGetFileTask {

    public static GetFileTask create(GetFilePojo pojo) {
        return new GetFileTask(pojo);
    }

    public GetFileTask(GetFilePojo pojo) {
        super(pojo);
    }

    @Override
    public String writeResponse(GetFileResponse response) {
        long bytes = 0;
        try {
            byte[] b = new byte[1024];
            int read;
            while ((read = response.is.read(b)) > 0) {
                if (bytes == 0) {
                    LibCommonsCore.getWebWatcher().onFirstChunkReceived(monitorId);
                }
                fileWriter.write(b, read);
                bytes += read;
                // Fractional progress is skipped when the length is unknown or zero, which also
                // avoids dividing by zero; detailed progress is still sent.
                if (response.contentLength > 0) {
                    onProgress.call((float) bytes / response.contentLength);
                }
                onDetailedProgress.call(pojo.taskId, (long) read, bytes, response.contentLength);
            }

            // finalizeWriting returns true on failure, so a true result becomes a cache write
            // error.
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
            IOUtils.closeQuietly(response.is);
        }

        return fileWriter.getFilePath();
    }
}
