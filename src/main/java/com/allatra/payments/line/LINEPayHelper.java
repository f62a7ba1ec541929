/*
 * Runs one HTTP request to a given URL on a background thread and hands the response body to a
 * listener on the main thread. request builds a NetworkAsyncTask holding the URL and listener and
 * starts it. doInBackground connects, reads the whole body as text, reports status, duration and
 * body length to the shared analytics core, and returns the text. onPostExecute then passes that
 * text to the listener.
 */
package com.allatra.payments.line;

import android.os.AsyncTask;
import android.util.Log;

import com.allatra.commons.LibCommonsCore;
import com.allatra.helper.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LINEPayHelper {

    /**
     * From API level 11 the task is put on the shared thread pool so several requests can run at
     * once; older levels use plain execute().
     */
    private static void executeTask(NetworkAsyncTask task) {
        if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 11) {
            task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    public static void request(String url, Utils.NetworkResultListener resultListener) {
        NetworkAsyncTask task = new NetworkAsyncTask(url, resultListener);
        executeTask(task);
    }

    private static class NetworkAsyncTask extends AsyncTask<Void, Void, String> {

        String mUrl;
        Utils.NetworkResultListener mResultListener;

        NetworkAsyncTask(final String url, Utils.NetworkResultListener resultListener) {
            super();

            mUrl = url;
            mResultListener = resultListener;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("LINE Pay", result);
            // With no listener the result is only logged and then dropped.
            if (null != mResultListener) {
                if (result != null) {
                    mResultListener.onDataLoaded(null, result);
                } else {
                    mResultListener.onError(1, 0);
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                System.out.println("Sending POST to LINE Pay: " + mUrl);
                URL request = new URL(mUrl);
                int responseCode;
                String responseMessage;

                HttpURLConnection conn = (HttpURLConnection) request.openConnection();

                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Timing starts before connect(), so the duration sent to analytics covers
                // connecting, waiting for the status line and reading the whole body.
                long startTime = System.currentTimeMillis();

                conn.connect();
                responseCode = conn.getResponseCode();
                responseMessage = conn.getResponseMessage();
                BufferedReader br;
                StringBuffer sb = null;
                Log.d("LINE Pay", "Response Code : " + responseCode);


                // For error statuses of 400 and above HttpURLConnection throws here, so such
                // responses end in the catch below rather than being read.
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String output;
                sb = new StringBuffer();

                // readLine strips line breaks, so a body of several lines is joined with nothing
                // between them, and the length sent to analytics counts only the remaining
                // characters.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                br.close();


                Log.d("LINE Pay", sb.toString());
                long requestDuration = (System.currentTimeMillis() - startTime);
                LibCommonsCore.getAnalyticsCore().trackNetworkActivity(conn.getURL().toString(), responseCode, responseMessage, requestDuration, sb.length());
                return sb.toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }
}
