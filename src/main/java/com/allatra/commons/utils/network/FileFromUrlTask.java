/*
 * Downloads a URL into the app's cache and returns the local path, reusing a cached file unless a
 * refresh is requested. The builder-style setters set the file name, visibility, task id and
 * callbacks. load() then runs synchronously: it checks the cache, or else connects with timeouts,
 * streams the body into a temporary file while reporting progress, and renames that file into
 * place. It then calls onError if an error was recorded and onLoaded otherwise. The web watcher
 * and analytics core are told about each stage under one monitor id.
 */
package com.allatra.commons.utils.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.IOUtils;
import com.allatra.commons.utils.NetworkUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheDirectory;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.cache.CachedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action4;

import timber.log.Timber;

public class FileFromUrlTask {

    //<editor-fold desc="Utilities">
    public static FileFromUrlTask with(Context context, String fileUrl) {
        // Entry point; nothing is fetched until load() is called on the returned task.
        return new FileFromUrlTask(context, fileUrl);
    }
    //</editor-fold>

    //<editor-fold desc="Fields">
    private final Context context;
    private final String location;
    /**
     * Optional; when empty, load() names the cache entry after a hash of the URL instead.
     */
    private String fileName;
    /**
     * Only has an effect when no external cache directory is available; see isPrivateFile in
     * load().
     */
    private boolean makeItVisible = false;
    private boolean refreshCached = false;

    /**
     * Passed unchanged as the first argument of onDetailedProgress, so one listener can tell
     * several tasks apart.
     */
    private int taskId = 0;
    /**
     * Callbacks default to no-ops so load() can call them without null checks.
     */
    private Action2<Context, String> onLoaded = (context1, filePath) -> {};
    /**
     * Receives the loaded size in whole kilobytes, not a percentage.
     */
    private Action1<Integer> onProgress = progress -> {};
    /**
     * Arguments are task id, size of the latest chunk, total bytes so far, and the Content-Length,
     * which is -1 when the server sends none.
     */
    private Action4<Integer, Long, Long, Long> onDetailedProgress = (taskId, chunkSize, bytes, fileSize) -> {};
    /**
     * Receives the code from NetworkUtils.throwableToErrCode and how many bytes had arrived before
     * the failure.
     */
    private Action2<Integer, Long> onError = (errorCode, bytesLoaded) -> {};
    //</editor-fold>

    //<editor-fold desc="Constructors">
    private FileFromUrlTask(Context context, String location) {
        this.context = context;
        this.location = location;
    }
    //</editor-fold>

    //<editor-fold desc="Properties">
    public FileFromUrlTask setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public FileFromUrlTask setMakeItVisible(boolean makeItVisible) {
        this.makeItVisible = makeItVisible;
        return this;
    }

    public FileFromUrlTask setRefreshCached(boolean refreshCached) {
        this.refreshCached = refreshCached;
        return this;
    }

    public FileFromUrlTask setId(int taskId) {
        this.taskId = taskId;
        return this;
    }

    public FileFromUrlTask setOnLoaded(Action2<Context, String> onLoaded) {
        this.onLoaded = onLoaded;
        return this;
    }

    public FileFromUrlTask setOnProgress(Action1<Integer> onProgress) {
        this.onProgress = onProgress;
        return this;
    }

    public FileFromUrlTask setOnDetailedProgress(Action4<Integer, Long, Long, Long> onDetailedProgress) {
        this.onDetailedProgress = onDetailedProgress;
        return this;
    }

    public FileFromUrlTask setOnError(Action2<Integer, Long> onError) {
        this.onError = onError;
        return this;
    }
    //</editor-fold>

