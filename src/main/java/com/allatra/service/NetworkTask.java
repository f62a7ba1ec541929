/*
 * Runs one GET, POST or cached-file download off the UI thread and reports the outcome to a
 * listener, optionally showing a progress dialog and a retry prompt. The caller's flags bitmask is
 * decoded once in the constructor into final booleans. doInBackground passes an inner listener to
 * the loader; its callbacks fill mResult and mErrorCode, and the method returns mResult as they
 * left it. On a null result, onPostExecute either reports the failure or asks the user to retry,
 * which starts a fresh task with the same arguments. buildCommandUrl is a separate static helper
 * that builds a request URL from the API host, a command and query parameters, optionally with
 * user authentication values.
 */
package com.allatra.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.network.FileFromUrlTask;
import com.allatra.helper.Utils;

import java.util.Iterator;

public class NetworkTask extends AsyncTask<Void, Void, String> {
    /**
     * Flags are OR-ed together by callers. For example, FLAG_DISPLAY_PROGRESS |
     * FLAG_DISPLAY_PROGRESS_BAR is 0x24. FLAG_SEND_USER_INFO and FLAG_USE_STARHUB_API are read
     * only by buildCommandUrl.
     */
    public static final int NO_FLAGS = 0x00;
    public static final int FLAG_SEND_USER_INFO = 0x01;
    public static final int FLAG_USE_STARHUB_API = 0x02;
    public static final int FLAG_DISPLAY_PROGRESS = 0x04;
    public static final int FLAG_GET_CACHED_FILE = 0x08;
    public static final int FLAG_MAKE_FILE_VISIBLE = 0x10;
    public static final int FLAG_DISPLAY_PROGRESS_BAR = 0x20;
    public static final int FLAG_SUPPRESS_RETRY_DIALOG = 0x80;
    public static final int FLAG_REFRESH_CACHED = 0x100;
    public static final int FLAG_POST_DATA = 0x200;

    private final Context mContext;
    private final String mUrl;
    private final int mFlags;
    private final String mProgressTitle;
    private final String mProgressText;
    private final Utils.NetworkResultListener mResultListener;
    /**
     * Expected download size in bytes, used only to set the progress bar maximum in kilobytes.
     */
    private final int mFileSize;

    private final boolean mDisplayProgress;
    private final boolean mGetCachedFile;
    private final boolean mMakeFileVisible;
    private final boolean mShowProgressBar;
    private final boolean mSuppressRetryDialog;
    private final boolean mRefreshCached;

    private final boolean mIsPostCommand;
    /**
     * Sent as the request body only when FLAG_POST_DATA is set; it is otherwise passed on to retry
     * tasks unchanged.
     */
    private String mPostData;

    /**
     * Written by the inner listener during doInBackground and read back when the task finishes.
     * null means failure.
     */
    private String mResult;
    /**
     * Stays 0 unless the loader reports an error. It is handed to the listener's onError and
     * compared against the timeout code for the retry message.
     */
    private int mErrorCode;

    private ProgressDialog mProgressDlg;

    public NetworkTask(final Context context,
                       final String url,
                       final int flags,
                       final String progressTitle,
                       final String progressText,
                       final Utils.NetworkResultListener resultListener,
                       final int fileSize,
                       final String postData) {
        mContext = context;
        mUrl = url;
        mFlags = flags;
        mProgressTitle = progressTitle;
        mProgressText = progressText;
        mResultListener = resultListener;
        mFileSize = fileSize;

        // Testing with "> 0" works because every flag is a positive int below the sign bit.
        mDisplayProgress = ((flags & FLAG_DISPLAY_PROGRESS) > 0);
        mGetCachedFile = ((flags & FLAG_GET_CACHED_FILE) > 0);
        mMakeFileVisible = ((flags & FLAG_MAKE_FILE_VISIBLE) > 0);
        mShowProgressBar = ((flags & FLAG_DISPLAY_PROGRESS_BAR) > 0);
        mSuppressRetryDialog = ((flags & FLAG_SUPPRESS_RETRY_DIALOG) > 0);
        mRefreshCached = ((flags & FLAG_REFRESH_CACHED) > 0);
        mIsPostCommand = ((flags & FLAG_POST_DATA) > 0);
        mPostData = postData;
    }

