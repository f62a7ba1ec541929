/*
 * Fetches a URL into the local cache as an Rx pipeline and reports each stage to the web watcher
 * and, through the two report helpers, to script callbacks. load looks up the URL hash in the
 * cache and goes to the network only on a miss or when skipCached is set. The network path
 * registers a monitor and a cache writer once, then runs a connect, check and write chain that is
 * retried, resuming from totalBytesRead with a Range header. The single GetFilePojo is mutable
 * state shared by every step and every attempt, carrying monitorId, fileWriter, etag, byte counts
 * and the final filePath.
 */
package com.allatra.commons.utils.network;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.bridge.pojo.GetFileCallbackPojo;
import com.allatra.commons.bridge.pojo.GetFilePojo;
import com.allatra.commons.exceptions.NetworkException;
import com.allatra.commons.utils.NetworkUtils;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import rx.Observable;

import timber.log.Timber;

public class Downloader {
    private static final int RETRY_COUNT = 3;
    /**
     * Speed floors in bytes per second that decideContinueLoading compares with
     * pojo.bytesPerSecond for the second and third attempts; both hold the same value.
     */
    private static final long SPEED_LIM_ATTEMPT_2 = 6826;// 6826 bytes/sec
    private static final long SPEED_LIM_ATTEMPT_3 = 6826;// 6826 bytes/sec

    public static void reportSuccessDownload(GetFilePojo getFilePojo) {
        Timber.d("getFile next %s", getFilePojo.filePath);
        // Without a script callback a success is only logged.
        if (getFilePojo.callback == null) {
            return;
        }

        GetFileCallbackPojo getFileCallbackPojo = new GetFileCallbackPojo();
        getFileCallbackPojo.taskId = getFilePojo.taskId;

        //Call main js callback
        LibCommonsCore.getJSEngineCore().callJSFunc(getFilePojo.callback, StorageUtils.toJson(getFileCallbackPojo));
    }

    public static void reportError(Throwable throwable, GetFilePojo getFilePojo) {
        Timber.d(throwable, "getFile fail");
        LibCommonsCore.getWebWatcher().onError(getFilePojo.monitorId, throwable);
        if (getFilePojo.callback == null) {
            return;
        }

        GetFileCallbackPojo getFileCallbackPojo = new GetFileCallbackPojo();
        getFileCallbackPojo.taskId = getFilePojo.taskId;
        // -1 is sent for any error that is not a NetworkException; otherwise that exception's own
        // errorCode replaces it.
        getFileCallbackPojo.errorCode = -1;

        if (throwable instanceof NetworkException) {
            NetworkException networkException = (NetworkException) throwable;
            getFileCallbackPojo.errorCode = networkException.errorCode;
        }
        LibCommonsCore.getJSEngineCore().callJSFunc(getFilePojo.callback, StorageUtils.toJson(getFileCallbackPojo));
    }

    public static Observable<GetFilePojo> load(GetFilePojo pojo) {
        return Observable.just(pojo.url)
                .map(StrUtils::getHash)
                .map(hash -> CacheUtils.getFileFromCache(LibCommonsCore.getGlobalContext(), hash))
                .flatMap(file -> {
                    // A cache hit returns the request at once with its filePath set, with no
                    // watcher calls and no connection.
                    if (file.file != null && file.file.exists() && !pojo.skipCached) {
                        pojo.filePath = file.file.getAbsolutePath();
                        return Observable.just(pojo);
                    }

                    return loadFromWeb(pojo);
                });
    }

    private static Observable<GetFilePojo> loadFromWeb(GetFilePojo pojo) {
        // onCreate and prepareFileForWriting sit outside retry, so every attempt reuses one
        // monitor id and one writer; retry resubscribes only the inner chain from onWillConnected
        // on. doAfterTerminate releases the writer after either completion or error.
        return Observable.just(pojo)
                .map(Downloader::onCreate)
                .map(Downloader::prepareFileForWriting)
                .flatMap(p -> Observable.just(p)
                        .map(Downloader::onWillConnected)
                        .flatMap(Downloader::openConnection)
                        .map(Downloader::checkResponseCode)
                        .map(Downloader::checkResponseHeaders)
                        .map(Downloader::onConnected)
                        .map(Downloader::writeResponse)
                        .map(Downloader::onLoaded)
                        .retry((integer, throwable) -> decideContinueLoading(pojo, integer, throwable)))
                .doOnCompleted(() -> onFinish(pojo))
                .doOnError(throwable -> onError(pojo, throwable))
                .doAfterTerminate(() -> finalizeDownloading(pojo));
    }

