/*
 * Serves network and cache requests that arrive as JSON text and answers them asynchronously. Each
 * answer is a JSONObject posted to the shared Handler under a JavaBridge message type that tells
 * the receiver which request it answers. Fetches and posts run in the inner NetworkAPITask, which
 * does the blocking work on an RxJava io thread and posts the result from the main thread; images
 * use NetworkTask on the AsyncTask thread pool instead. A task's error listener posts a separate
 * error message and sets a flag that suppresses the normal result, so a failed task does not also
 * report success. Cache helpers copy into, clear or delete files named by a hash of the URL, and
 * malformed request JSON is printed and dropped with no callback.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.NetworkUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheDirectory;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.network.FileFromUrlTask;
import com.allatra.helper.Utils;
import com.allatra.service.NetworkTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Provide network API for the Javascript/HTML5 part.
 */
public class NetworkAPI {

    private Context mContext;

    // Communication module
    private Handler mHandler;

    public NetworkAPI(Context context, Handler resultsHandler) {
        mContext = context;
        mHandler = resultsHandler;
    }

    /**
     * Builds the {url, callback, result, errorCode} shape the task posts, minus "report", and
     * sends it under the given message type. Only the image listener in getImage(String) calls it.
     */
    private void reportResult(int callbackType, String url, String callback, String result, int errorCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);
            jsonObject.put("callback", callback);
            jsonObject.put("result", result);
            jsonObject.put("errorCode", errorCode);
            mHandler.sendMessage(mHandler.obtainMessage(callbackType, jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch JSON data from the URL.
     *
     * @param urlCallback JSON object { 'url': <url> [, 'resultCallback': <id> ] [, 'progressCallback': <id>] } JSON
     *                    callback object will be: { 'url': <url>, 'callback': <id>, 'result': <data>, 'report':
     *                    <report>, 'errorCode': <any number> }
     */
    public void getJSON(String urlCallback) {
        try {
            JSONObject json = new JSONObject(urlCallback);
            // getString throws when "url" is missing, so such a request is dropped with no
            // callback. The other fields are optional.
            String url = json.getString("url");
            String resultCallback = json.optString("resultCallback");
            String progressCallback = json.optString("progressCallback");

            // Allow to call with old cached
            boolean skipCached = json.optBoolean("skipCached");
            // Fetch tasks use the constructor that takes skipCached. No display file name is
            // given, since only the file branch of doInBackground uses one.
            NetworkAPITask task = new NetworkAPITask(mContext, JavaBridge.NETWORK_GET_JSON_CALLBACK, url, null,
                    resultCallback, progressCallback, skipCached);
            task.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch String data from an URL
     *
     * @param urlCallback JSON data { 'url': <url> [, 'resultCallback': <id> ] [, 'progressCallback': <id>] } JSON
     *                    callback object will be: { 'url': <url>, 'callback': <id>, 'result': <data>, 'report':
     *                    <report>, 'errorCode': <any number> }
     */
    public void getString(String urlCallback) {
        try {
            JSONObject json = new JSONObject(urlCallback);
            String url = json.getString("url");
            String resultCallback = json.optString("resultCallback");
            String progressCallback = json.optString("progressCallback");

            // Allow to call with old cached
            boolean skipCached = json.optBoolean("skipCached");
            // Follows the same path as getJSON: doInBackground handles GET_STRING and GET_JSON in
            // one branch, so only the message type posted back differs.
            NetworkAPITask task = new NetworkAPITask(mContext, JavaBridge.NETWORK_GET_STRING_CALLBACK, url, null,
                    resultCallback, progressCallback, skipCached);
            task.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch a file data from the URL into the cache.
     *
     * @param urlCallback JSON object { 'url': <url> [, 'resultCallback': <id> ] [, 'progressCallback': <id>] } JSON
     *                    callback object will be: { 'url': <url>, 'callback': <id>, 'result': <url>, 'report':
     *                    <report>, 'errorCode': <any number> }
     */
    public void getFile(String urlCallback) {
        try {
            JSONObject json = new JSONObject(urlCallback);
            String url = json.getString("url");
            // The display name comes from the url's own "displayFileName" parameter and is passed
            // to FileFromUrlTask.setFileName in doInBackground.
            String fileName = NetworkUtils.getParamFromUrl(url, "displayFileName");

            String resultCallback = json.optString("resultCallback");
            String progressCallback = json.optString("progressCallback");
            // Allow to call with old cached
            boolean skipCached = json.optBoolean("skipCached");
            NetworkAPITask task = new NetworkAPITask(mContext, JavaBridge.NETWORK_GET_FILE_CALLBACK, url, fileName,
                    resultCallback, progressCallback, skipCached);
            task.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch an image from the URL and report to the given listener.
     */
    public void getImage(String urlCallback, Utils.NetworkResultListener resultListener) {
        try {
            JSONObject json = new JSONObject(urlCallback);
            String url = json.getString("url");
            boolean filterCachedFile = false;
            boolean skipCached = json.optBoolean("skipCached");
            // filterCachedFile just mirrors skipCached. When true, FLAG_GET_CACHED_FILE is left
            // out of the flags built below.
            if (skipCached) filterCachedFile = true;
            // 8 enables the cache unless skipped; 0x10 and 0x80 are always set
            NetworkTask mFetchImageTask =
                    new NetworkTask(mContext, url, (filterCachedFile ?
                            NetworkTask.NO_FLAGS
                            : NetworkTask.FLAG_GET_CACHED_FILE) | NetworkTask.FLAG_MAKE_FILE_VISIBLE | NetworkTask.FLAG_SUPPRESS_RETRY_DIALOG, "", "", resultListener, 0, null);
            // The thread-pool executor lets image loads run in parallel instead of queuing behind
            // other AsyncTasks on the default serial executor.
            mFetchImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetch image file from the URL.
     *
     * @param urlCallback JSON object { 'url': <url> [, 'resultCallback': <id> ] [, 'progressCallback': <id>] } JSON
     *                    callback object will be: { 'url': <url>, 'callback': <id>, 'result': <data>, 'errorCode':
     *                    <any number> }
     */
    public void getImage(String urlCallback) {
        try {
            JSONObject json = new JSONObject(urlCallback);
            final String resultCallback = json.optString("resultCallback");
            // url is read with optString here, but the two-argument overload reads it with
            // getString. A request without "url" is therefore dropped there, and this listener
            // never fires.
            final String url = json.optString("url");
            getImage(urlCallback, new Utils.NetworkResultListener() {
                @Override
                public void onError(int resultCode, long dataSize) {
                    // The NetworkTask result code is passed through as errorCode, while success
                    // below always reports 0.
                    reportResult(JavaBridge.NETWORK_GET_IMAGE_CALLBACK, url, resultCallback, "", resultCode);
                }

                // Progress updates are dropped; no progress message is posted for images.
                @Override
                public void onProgressChanged(int progress) {
                }

                @Override
                public void onDataLoaded(Context context, String data) {
                    // The loaded data is sent as "result" unchanged.
                    reportResult(JavaBridge.NETWORK_GET_IMAGE_CALLBACK, url, resultCallback, data, 0);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send post data to the URL.
     *
     * @param params JSON object { 'url': <URL>, 'jsonToSend': <json> [, 'resultCallback': <id> ] [,
     *               'progressCallback': <id>] } JSON callback object will be: { 'url': <url>, 'callback': <id>, 'result': <any data>,
     *               'report': <report>, 'errorCode': <any number> }
     */
    public void sendJSON(String params) {
        try {
            JSONObject json = new JSONObject(params);
            String url = json.getString("url");
            String jsonToSend = json.optString("jsonToSend");
            String resultCallback = json.optString("resultCallback");
            String progressCallback = json.optString("progressCallback");

            // The post-data constructor fixes skipCached to false. The body is the raw
            // "jsonToSend" string as received.
            NetworkAPITask task =
                    new NetworkAPITask(mContext, JavaBridge.NETWORK_SEND_JSON_CALLBACK, url, resultCallback, progressCallback,
                            jsonToSend);
            task.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Send multipart data to the URL.
     *
     * @param params JSON object { 'url': <URL>, 'json': <data> [, 'resultCallback': <id> ] [,
     *               'progressCallback': <id>] }
     */
    public void sendMultipartData(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String url = jsonObject.getString("url");
            // The body field is named "json" here, not "jsonToSend" as in sendJSON.
            String jsonToSend = jsonObject.optString("json");
            String resultCallback = jsonObject.optString("resultCallback");
            String progressCallback = jsonObject.optString("progressCallback");

            NetworkAPITask task = new NetworkAPITask(mContext, JavaBridge.NETWORK_SEND_MULTIPART_DATA_CALLBACK, url, resultCallback,
                    progressCallback, jsonToSend);
            task.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Copies a local file into the cache entry for the URL
    public void replaceCachedFile(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String url = json.getString("url");
            String resultCallback = json.optString("resultCallback");
            String filePath = json.optString("filePath");
            boolean removeOldFile = json.optBoolean("deleteSource");

            // The target is named by the URL's hash inside the current cache directory, the same
            // naming deleteCachedItem uses to locate an entry.
            String hash = StrUtils.getHash(url);
            CacheDirectory cacheDirectory = CacheUtils.getAvailableCacheDir(mContext);
            File cachedFile = new File(cacheDirectory.file, hash);
            File sourceFile = new File(filePath);
            int errorCode = 0;
            // The inner try keeps copy failures from escaping. A callback is still posted, with
            // errorCode 1 and the cache path as result.
            try {
                try (FileInputStream fis = new FileInputStream(sourceFile);
                     FileOutputStream fos = new FileOutputStream(cachedFile)) {
                    // Copies in 1024-byte chunks, and read returns -1 at end of stream, which ends
                    // the loop. For example, a 2500-byte file takes reads of 1024, 1024 and 452.
                    byte[] buf = new byte[1024];
                    int i;
                    while ((i = fis.read(buf)) > 0) {
                        fos.write(buf, 0, i);
                    }
                }
                // Runs only after try-with-resources has closed both streams, so the source is
                // removed only after a copy with no exception. delete's result is ignored.
                if (removeOldFile) {
                    sourceFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = 1;
            }

            JSONObject object = new JSONObject();
            object.put("callback", resultCallback);
            object.put("result", cachedFile.getPath());
            object.put("errorCode", errorCode);
            object.put("report", "null");
            // Posted under the getFile message type, so the receiver handles it like a finished
            // download. Unlike a task reply it carries no "url", and "report" is the literal text
            // "null".
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NETWORK_GET_FILE_CALLBACK, object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void clearCache(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            boolean silent = jsonObject.optBoolean("silent", true); // Default is clear cached silently
            Utils.clearCache(mContext, true, silent, null);
            // Posted right after Utils.clearCache returns. The message carries the original
            // request string rather than a JSONObject.
            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NETWORK_CLEAR_CACHE_CALLBACK, data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteCachedItem(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String url = jsonObject.optString("url");
            // Deletes the cache file for the url's hash; the delete result is ignored and no
            // callback is posted.
            String urlHash = StrUtils.getHash(url);
            File cachedItem = CacheUtils.getFileFromCache(mContext, urlHash).file;
            cachedItem.delete();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void isConnected(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String callback = jsonObject.optString("resultCallback");
            // The connectivity check runs synchronously on the caller's thread, and the answer
            // still goes back through the handler as {callback, result}.
            boolean value = Utils.isConnected(mContext);

            JSONObject jsonRespObject = new JSONObject();
            jsonRespObject.put("callback", callback);
            jsonRespObject.put("result", value);

            mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NETWORK_IS_CONNECTED_CALLBACK, jsonRespObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a network request on the io scheduler and reports the result to the handler on the main thread.
     */
    public class NetworkAPITask {
        private Context mContext;
        private String mUrl, mPostData, displayFileName;
        private String mResultCallback, mProgressCallback;
        /**
         * mError is set by resultListener.onError while doInBackground runs and read by
         * onPostExecute. It is reset at the start of each run.
         */
        private boolean mSkipCached, mError;
        private int mCallbackType;

        /**
         * @param callbackType      - type to be used in callback
         * @param url               - url to be fetched or posted to
         */

        public NetworkAPITask(Context context, int callbackType, String url, String fileName, String resultCallback,
                              String progressCallback, boolean skipCached) {
            mContext = context;
            mUrl = url;
            displayFileName = fileName;
            mResultCallback = resultCallback;
            mProgressCallback = progressCallback;
            mSkipCached = skipCached;
            mCallbackType = callbackType;
            // Fetch tasks carry no body; the fetch branches of doInBackground never read
            // mPostData.
            mPostData = null;
        }

        /**
         * @param callbackType - type to be used in callback
         */

        public NetworkAPITask(Context context, int callbackType, String url, String resultCallback,
                              String progressCallback, String postData) {
            mContext = context;
            mUrl = url;
            mResultCallback = resultCallback;
            mProgressCallback = progressCallback;
            // Post tasks never reach the cache branch; mSkipCached is read only by the string/JSON
            // fetch branch.
            mSkipCached = false;
            mCallbackType = callbackType;
            mPostData = postData;
        }

        public void execute() {
            // just("") is a one-item trigger. The first observeOn moves doInBackground onto an io
            // thread, the second moves onPostExecute onto the main thread, and subscribe starts
            // the chain. The returned Subscription is discarded.
            Observable.just("")
                    .observeOn(Schedulers.io())
                    .map(s -> doInBackground())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(this::onPostExecute)
                    .subscribe();
        }

        protected String[] doInBackground(Void... parms) {
            Log.d("Lernio", "NetworkAPITask started");
            String result = "", report = "";
            // Reset before the work, so for this run only onError, fired during the blocking calls
            // below, can set it.
            mError = false;
            switch (mCallbackType) {
                case JavaBridge.NETWORK_GET_STRING_CALLBACK:
                case JavaBridge.NETWORK_GET_JSON_CALLBACK:
                    // With skipCached, the data comes straight from the network under a WebWatcher
                    // entry whose report is returned. Otherwise FileFromUrlTask loads without
                    // refreshing the cached copy, and the file's contents become the result, with
                    // an empty report.
                    if (mSkipCached) {

                        int idWatch = LibCommonsCore.getWebWatcher().onCreate("getDataFromURL", mUrl);
                        result = Utils
                                .getDataFromURL(mContext, idWatch, mUrl, resultListener);
                        report = LibCommonsCore.getWebWatcher().getReport(idWatch);
                    } else {
                        String resultFile = FileFromUrlTask.with(mContext, mUrl)
                                .setMakeItVisible(false)
                                .setRefreshCached(false)
                                .setOnError(resultListener::onError)
                                .load();
                        // If load failed, onError has already set mError, so whatever is read here
                        // is not posted.
                        result = Utils.getJSONFromFile(resultFile);
                    }
                    break;

                case JavaBridge.NETWORK_GET_FILE_CALLBACK:
                case JavaBridge.NETWORK_GET_IMAGE_CALLBACK:
                    FileFromUrlTask.with(mContext, mUrl)
                            .setFileName(displayFileName)
                            .setRefreshCached(false)
                            .setOnError(resultListener::onError)
                            .load();
                    // This branch posts the requested url back as result, not the local path.
                    // Unlike the JSON branch, it does not call setMakeItVisible.
                    result = mUrl;
                    break;

                case JavaBridge.NETWORK_SEND_JSON_CALLBACK:
                    // This idWatch is a separate variable from the one above, which is scoped to
                    // the if block.
                    int idWatch = LibCommonsCore.getWebWatcher().onCreate("postToDataURL", mUrl);
                    result =
                            Utils.postDataToURL(mContext, idWatch, mUrl, mPostData, resultListener);
                    report = LibCommonsCore.getWebWatcher().getReport(idWatch);
                    break;

                case JavaBridge.NETWORK_SEND_MULTIPART_DATA_CALLBACK:
                    // Multipart posts create no WebWatcher entry, so their "report" stays empty.
                    result = Utils.postMultipartDataToURL(mContext, mUrl, mPostData, resultListener);
                    break;

                // Unknown callback types post an empty result and report.
                default:
                    break;
            }
            // Index 0 is the result and index 1 the report, the order onPostExecute reads them in.
            return new String[]{result, report};
        }

        protected String[] onPostExecute(String[] results) {
            // When onError fired, the error message is already posted, so the normal callback is
            // skipped. "url" lets the receiver match the reply to its request.
            if (!mError) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("url", mUrl);
                    object.put("callback", mResultCallback);
                    object.put("result", results[0]);
                    object.put("report", results[1]);
                    object.put("errorCode", 0);
                    mHandler.sendMessage(mHandler.obtainMessage(mCallbackType, object));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return results;
        }

        /**
         * Shared by every blocking call in doInBackground. Progress and data events are ignored;
         * only errors act.
         */
        public Utils.NetworkResultListener resultListener = new Utils.NetworkResultListener() {
            @Override
            public void onProgressChanged(int percent) {
            }

            @Override
            public void onError(int resultCode, long dataSize) {
                try {
                    // The listener's resultCode and byte count are only logged. The posted
                    // errorCode is always 1, "result" carries the url, and the message goes under
                    // NETWORK_ERROR_CALLBACK rather than the task's own type.
                    Log.e("Lernio", "NetworkAPITask ERROR url=" + mUrl + " errorCode=" + resultCode + " bytesRead=" +
                            dataSize);
                    mError = true;
                    JSONObject object = new JSONObject();
                    object.put("callback", mResultCallback);
                    object.put("result", mUrl);
                    object.put("errorCode", 1);
                    mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NETWORK_ERROR_CALLBACK, object));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDataLoaded(Context context, String data) {
            }
        };
    }
}