    /**
     * With flags 0, command "list" and params {a="1"}, this gives
     * "<host>/service/list?a=1&SPID=<spid>". Values are read with getString, and the order of the
     * query parameters follows the Bundle's key iteration order.
     */
    public static String buildCommandUrl(final Context context, final String command, final Bundle params, final int flags) {
        Uri.Builder uriBuilder;
        if ((flags & FLAG_USE_STARHUB_API) > 0) {
            uriBuilder = Settings.getStarhubUri(context).buildUpon();
        } else {
            uriBuilder = Settings.getBaseUri(context).buildUpon();
        }
        uriBuilder.appendPath(command);

        if (params != null) {
            Iterator<String> it = params.keySet().iterator();

            while (it.hasNext()) {
                String key = it.next();
                String value = params.getString(key);
                uriBuilder.appendQueryParameter(key, value);
            }
        }

        final String SPID = Settings.getSPID(context);

        String userId;
        // The assignment inside the condition runs only when the flag is set, because &&
        // short-circuits. The three user parameters are added only if a user id exists.
        if (((flags & FLAG_SEND_USER_INFO) > 0) && (userId = Utils.getUserId(context)) != null) {
            // A millisecond timestamp that is passed with userId and SPID to Helper.getAuth, whose
            // result is sent as Auth.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String signature = Helper.getAuth(userId, timestamp, SPID);

            uriBuilder.appendQueryParameter("UserId", userId);
            uriBuilder.appendQueryParameter("Timestamp", timestamp);
            uriBuilder.appendQueryParameter("Auth", signature);
        }

        // SPID is always appended last, even as an empty string when there is no context.
        uriBuilder.appendQueryParameter("SPID", SPID);

        return (uriBuilder.build().toString());
    }

    @Override
    protected void onPreExecute() {
        // Clears any value left from an earlier run before the background work starts.
        mResult = null;
        if (mDisplayProgress) {
            showProgressDialog();
        }
    }

    @Override
    protected String doInBackground(final Void... params) {
        Log.d("Allatra", "NetworkTask started");
            // Adapts the loader's callbacks to this task's state. Progress is forwarded to the UI
            // thread, while data and errors are only stored for onPostExecute.
            final Utils.NetworkResultListener listener = new Utils.NetworkResultListener() {
            @Override
            public void onProgressChanged(final int kbytes) {
                // Progress may arrive on the worker thread, so dialog and listener updates are
                // posted to mHandler.
                mHandler.post(() -> {
                    if (mProgressDlg != null && mShowProgressBar) {
                        mProgressDlg.setProgress(kbytes);
                    }
                    if (mResultListener != null) {
                        mResultListener.onProgressChanged(kbytes);
                    }
                });

            }

            @Override
            public void onError(final int returnCode, final long bytesReceived) {
                // Clearing the result here means a later error overrides any data reported
                // earlier.
                mResult = null;
                mErrorCode = returnCode;
            }

            @Override
            public void onDataLoaded(final Context context, final String jsonString) {
                mResult = jsonString;
            }
        };

        // FLAG_POST_DATA takes priority, so FLAG_GET_CACHED_FILE and its visibility and refresh
        // flags are ignored for POST requests.
        if (!mIsPostCommand) {
            if (mGetCachedFile) {
                FileFromUrlTask.with(mContext, mUrl)
                        .setMakeItVisible(mMakeFileVisible)
                        .setRefreshCached(mRefreshCached)
                        .setOnError(listener::onError)
                        .setOnLoaded(listener::onDataLoaded)
                        .setOnProgress(listener::onProgressChanged)
                        .load();
            } else {
                // The plain GET and POST paths create their own web-watcher request id and pass it
                // to Utils. The cached-file path does not.
                int reqId = LibCommonsCore.getWebWatcher().onCreate("getDataFromURL", mUrl);
                Utils.getDataFromURL(mContext, reqId, mUrl, listener);
            }
        } else {
            int reqId = LibCommonsCore.getWebWatcher().onCreate("postDataToURL", mUrl);
            Utils.postDataToURL(mContext, reqId, mUrl, mPostData, listener);
        }
        return (mResult);
    }