    //<editor-fold desc="Network utilities">
    public String load() {
        // Stays empty unless a cached copy is found or the download and rename succeed; this is
        // also the return value.
        String tmpFilePath = "";
        Timber.v("getFileFromURL: %s", location);

        int monitorId = LibCommonsCore.getWebWatcher().onCreate(FileFromUrlTask.class.getSimpleName(), location);
        // The same location with no file name always maps to the same cache entry, which lets the
        // cache lookup below hit on later calls.
        String normalizedFileName = TextUtils.isEmpty(fileName) ? StrUtils.getHash(location) : CacheUtils.normalizeFileName(this.fileName);

        // Check if file is already on our file cache first.
        CachedFile cachedFile = CacheUtils.getFileFromCache(context, normalizedFileName);
        File tempFile = null;
        long bytesLoaded = 0;

        Exception error = null;
        // Downloads when a refresh is forced or no cached file exists; otherwise the cached path
        // is used without touching the network.
        if (refreshCached || ((cachedFile.file == null || !cachedFile.file.exists()))) {
            FileOutputStream tmp = null;
            InputStream is = null;
            CheckNetworkOperationTimeoutTask timeoutTask = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(location);
                conn = (HttpURLConnection) url.openConnection();

                // 90 seconds, used for the socket timeouts and for the watchdog around connect().
                final int timeout = 90 * 1000;
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);

                // HTTPS connections get a socket factory from a fresh TLS context initialised with
                // the default key and trust managers.
                if (location.startsWith("https://")) {
                    final SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
                }

                // The watchdog is started before each blocking step and stopped right after it, so
                // only a stall in that step can trip it.
                timeoutTask = new CheckNetworkOperationTimeoutTask(conn);
                timeoutTask.start(timeout);
                LibCommonsCore.getWebWatcher().onWillConnect(monitorId);
                long startTime = System.currentTimeMillis();
                conn.connect();
                timeoutTask.stop();
                LibCommonsCore.getWebWatcher().onConnected(monitorId, NetworkUtils.getHeader(conn, "serverProcessingTime"), NetworkUtils.getHeader(conn, "Content-Length"));
                long fileSize = conn.getContentLength();
                Timber.d("getFileFromURL file size: %s", fileSize);

                // The file is written to the cache directory unless it has to be visible
                // and no external cache directory is available.
                CacheDirectory cacheDir = CacheUtils.getAvailableCacheDir(context);
                // Final destination; the body goes to a temporary file first, so a partial
                // download never appears under this name.
                cachedFile.file = new File(cacheDir.file, normalizedFileName);
                // With an external cache dir the temp file is created there; with only internal
                // storage and makeItVisible true, the else branch writes through openFileOutput
                // instead.
                boolean isPrivateFile = cacheDir.isExternal || !makeItVisible;

                String privateTempFileName = normalizedFileName + ".tmp";
                if (isPrivateFile) {
                    // A temporary file will be created (to make sure it's unique) that is then renamed to the final file.
                    tempFile = File.createTempFile(normalizedFileName, "", cacheDir.file);
                    tmp = new FileOutputStream(tempFile);
                } else {
                    // World-readable files are refused from API 24; other apps get the file
                    // through the FileProvider instead.
                    tempFile = context.getFileStreamPath(privateTempFileName);
                    // The same name is resolved again through getFileStreamPath after closing, so
                    // the file can be checked and renamed.
                    tmp = context.openFileOutput(privateTempFileName, Context.MODE_PRIVATE);
                }

                // Invoke file read operation
                is = NetworkUtils.getUncompressedInputStream(conn);
                byte[] bytes = new byte[1024];
                int read;
                // The first read gets its own timeout, and each loop pass stops the watchdog
                // before writing and re-arms it with the chunk timeout.
                timeoutTask.start(NetworkUtils.READ_FIRST_CHUNK_TIMEOUT);
                while ((read = is.read(bytes)) > 0) {
                    if (bytesLoaded == 0) {
                        LibCommonsCore.getWebWatcher().onFirstChunkReceived(monitorId);
                    }
                    timeoutTask.stop();
                    tmp.write(bytes, 0, read);
                    bytesLoaded += read;
                    // Example: after 3,000 bytes this reports 2, since the integer division drops
                    // the remainder.
                    onProgress.call((int) bytesLoaded / 1024);
                    onDetailedProgress.call(taskId, (long) read, bytesLoaded, fileSize);
                    timeoutTask.start(NetworkUtils.READ_CHUNK_TIMEOUT);
                }

                LibCommonsCore.getWebWatcher().onLoaded(monitorId, bytesLoaded);
                timeoutTask.stop();

                tmp.close();
                tmp = null;
                if (isPrivateFile == false) {
                    tempFile = context.getFileStreamPath(privateTempFileName);
                }

                // An empty body is treated as an error even with a successful response, so no
                // empty file is cached.
                if (bytesLoaded == 0 || tempFile.length() == 0) {
                    Log.e("Allatra", "Zero-length file received");
                    error = new RuntimeException("Zero-length file received.");

                } else {
                    // Rename temporary file to the final file.
                    if (tempFile.renameTo(cachedFile.file.getAbsoluteFile()) == false) {
                        error = new RuntimeException("Can't rename file.");
                    } else {
                        tmpFilePath = cachedFile.file.getAbsolutePath();
                    }
                }

                long executedTime = System.currentTimeMillis() - startTime;
                // Reports the connection's URL after the request, which can differ from location
                // when redirects were followed.
                LibCommonsCore.getAnalyticsCore().trackNetworkActivity(
                        conn.getURL().toString(),
                        conn.getResponseCode(),
                        conn.getResponseMessage(),
                        executedTime,
                        bytesLoaded);
                LibCommonsCore.getWebWatcher().onFinish(monitorId);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                error = e;
                LibCommonsCore.getAnalyticsCore().trackNetworkError(error, "FileFromUrlTask timeout");
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
                LibCommonsCore.getAnalyticsCore().trackNetworkError(error, "FileFromUrlTask error");
            } finally {
                if (timeoutTask != null) {
                    timeoutTask.stop();
                }
                // Cleanup runs on every path, and closeQuietly also accepts the output stream that
                // was set to null after a normal close.
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(tmp);
                // Delete the intermediate file.
                if (tempFile != null) {
                    // After a successful rename the temp path no longer exists, so this only
                    // removes a partial or empty download.
                    tempFile.delete();
                }
                if (conn != null) {
                    conn.disconnect();
                }

                if (error != null) {
                    LibCommonsCore.getWebWatcher().onError(monitorId, error);
                }
            }
        } else {
            tmpFilePath = cachedFile.file.getAbsolutePath();
        }

        // Also reached on cache hits, which call onLoaded with the cached path.
        if (error != null) {
            // Report an error.
            int errorCode = NetworkUtils.throwableToErrCode(error);
            onError.call(errorCode, bytesLoaded);
        } else {
            onLoaded.call(context, tmpFilePath);
        }

        // Empty string on failure, so callers that ignore the callbacks can test for that.
        return tmpFilePath;
    }
    //</editor-fold>
}