    private static void finalizeDownloading(GetFilePojo pojo) {
        // cleanup closes the stream and deletes any temp file left behind; the field is then
        // cleared on the shared request.
        pojo.fileWriter.cleanup();
        pojo.fileWriter = null;
    }

    /**
     * @return updated getFilePojo
     */
    private static GetFilePojo writeResponse(GetFileResponse res) {
        AbsGetFileTask downloadFileTask = GetFileRestartableTask.create(res.pojo);
        // The task's returned path becomes the request's filePath, the value reportSuccessDownload
        // logs.
        res.pojo.filePath = downloadFileTask.writeResponse(res);
        return res.pojo;
    }

    private static GetFilePojo onCreate(GetFilePojo pojo) {
        // The id returned here keys every later watcher call and is also used by reportError.
        pojo.monitorId = LibCommonsCore.getWebWatcher().onCreate(Downloader.class.getSimpleName(), pojo.url);
        return pojo;
    }

    private static GetFilePojo onWillConnected(GetFilePojo pojo) {
        LibCommonsCore.getWebWatcher().onWillConnect(pojo.monitorId);
        return pojo;
    }

    private static GetFilePojo onError(GetFilePojo pojo, Throwable t) {
        LibCommonsCore.getWebWatcher().onError(pojo.monitorId, t);
        return pojo;
    }

    private static GetFileResponse onConnected(GetFileResponse getFileResponse) {
        LibCommonsCore.getWebWatcher().onConnected(
                getFileResponse.pojo.monitorId,
                getFileResponse.pojo.serverProcessingTime,
                getFileResponse.pojo.contentLength
        );
        return getFileResponse;
    }

    private static GetFilePojo onLoaded(GetFilePojo pojo) {
        LibCommonsCore.getWebWatcher().onLoaded(pojo.monitorId, pojo.totalBytesRead);
        return pojo;
    }

    private static GetFilePojo onFinish(GetFilePojo pojo) {
        LibCommonsCore.getWebWatcher().onFinish(pojo.monitorId);
        return pojo;
    }

    //////////////////////////////////////////////////////////////////////////
    // checkResponseHeaders
    // Check that a resumed download still refers to the same file (ETag)
    //////////////////////////////////////////////////////////////////////////
    private static GetFileResponse checkResponseHeaders(GetFileResponse res) {
        String newEtag;
        // On a resumed attempt a changed ETag means the bytes already written belong to another
        // version, so the attempt fails with RESOURCE_IS_MODIFIED. For example, 5000 bytes read
        // under tag A followed by a response tagged B throws; a response with no ETag header skips
        // the check.
        if (res.headers.containsKey("ETag")) {
            newEtag = res.headers.get("ETag").get(0);
            if (res.pojo.totalBytesRead > 0 && !newEtag.equals(res.pojo.etag)) {
                throw new NetworkException(NetworkUtils.NETWORK_ERROR_RESOURCE_IS_MODIFIED);
            }
            res.pojo.etag = newEtag;
        }

        //get processing time at server side
        String responseTime = "";
        if (res.headers.containsKey("serverProcessingTime")) {
            responseTime = res.headers.get("serverProcessingTime").get(0);
            // A non-numeric value makes parseLong throw NumberFormatException, which fails the
            // attempt like any other error.
            res.pojo.serverProcessingTime = Long.parseLong(responseTime);
        }
        return res;
    }

    private static GetFileResponse checkResponseCode(final GetFileResponse res) {
        // Every code from 300 up fails, so redirects count as errors, while 200 and the 206 of a
        // ranged resume pass.
        if (res.responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            throw new NetworkException(NetworkUtils.NETWORK_ERROR_UNKNOWN);
        }

        return res;
    }

    private static Observable<GetFileResponse> openConnection(GetFilePojo pojo) {
        // The engine name must match one of these strings exactly; anything else ends the attempt
        // with IllegalArgumentException.
        switch (pojo.engine) {
            case "HttpURLConnection":
                return loadViaUrlConn(pojo);

            case "Retrofit":
                return loadViaRetro(pojo);

            default:
                return Observable.error(new IllegalArgumentException("Unsupported engine: " + pojo.engine));
        }
    }

    private static GetFilePojo prepareFileForWriting(GetFilePojo pojo) {
        pojo.fileWriter = new CacheFileWriter(pojo);
        try {
            // Passing false makes writeToCacheDirectly true whatever the directory, so the temp
            // file is always created inside the cache directory. An IOException is tagged
            // NETWORK_ERROR_WRITE_CACHE, a code decideContinueLoading never retries.
            pojo.fileWriter.openFileForWriting(false);
        } catch (IOException e) {
            NetworkException.propagate(e, NetworkUtils.NETWORK_ERROR_WRITE_CACHE);
        }
        return pojo;
    }