    @Override
    protected void onPostExecute(final String result) {
        if (mDisplayProgress) {
            dismissProgressDialog();
        }
        boolean showRetryPrompt = (result == null);
        // A successful result, or a failure with FLAG_SUPPRESS_RETRY_DIALOG set, is reported at
        // once without a prompt.
        if (!showRetryPrompt || mSuppressRetryDialog) {
            reportResult(result);
        } else {
            try{
                // First we need to check whether the activity is finished. If it is finished then we cannot display the dialog on its context.
                // If creating the dialog still fails, the exception is caught and the result is reported directly.
                if(!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
                    Log.d("Allatra", "Activity has finished, cannot display AlertDialog");
                    reportResult(result);
                } else {
                    AlertDialog.Builder build = new AlertDialog.Builder(mContext);
                    String errorMsg = "Network error occured. Do you want to retry?";
                    // A timeout code takes precedence over the connectivity check. Otherwise the
                    // generic message is used.
                    if (mErrorCode == Utils.NETWORK_ERROR_TIMEOUT) {
                        errorMsg = String.format("Network error: %s. Do you want to retry?", "timeout waiting for server response");
                    } else if (!Utils.isConnected(mContext)) {
                        errorMsg = String.format("Network error: %s. Do you want to retry?", "device is not connected to internet");
                    }

                    build.setMessage(errorMsg);

                    // The dialog cannot be dismissed with Back, so the user must choose Retry or
                    // Cancel.
                    build.setCancelable(false);
                    build.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The new task has the same flags, so it shows its own progress and
                            // may prompt again. This task's failure is never reported when Retry
                            // is chosen.
                            new NetworkTask(mContext, mUrl, mFlags, mProgressTitle, mProgressText, mResultListener, mFileSize, mPostData).execute();
                        }
                    });
                    build.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface arg0, final int arg1) {
                            reportResult(result);
                        }
                    });
                    build.show();
                }
            } catch(Exception e) {
                Log.d("Allatra", "NetworkTask::onPostExecute exception is caught, probable reason is creating dialog window with context of app which is finished");
                e.printStackTrace();
                reportResult(result);
            }
        }
    }

    /**
     * A null result is reported as onError with the stored code and 0 bytes.
     */
    protected void reportResult(String result) {
        if (mResultListener != null) {
            if (result != null) {
                mResultListener.onDataLoaded(mContext, result);
            } else {
                mResultListener.onError(mErrorCode, 0);
            }
        }
    }

    /**
     * Cancellation only hides the dialog; the result listener is not notified.
     */
    @Override
    protected void onCancelled(final String result) {
        if (mDisplayProgress) {
            dismissProgressDialog();
        }
    }

    /**
     * The dialog is created on first use and reused on later calls. Title, text and style are set
     * only once.
     */
    private void showProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.show();
        } else {
            mProgressDlg = new ProgressDialog(mContext);
            mProgressDlg.setTitle(mProgressTitle);
            mProgressDlg.setMessage(mProgressText);
            mProgressDlg.setCancelable(false);
            if (mShowProgressBar) {
                mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDlg.setProgress(0);
                // Progress values arrive in kilobytes, so the maximum is converted too. For
                // example, 2,560,000 bytes gives 2500, and a size under 1024 gives 0.
                mProgressDlg.setMax(mFileSize / 1024);
            }
            mProgressDlg.show();
        }
    }

    private void dismissProgressDialog() {
        // Only called when mDisplayProgress is set, in which case onPreExecute has already created
        // the dialog.
        mProgressDlg.cancel();
    }

    // needed to report network result in UI thread
    protected Handler mHandler = new Handler();
}
