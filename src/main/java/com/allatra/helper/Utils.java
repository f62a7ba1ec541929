/*
 * Static helpers for an Android app. They cover the user id and UI language kept in default shared
 * preferences, connectivity checks, blocking HTTP GET, form POST and multipart POST requests,
 * reading text from files and streams, package version data, clearing caches and the database, and
 * checking installed packages. Both request paths share the same setup: the URL is passed through
 * Mvo.toMVO, connect and read timeouts are 90 seconds, and https connections get a TLS socket
 * factory. Both report to LibCommonsCore analytics, and processDataURL also reports to its web
 * watcher. Results reach callers as the return value and through NetworkResultListener callbacks
 * on the calling thread. getUserLanguage saves its answer on the first call, so later calls return
 * the saved value.
 */
package com.allatra.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.LogUtils;
import com.allatra.commons.utils.NetworkUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.network.CheckNetworkOperationTimeoutTask;
import com.allatra.libqoocotalk.R;
import com.allatra.platformapi.DatabaseAPI;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Collection of helper functions
 */
public class Utils {

    /**
     * Error codes passed to NetworkResultListener.onError. postMultipartDataToURL reports every
     * failure as NETWORK_ERROR_UNKNOWN, while processDataURL takes its codes from
     * NetworkUtils.throwableToErrCode.
     */
    public static final int NETWORK_ERROR_UNKNOWN = 1;
    public static final int NETWORK_ERROR_DATA_CORRUPT = 2;
    public static final int NETWORK_ERROR_TIMEOUT = 3;
    public static final int NETWORK_ERROR_NO_CONNECTION = 4;
    /**
     * Return values of getOrientation; unlike the error codes these are not final.
     */
    public static int ORIENTATION_LANDSCAPE = 1;
    public static int ORIENTATION_PORTRAIT = 0;
    /**
     * Fallback that getAvailableLang returns whenever the device locale matches no supported
     * language.
     */
    static final String DEFAULT_LANGUAGE = "en_US";

