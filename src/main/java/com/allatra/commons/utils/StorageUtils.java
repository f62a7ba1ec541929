/*
 * Groups file, asset, URL and JSON helpers around two shared Gson instances built once when the
 * class loads. Both register the DateUnit adapter. The reader also registers
 * AlwaysListTypeAdapterFactory, so every parse here goes through it, while all serialisation uses
 * the writer. Asset text can be read synchronously on a background thread. It can also be read
 * asynchronously: the work moves to the IO scheduler and the result comes back on the main thread.
 */
package com.allatra.commons.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.primitives.dateunit.DateUnit;
import com.allatra.commons.primitives.dateunit.DateUnitTypeAdapter;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.thirdparty.AlwaysListTypeAdapterFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@SuppressWarnings ("WeakerAccess")
public class StorageUtils {

    // Binary byte units: MB is 1,048,576 and GB is 1,073,741,824.
    public static final long KB = 1024;
    public static final long MB = 1024 * KB;
    public static final long GB = 1024 * MB;

    private static Gson writer = createGson(false, false);
    private static Gson reader = createGson(true, false);
    // matches() below needs the whole string to be a URL, not just to contain one.
    private static final Pattern WEB_URL_PATTERN = Pattern.compile(Patterns.WEB_URL.pattern());


    public static boolean isFile(String path) {
        File file = new File(path);
        // Also true for directories, since exists() checks either kind.
        return file.exists();
    }

    public static boolean isAsset(String path) {
        AssetManager assetManager = LibCommonsCore.getGlobalContext().getAssets();
        InputStream inputStream = null;
        try {
            // Any IOException, not only a missing file, counts as absence. Unlike isAssetExist,
            // this method has no thread check.
            inputStream = assetManager.open(path);
            if (inputStream != null) {
                inputStream.close();
            }
            return true;
        } catch (IOException ignored) { }
        return false;
    }

    public static boolean isWebLink(String url) {
        return WEB_URL_PATTERN.matcher(url).matches();
    }

    public static String getValidAssetPath(String path) {
        if (path.startsWith("file:///android_asset/")) {
            return path;
        }

        return "file:///android_asset/" + path;
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        return reader.fromJson(json, classOfT);
    }

    public static String toJson(Object object, Type type) {
        return writer.toJson(object, type);
    }

    public static String toJson(Object object) {
        return writer.toJson(object);
    }

    public static boolean isJson(String json) {
        // Only the outer shape is checked, so "{x}" passes although it is not valid JSON.
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // This comparison runs before trimming, so "null" passes but " null " goes on to fail the
        // bracket test below.
        if (json.equalsIgnoreCase("null")) {
            return true;
        }

        json = json.trim();
        if (json.isEmpty()) {
            return false;
        }

        char c1 = json.charAt(0);
        char c2 = json.charAt(json.length() - 1);

        // The brackets must pair, so "[}" is rejected.
        return (c1 == '[' && c2 == ']') || (c1 == '{' && c2 == '}');
    }

    public static List<String> parseAsArray(String json) {
        Type type = new TypeToken<List<String>>() {
        }.getType();
        return reader.fromJson(json, type);
    }

    public static Map<String, String> parseAsMap(String json) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return reader.fromJson(json, type);
    }

    public static String toJsonGeneric(Object object) {
        return writer.toJson(object);
    }

    public static String mapToJson(Map<String, String> map) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        return writer.toJson(map, type);
    }

    /////////////////////////////////////////////////////////////////////////
    // Loading strings from assets
    /////////////////////////////////////////////////////////////////////////

    public static void loadStringFromAssets(String path, Action1<String> observer) {
        // The first observeOn moves the map onto the IO scheduler, which the background-thread
        // assertion in the synchronous overload requires. The second observeOn delivers the text
        // to the observer on the main thread.
        Observable.just(path)
                .observeOn(Schedulers.io())
                .map(StorageUtils::loadStringFromAssets)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static String loadStringFromAssets(String path) {
        Assertions.assertBackgroundThread();
        Context context = LibCommonsCore.getGlobalContext();
        InputStream stream = null;
        try {
            stream = context.getAssets().open(path);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            // Rethrowing the checked IOException as unchecked lets this method serve as the Rx map
            // function.
            throw Exceptions.propagate(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    public static boolean isAssetExist(String path) {
        Assertions.assertBackgroundThread();
        Context context = LibCommonsCore.getGlobalContext();
        InputStream stream = null;
        try {
            stream = context.getAssets().open(path);
            return true;
        } catch (FileNotFoundException e1) {
            return false;
        } catch (IOException e) {
            throw Exceptions.propagate(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    // mapToValue adds the list adapter factory and pretiffy turns on pretty printing. Both shared
    // instances pass false for pretiffy.
    private static Gson createGson(boolean mapToValue, boolean pretiffy) {
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(DateUnit.class, new DateUnitTypeAdapter());

        if (mapToValue) {
            builder.registerTypeAdapterFactory(new AlwaysListTypeAdapterFactory<>());
        }

        if (pretiffy) {
            builder.setPrettyPrinting();
        }

        return builder.create();
    }
}
