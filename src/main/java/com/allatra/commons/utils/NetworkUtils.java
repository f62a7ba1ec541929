/*
 * Static helpers for HTTP work: reading a query parameter, a response code or a numeric header,
 * and opening a response body with gzip or deflate decoding. It also holds int codes that classify
 * network failures, and header names. getUncompressedInputStreamRX and getResponseCodeSilently
 * turn IOExceptions into NetworkException through NetworkException.propagate.
 */
package com.allatra.commons.utils;

import android.net.Uri;

import com.allatra.commons.exceptions.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;


@SuppressWarnings ("WeakerAccess")
public class NetworkUtils {

    // Timeouts are in milliseconds: 90,000 to connect and 60,000 for each read.
    public static final int  CONNECTION_TIMEOUT      = 1000 * 90;
    public static final int  READ_CHUNK_TIMEOUT      = 1000 * 60;
    public static final int  READ_FIRST_CHUNK_TIMEOUT = 1000 * 60;
    public static final boolean monitorNetworkQuality = true;

    // Media Player
    public static final int ERROR_MEDIA_INIT_PLAYBACK = 100;
    public static final int ERROR_MEDIA_PLAY = 101;

    // check network error
    public static final int NETWORK_NO_ERROR = 0;
    // Failure codes run from 0 to 6, but throwableToErrCode returns only 0, 1 or 3.
    public static final int NETWORK_ERROR_UNKNOWN = 1;
    public static final int NETWORK_ERROR_DATA_CORRUPT = 2;
    public static final int NETWORK_ERROR_TIMEOUT = 3;
    public static final int NETWORK_ERROR_NO_CONNECTION = 4;
    public static final int NETWORK_ERROR_WRITE_CACHE = 5;
    public static final int NETWORK_ERROR_RESOURCE_IS_MODIFIED = 6;

    public static final String SERVER_PROCESSING_TIME = "serverProcessingTime";
    public static final String ETAG = "ETag";
    public static final String CONTENT_LENGTH = "Content-Length";

    // Uri.getQueryParameter returns the first decoded value of the parameter, or null when the URL
    // lacks it.
    public static String getParamFromUrl(String url, String paramName) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(paramName);
    }

    public static int getResponseCodeSilently(HttpURLConnection connection) {
        // This stays 400 only if getResponseCode fails and NetworkException.propagate returns
        // instead of throwing.
        int responseCode = 400;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            NetworkException.propagate(e, NETWORK_ERROR_NO_CONNECTION);
        }
        return responseCode;
    }

    public static InputStream getUncompressedInputStreamRX(URLConnection connection) {
        try {
            return getUncompressedInputStream(connection);
        } catch (IOException e) {
            // E.g. an HTTP error status, whose stream can't be read: the network error code 1.
            throw NetworkException.propagate(e);
        }
    }

    public static InputStream getUncompressedInputStream(URLConnection connection) throws IOException {
        InputStream inputStream = connection.getInputStream();
        String encoding = connection.getContentEncoding();

        // The string literal comes first in each equalsIgnoreCase call, so a null Content-Encoding
        // falls through to the raw stream.
        if ("gzip".equalsIgnoreCase(encoding)) {
            return new GZIPInputStream(inputStream);
        }
        else if ("deflate".equalsIgnoreCase(encoding)) {
            // The default Inflater expects zlib-wrapped deflate data, as HTTP defines it.
            Inflater inflater = new Inflater();
            return new InflaterInputStream(inputStream, inflater);
        }

        return inputStream;
    }

    // A missing header yields 0. A header that is present but not numeric, such as "abc", makes
    // Long.parseLong throw NumberFormatException.
    public static long getHeader(URLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        if (value == null) {
            return 0L;
        }

        return Long.parseLong(value);
    }

    // java.net.SocketTimeoutException is not a TimeoutException, so it maps to
    // NETWORK_ERROR_UNKNOWN.
    public static int throwableToErrCode(Throwable err) {
        if (err == null) return NETWORK_NO_ERROR;

        // Subclasses of TimeoutException also map to the timeout code, because instanceof checks
        // the type hierarchy.
        if (err instanceof TimeoutException) {
            return NETWORK_ERROR_TIMEOUT;
        }

        return NETWORK_ERROR_UNKNOWN;
    }

}