    /**
     * Retrieves user id from the shared preferences
     *
     * @param app application context
     * @return user id
     */
    public static String getUserId(Context app) {
        // A null context returns null, while a context with no stored id returns the empty string,
        // so callers can see two different "no id" values.
        if (app == null) {
            return null;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        return pref.getString(app.getString(R.string.userid_key), "");
    }

    /**
     * Retrieves current user language
     *
     * @param app application context
     * @return user language (like: en_EN, etc.)
     */
    public static String getUserLanguage(Context app) {
        // On the first call the language is resolved from the device locale and saved; later calls
        // return the saved value without looking at the current locale.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        String key = app.getString(R.string.user_language_key);
        String langListKey = app.getString(R.string.user_language_list);
        String initialLang = app.getString(R.string.initial_system_language);
        // Locale.toString gives forms like "en_US" or "in_ID", which match the keys compared in
        // getAvailableLang.
        String lang = Locale.getDefault().toString();
        String langList = pref.getString(langListKey, "");
        String oldLang = pref.getString(initialLang, "");
        // Whether the key exists, not its value, marks the first call, so a stored empty string
        // would be returned as is.
        if (!pref.contains(key)) {
            SharedPreferences.Editor editor = pref.edit();
            String availableLang = getAvailableLang(lang, langList);
            editor.putString(key, availableLang);
            // The raw device locale, before normalisation and fallback, is stored under the key
            // read from R.string.initial_system_language. commit() writes synchronously, so both
            // values are on disk before this returns.
            editor.putString(initialLang, lang);
            editor.commit();
            lang = availableLang;
        } else {
            lang = pref.getString(key, lang);
        }
        return lang;
    }

    /**
     * Maps a device locale to a supported one, comparing without regard to case after rewriting
     * "in_ID" to "id_ID" on both sides. Example: "in_ID" becomes "id_ID", matches the built-in
     * list and is returned; "fr_FR" matches nothing and yields DEFAULT_LANGUAGE.
     */
    private static String getAvailableLang(String language, String langList) {
        String normalizedLanguage = language.replace("in_ID", "id_ID");
        //Check against the list_language from API
        if (!TextUtils.isEmpty(langList)) {
            try {
                JSONArray jsonLangList = new JSONArray(langList);
                for (int i = 0; i < jsonLangList.length(); i++) {
                    JSONObject lang = jsonLangList.getJSONObject(i);
                    String langObject = lang.getString("locale").replace("in_ID", "id_ID");
                    // The caller's normalised string is returned, not the list's spelling, so the
                    // device locale's casing is kept.
                    if (langObject.equalsIgnoreCase(normalizedLanguage)) {
                        return normalizedLanguage;
                    }
                }
                return DEFAULT_LANGUAGE;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Consider default list
        String[] locales = new String[]{
                "zh_CN", "zh_TW", "en_US", "id_ID", "ms_MY", "th_TH", "vi_VN", "ja_JP", "ko_KR", "ar_SA"
        };
        for (String objectLang : locales) {
            if (objectLang.equalsIgnoreCase(normalizedLanguage)) {
                return normalizedLanguage;
            }
        }
        return DEFAULT_LANGUAGE;
    }

    /**
     * Returns true if the device is connected to a working network
     *
     * @param context application context
     * @return true if connected
     */
    public static boolean isConnected(Context context) {
        // Every failure path, including a missing service or any exception, reports false.
        // isConnectedOrConnecting also counts a network that is still being set up as connected.
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cManager != null) {
                NetworkInfo nInfo = cManager.getActiveNetworkInfo();
                if (nInfo != null) {
                    return nInfo.isConnectedOrConnecting();
                } else {
                    return false;
                }

            } else {
                return false;
            }

        } catch (Exception exc) {

        }

        return false;
    }

    /**
     * Posts data to the URL. The request runs on the calling thread.
     *
     * @param context  application context
     * @param reqCode  unique request code
     * @param url      URL to load
     * @param postData data to post
     * @param listener listener to return the results to
     * @return string from the URL
     */
    public static String postDataToURL(Context context, int reqCode, String url,
                                       String postData, NetworkResultListener listener) {
        return processDataURL(context, reqCode, url, postData, listener);
    }

    /**
     * Loads data from the URL. The request runs on the calling thread.
     *
     * @param reqCode  unique request code
     * @param url      URL to load
     * @return string from the URL
     */
    public static String getDataFromURL(Context context, int reqCode, String url, NetworkResultListener listener) {
        return processDataURL(context, reqCode, url, null, listener);
    }

    /**
     * Shared body of getDataFromURL and postDataToURL: a null postData means GET, otherwise a
     * form-encoded POST. Returns the body as text, or null after any exception. A given listener
     * gets either onDataLoaded or onError after the connection is closed, and the web watcher then
     * gets onFinish.
     */
    public static String processDataURL(Context context, int reqCode, String url, String postData, NetworkResultListener listener) {
        Log.v("Allatra", "processDataURL: " + url);
        // The https check below tests the rewritten URL, while the log line above shows the URL as
        // passed in.
        url = Mvo.toMVO(url);

        HttpURLConnection conn = null;
        String result = null;
        Throwable throwable = null;
        long totalBytes = 0;
        CheckNetworkOperationTimeoutTask checkTimeoutTask = null;
        try {
            URL obj = new URL(url);
            conn = (HttpURLConnection) obj.openConnection();
            // Both limits are 90 seconds; a stalled connect or read surfaces as
            // SocketTimeoutException, which has its own catch below.
            conn.setConnectTimeout(90000);
            conn.setReadTimeout(90000);

            if (url.startsWith("https://")) {
                // Initialising with null key and trust managers makes SSLContext use the platform
                // defaults for both.
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, new SecureRandom());

                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
            }

            if (postData != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestMethod("POST");

                // OutputStreamWriter without a charset encodes postData with the platform default,
                // which is UTF-8 on Android.
                OutputStreamWriter output = new OutputStreamWriter(conn.getOutputStream());
                output.write(postData);
                output.flush();
                output.close();
            }

            // The watchdog is armed with 90000 ms around connect(), then re-armed with 60000 ms
            // before each read and stopped after it, so each blocking step gets its own limit. The
            // finally block stops it on every exit path.
            checkTimeoutTask = new CheckNetworkOperationTimeoutTask(conn);
            checkTimeoutTask.start(90000);
            // The request size reported is postData.length(), a count of chars, or 0 for a GET.
            LibCommonsCore.getWebWatcher().onWillConnect(reqCode, postData == null ? 0 : postData.length());
            long startTime = System.currentTimeMillis();
            conn.connect();
            checkTimeoutTask.stop();
            LibCommonsCore.getWebWatcher().onConnected(reqCode, NetworkUtils.getHeader(conn, "serverProcessingTime"),
                    NetworkUtils.getHeader(conn, "Content-Length"));
            // The status is only logged here, and the body is read whatever it is, unlike
            // postMultipartDataToURL, which requires 200.
            Log.v("Allatra", "response code: " + conn.getResponseCode() + " response message: " + conn.getResponseMessage());

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // totalBytes counts the bytes read from the stream returned by
            // NetworkUtils.getUncompressedInputStream.
            InputStream in = NetworkUtils.getUncompressedInputStream(conn);
            byte[] buffer = new byte[1024];
            int write = 0;
            checkTimeoutTask.start(60000);
            totalBytes = 0;
            // read returns -1 at end of stream, which ends the loop; with a 1024-byte buffer it
            // does not return 0.
            while ((write = in.read(buffer)) > 0) {
                // totalBytes is 0 only before the first chunk is added, so onFirstChunkReceived
                // fires once per request.
                if (totalBytes == 0) {
                    LibCommonsCore.getWebWatcher().onFirstChunkReceived(reqCode);
                }
                checkTimeoutTask.stop();
                os.write(buffer, 0, write);
                // Progress is divided by 1024, so 3000
                // bytes received reports 2.
                totalBytes += write;
                if (listener != null) {
                    listener.onProgressChanged((int) totalBytes / 1024);
                }
                checkTimeoutTask.start(60000);
            }
            checkTimeoutTask.stop();
            LibCommonsCore.getWebWatcher().onLoaded(reqCode, totalBytes);
            // new String without a charset decodes with the platform default, which is UTF-8 on
            // Android.
            result = new String(os.toByteArray());
            os.close();
            long endTime = System.currentTimeMillis();
            long timeElapsed = endTime - startTime;
            // Analytics gets the connection's final URL, which can differ from the requested one
            // after redirects. The elapsed time runs from just before connect() to the end of the
            // body read.
            LibCommonsCore.getAnalyticsCore().trackNetworkActivity(conn.getURL().toString(), conn.getResponseCode(),
                    conn.getResponseMessage(), timeElapsed, totalBytes);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throwable = e;
            LibCommonsCore.getAnalyticsCore().trackNetworkError(e, "processDataURL timeout");
        } catch (Exception e) {
            e.printStackTrace();
            throwable = e;
            LibCommonsCore.getAnalyticsCore().trackNetworkError(e, "processDataURL exception");
        } finally {
            if (checkTimeoutTask != null) {
                checkTimeoutTask.stop();
            }
            // The watcher's onError runs in finally, before the listener hears of the failure.
            if (throwable != null) {
                LibCommonsCore.getWebWatcher().onError(reqCode, throwable);
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Callbacks run after disconnect, on the calling thread. On failure bytesReceived is what
        // the read loop counted before the exception, for example 5120 after five full buffers.
        if (listener != null) {
            if (throwable == null) {
                Log.v("Allatra", "Response: " + result);
                listener.onDataLoaded(context, result);
            } else {
                final int errCode = NetworkUtils.throwableToErrCode(throwable);
                listener.onError(errCode, totalBytes);
            }
        }
        LibCommonsCore.getWebWatcher().onFinish(reqCode);

        return result;
    }

    /**
     * Posts multipart data to the URL. The request runs on the calling thread.
     *
     * @param context  application context
     * @param url      URL to load
     * @param postData data to post
     * @param listener listener to return the results to
     * @return string from the URL
     */
    public static String postMultipartDataToURL(Context context, String url,
                                                String postData, NetworkResultListener listener) {

        // Expects postData as JSON like
        // {"boundary":"B","parts":[{"name":..,"value":..,"encoding":"base64","filename":..,"contentType":..}]}.
        // The body is returned only for status 200. onDataLoaded is called only when neither a
        // non-200 status nor an exception occurred. This path has no watchdog and no web watcher
        // reporting.
        Log.v("Allatra", "postMultipartDataToURL: " + url);
        url = Mvo.toMVO(url);

        // Starting from "" makes every failure return the empty string here, whereas
        // processDataURL returns null.
        String result = "";
        boolean isError = false;
        long totalBytes = 0;
        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            conn.setConnectTimeout(90000);
            conn.setReadTimeout(90000);

            if (url.startsWith("https://")) {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, new SecureRandom());

                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setSSLSocketFactory(sslcontext.getSocketFactory());
            }

            if (postData != null) {
                JSONObject multipart = new JSONObject(postData);
                // optString returns "" when "boundary" is absent, and that empty boundary is then
                // used as is.
                String boundary = multipart.optString("boundary");

                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setRequestMethod("POST");

                DataOutputStream output = new DataOutputStream(conn.getOutputStream());

                // The whole body is assembled in memory and written in one call, so memory use
                // grows with the decoded size of all parts.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // A missing "parts" array leaves parts null; the resulting NullPointerException is
                // caught below and reported as NETWORK_ERROR_UNKNOWN.
                JSONArray parts = multipart.optJSONArray("parts");
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = (JSONObject) parts.get(i);

                    String name = part.getString("name");
                    String value = part.getString("value");
                    // optString yields "" for absent keys, so encoding.equals cannot throw here,
                    // and a part without "encoding" is sent as a plain text field.
                    String encoding = part.optString("encoding");
                    String filename = part.optString("filename");
                    String contentType = part.optString("contentType");

                    StringBuffer sbValue = new StringBuffer();
                    sbValue.append("--");
                    sbValue.append(boundary);
                    sbValue.append("\r\n");
                    sbValue.append("Content-Disposition: form-data; name=\"");
                    sbValue.append(name);
                    sbValue.append("\"");

                    // Base64 parts become file parts. Example: name "avatar", filename "a.png" and
                    // no contentType give "--B", then Content-Disposition: form-data;
                    // name="avatar"; filename="a.png", then Content-Type:
                    // application/octet-stream, a blank line and the decoded bytes. Base64.decode
                    // throws IllegalArgumentException on bad input, and the outer catch turns that
                    // into an error callback.
                    if (encoding.equals("base64")) {
                        byte base64[] = Base64.decode(value, Base64.DEFAULT);
                        if (contentType == null || contentType.length() == 0) {
                            contentType = "application/octet-stream";
                        }
                        sbValue.append("; filename=\"");
                        sbValue.append(filename);
                        sbValue.append("\"\r\n");
                        sbValue.append("Content-Type: ");
                        sbValue.append(contentType);
                        sbValue.append("\r\n\r\n");
                        baos.write(sbValue.toString().getBytes());

                        baos.write(base64);
                    } else {
                        // Plain fields carry no filename or Content-Type; the value is encoded as
                        // UTF-8 together with its header lines.
                        sbValue.append("\r\n\r\n");
                        sbValue.append(value);
                        baos.write(sbValue.toString().getBytes("UTF-8"));
                    }

                    // Each part ends with CRLF before the next boundary; the closing delimiter
                    // below puts "--" after the boundary to end the body.
                    baos.write("\r\n".getBytes());
                }

                baos.write(("--" + boundary + "--\r\n").getBytes());

                output.write(baos.toByteArray());
                output.flush();
                output.close();
            }

            long startTime = System.currentTimeMillis();
            conn.connect();
            Log.v("Allatra", "response code: " + conn.getResponseCode() + " response message: " + conn.getResponseMessage());

            // Only exactly 200 counts as success; any other code, including other 2xx codes, takes
            // the error branch.
            if (conn.getResponseCode() == 200) {

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                InputStream in = NetworkUtils.getUncompressedInputStream(conn);
                byte[] buffer = new byte[1024];
                int write = 0;
                while ((write = in.read(buffer)) > 0) {
                    os.write(buffer, 0, write);
                    totalBytes += write;
                    if (listener != null) {
                        listener.onProgressChanged((int) totalBytes / 1024);
                    }
                }
                result = new String(os.toByteArray());
                os.close();

            } else {
                // adding for debugging
                DataInputStream in = new DataInputStream(conn.getErrorStream());
                // The error stream is only logged line by line, and the listener gets
                // NETWORK_ERROR_UNKNOWN with 0 bytes whatever the status. A null error stream
                // makes readLine throw, so the catch below reports the failure instead.
                String line;
                while ((line = in.readLine()) != null) {
                    Log.d("Allatra", line);
                }
                in.close();
                isError = true;
                if (listener != null) {
                    listener.onError(NETWORK_ERROR_UNKNOWN, 0);
                }
            }

            // Timing runs from just before connect() to here, covering the body read on success or
            // the error-stream logging otherwise.
            long endTime = System.currentTimeMillis();
            long timeElapsed = endTime - startTime;
            LibCommonsCore.getAnalyticsCore().trackNetworkActivity(conn.getURL().toString(), conn.getResponseCode(),
                    conn.getResponseMessage(), timeElapsed, totalBytes);
        } catch (Exception e) {
            // bytesReceived here is the count read before the failure, or 0 if it failed before
            // any body arrived.
            e.printStackTrace();
            if (listener != null) {
                listener.onError(NETWORK_ERROR_UNKNOWN, totalBytes);
            }
            isError = true;
            LibCommonsCore.getAnalyticsCore().trackNetworkError(e, "postMultipartDataToURL exception");
        }
        Log.v("Allatra", "Response: " + result);