    private static Observable<GetFileResponse> loadViaRetro(GetFilePojo pojo) {
        Map<String, String> header = new HashMap<>();
        if (pojo.totalBytesRead > 0) {
            // Resume from the first byte not yet written: with totalBytesRead 5000 the header is
            // bytes=5000-.
            header.put("Range", "bytes=" + (pojo.totalBytesRead) + "-");
        }

        // A missing body yields a null stream and a content length of 0.
        return LibCommonsCore.getDynamicApi().getFile(pojo.url, header)
                .map(response -> new GetFileResponse(
                        pojo,
                        response.code(),
                        response.body() != null ? response.body().byteStream() : null,
                        response.body() != null ? response.body().contentLength() : 0,
                        response.headers().toMultimap()
                ));
    }

    private static Observable<GetFileResponse> loadViaUrlConn(GetFilePojo pojo) {
        return Observable.just(pojo)
                .map(Downloader::openURLConnection)
                .map(conn -> new GetFileResponse(
                        pojo,
                        NetworkUtils.getResponseCodeSilently(conn),
                        NetworkUtils.getUncompressedInputStreamRX(conn),
                        conn.getContentLength(),
                        conn.getHeaderFields()
                ));
    }

    private static HttpURLConnection openURLConnection(GetFilePojo pojo) {
        HttpURLConnection httpConn;
        CheckNetworkOperationTimeoutTask timeoutCheckTask;
        try {
            URL url = new URL(pojo.url);
            httpConn = (HttpURLConnection) url.openConnection();

            //set timeout
            httpConn.setConnectTimeout(NetworkUtils.CONNECTION_TIMEOUT);//90 seconds
            // The read timeout is given directly in milliseconds.
            httpConn.setReadTimeout(90000);//90 seconds

            if (pojo.totalBytesRead > 0) {
                httpConn.setRequestProperty("Range", "bytes=" + (pojo.totalBytesRead) + "-");
            }

            if (pojo.url.startsWith("https://")) {
                // init with null key and trust managers makes TLS use the platform defaults; only
                // the random source is supplied.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                ((HttpsURLConnection) httpConn).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // The watchdog is started with CONNECTION_TIMEOUT just before connect() and stopped
            // once connect returns.
            timeoutCheckTask = new CheckNetworkOperationTimeoutTask(httpConn);
            timeoutCheckTask.start(NetworkUtils.CONNECTION_TIMEOUT);

            httpConn.connect();
        } catch (MalformedURLException e) {
            // Each checked exception is rethrown as an unchecked NetworkException so it can leave
            // the map lambda and reach retry.
            throw NetworkException.propagate(e);
        } catch (NoSuchAlgorithmException e) {
            throw NetworkException.propagate(e);
        } catch (KeyManagementException e) {
            throw NetworkException.propagate(e);
        } catch (IOException e) {
            throw NetworkException.propagate(e);
        }
        timeoutCheckTask.stop();//stop the timeout check task

        return httpConn;
    }

    private static boolean decideContinueLoading(GetFilePojo pojo, int attempt, Throwable error) {
        // Rx passes the attempt count starting at 1, so attempts 1 to 3 may retry and the fourth
        // failure ends the stream, giving at most four tries.
        if (attempt > RETRY_COUNT) {
            return false;
        }

        // onRetry is reported before the decision below, so it fires even when the error turns out
        // not to be retried.
        LibCommonsCore.getWebWatcher().onRetry(pojo.monitorId);
        int errCode = NetworkUtils.NETWORK_ERROR_UNKNOWN;
        if (error instanceof NetworkException) {
            NetworkException ne = (NetworkException) error;
            errCode = ne.errorCode;
        }

        //file write errors are not retried
        if (errCode == NetworkUtils.NETWORK_ERROR_WRITE_CACHE) {
            return false;
        }

        // The first failure is always retried; attempts 2 and 3 retry only while the measured
        // speed exceeds the floor. For example, attempt 2 at 5000 bytes per second gives false
        // since 5000 is not above 6826.
        if (attempt <= 1) {
            return true;
        }

        if (attempt == 2) {
            return pojo.bytesPerSecond > SPEED_LIM_ATTEMPT_2;
        }

        return pojo.bytesPerSecond > SPEED_LIM_ATTEMPT_3;
    }
}