        // isError keeps onDataLoaded from following an onError call made above.
        if (listener != null && !isError) {
            listener.onDataLoaded(context, result);
        }
        return result;
    }


    /**
     * Returns a JSON string from file
     *
     * @param filename file name
     * @return string from file
     */
    public static String getJSONFromFile(String filename) {
        // An empty or nonexistent file (File.length is 0 for both) yields "" and its path is
        // deleted. A FileNotFoundException or a read error in getJSONFromStream also yields "".
        // The stream opened here is closed in finally.
        InputStream ins = null;
        String json = "";
        try {
            File inFile = new File(filename);
            if ((int) inFile.length() <= 0) {
                inFile.delete();
                return json;
            }
            ins = new FileInputStream(filename);
            json = getJSONFromStream(ins);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * Returns a JSON string from stream
     *
     * @param ins input stream
     * @return string from stream
     */
    public static String getJSONFromStream(InputStream ins) {
        // Reads to end of stream and decodes with the platform default charset; the text is not
        // parsed or checked as JSON. The caller's stream is left open; only the internal buffer is
        // closed.
        ByteArrayOutputStream os = null;
        try {
            byte[] buffer = new byte[1024];
            int write = 0;
            os = new ByteArrayOutputStream();
            while ((write = ins.read(buffer)) != -1) {
                os.write(buffer, 0, write);
            }
            return new String(os.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns ORIENTATION_LANDSCAPE when the smaller screen side is at least 552dp,
     * ORIENTATION_PORTRAIT otherwise
     *
     * @param context application context
     * @return ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT
     */
    public static int getOrientation(Context context){
        // The result depends on the smaller screen side in dp, not on the current rotation.
        // Example: 1200x1920 px at density 2.0 gives 600 dp and ORIENTATION_LANDSCAPE; 1080x2340
        // px at density 2.75 gives about 392.7 dp and ORIENTATION_PORTRAIT.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(m);
        float screenWidth = Math.min(m.heightPixels, m.widthPixels) / m.density;
        if (screenWidth >= 552) {
            return ORIENTATION_LANDSCAPE;
        }else {
            return ORIENTATION_PORTRAIT;
        }
    }


    /**
     * Gets app's major (the second part of the version string, i.e. 1.2.3) version
     *
     * @param context application context
     * @return version number, like 2 for version "1.2.3" etc.
     */
    public static int getMajorVersion(Context context) {
        // Stays 1 when the version name has fewer than two dot-separated parts, or when any
        // exception is caught, such as parseInt failing on a non-numeric second part. Example:
        // "1.2.3" splits into ["1","2","3"] and yields 2; "5" yields 1.
        int version = 1;
        try {
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String[] components = appVersion.split("\\.");
            if (components.length >= 2) {
                version = Integer.parseInt(components[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Gets app's build version from the package manager
     *
     * @param context application context
     * @return version integer
     */
    public static int getBuildVersion(Context context) {
        // Returns 0 only when the package manager cannot find this app's own package.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Gets app's version name from the package manager
     *
     * @param context application context
     * @return version name string
     */
    public static String getBuildVersionName(Context context) {
        String ver = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = pi.versionName;
            String build = "." + String.valueOf(pi.versionCode);

            if(!ver.endsWith(build))
                ver += build;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ver;
    }

    /**
     * Clears the WebView cache and the internal cache directory. With clearDatabase it also
     * empties the external cache directory recursively, clears the database through DatabaseAPI,
     * logs the elapsed time and shows a toast unless silent. Without clearDatabase there is no log
     * line or toast. except is passed to every folder pass and is itself never deleted.
     */
    public static void clearCache(Context context, boolean clearDatabase, boolean silent, File except) {
        // Returns without doing anything when called off the main thread, which the WebView and
        // the toast below need.
        if (Assertions.assertMainThread()) {
            return; //do not allow to clear cache off the main thread
        }
        long start = System.nanoTime();
        // WebView.clearCache clears the cache shared by all of the app's WebViews, and true also
        // removes its disk files.
        WebView wv = new WebView(context);
        wv.clearCache(true);
        // With andDir false only entries directly inside the cache dir are deleted; a subdirectory
        // goes only if already empty, since File.delete fails on non-empty directories.
        clearCacheFolder(context.getCacheDir(), false, except);
        if (clearDatabase) {
            //clear all files in 'external' cache dir
            clearCacheFolder(context.getExternalCacheDir(), true, except);

            //clear database
            DatabaseAPI.getInstance(context).clearDB();
            Timber.d("clear cache finished in %s", LogUtils.nanosToReadable(System.nanoTime() - start));
            if (!silent) {
                Toast.makeText(context, Localization.getLocalizedText(context, "CacheCleared"), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Returns how many files and directories were deleted, including those removed by recursive
     * calls. With andDir true each subdirectory is emptied before its own delete is tried. The
     * except check comes after recursion, so when except is a directory and andDir is true its
     * contents are removed and only the directory entry is kept. A null or non-directory dir
     * returns 0.
     */
    public static int clearCacheFolder(final File dir, final boolean andDir, final File except) {
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // listFiles returns null for a directory it cannot read, and the resulting
                // exception is logged below. Deletions counted before any exception are still
                // returned.
                for (File file : dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (andDir && file.isDirectory()) {
                        deletedFiles += clearCacheFolder(file, true, except);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs must be deleted first
                    if ((except != null && except.equals(file)) || !file.delete()) {
                        continue;
                    }

                    deletedFiles++;
                }
            } catch (Exception e) {
                Log.e("Allatra", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Checks if an app is installed or not
     *
     * @param context     application context
     * @param packageName app package name
     * @return boolean is installed or not
     */
    public static boolean checkIfAppInstalled(Context context, String packageName) {
        // Scans each installed application's package name for an exact, case-sensitive match and
        // stops at the first one. The list holds only packages visible to this app under the
        // platform's package visibility rules.
        boolean appInstalled = false;
        final PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> l = packageManager.getInstalledApplications(0);
        for (int i = 0; i < l.size(); i++) {
            String str = l.get(i).packageName;
            if (packageName.equals(str)) {
                appInstalled = true;
                break;
            }
        }
        return appInstalled;
    }

    /**
     * A callback listener for network requests
     */
    public interface NetworkResultListener {

        /**
         * Method to return the result after the server call is finished
         *
         * @param result result string
         */
        void onDataLoaded(Context context, String result);

        /**
         * Method to report download progress
         *
         * @param progressKb downloaded progress in kilo bytes
         */
        void onProgressChanged(int progressKb);

        /**
         * Callback for errors
         *
         * @param code      error code
         * @param bytesReceived the number of bytes received before the error
         */
        void onError(final int code, final long bytesReceived);
    }
}
