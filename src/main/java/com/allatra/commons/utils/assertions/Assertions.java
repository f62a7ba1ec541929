package com.allatra.commons.utils.assertions;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Static checks reported through the registered handlers. Each check returns true when the
 * assertion FAILED, so callers use it as a guard: {@code if (Assertions.assertNull(x)) return;}.
 */
public class Assertions {

    private static final List<AssertHandler> handlers = new ArrayList<>();

    /**
     * Set while handlers run, so a handler that asserts again (e.g. before init) does not recurse.
     */
    private static boolean reporting;

    public static void addAssertionHandler(AssertHandler handler) {
        handlers.add(handler);
    }

    public static boolean assertNull(Object obj) {
        return obj != null && report("Object %s is not null!", obj);
    }

    public static boolean assertNonNull(Object obj) {
        return obj == null && report("Object is null!");
    }

    public static boolean assertNonNull(Object obj, String format, Object... args) {
        return obj == null && report(format, args);
    }

    public static boolean assertInstanceOf(Object obj, Class<?> cls) {
        return !cls.isInstance(obj) && report("%s is not an instance of %s!",
                obj == null ? null : obj.getClass().getName(), cls.getName());
    }

    public static boolean assertInstanceOf(Object obj, Class<?> cls, String format, Object... args) {
        return !cls.isInstance(obj) && report(format, args);
    }

    public static boolean assertEquals(Object expected, Object actual, String format, Object... args) {
        boolean equal = expected == null ? actual == null : expected.equals(actual);
        return !equal && report(format, args);
    }

    public static boolean assertMainThread() {
        return Looper.myLooper() != Looper.getMainLooper() && report("Not on the main thread!");
    }

    public static boolean assertBackgroundThread() {
        return Looper.myLooper() == Looper.getMainLooper() && report("Not on a background thread!");
    }

    public static void fail(String format, Object... args) {
        report(format, args);
    }

    public static void fail(Throwable throwable, String message) {
        Timber.e(throwable, "Assertion failed: %s", message);
        if (reporting) return;
        reporting = true;
        try {
            for (AssertHandler handler : new ArrayList<>(handlers)) {
                handler.onAssert(throwable, message);
            }
        } finally {
            reporting = false;
        }
    }

    /**
     * Formats only when arguments are given, since some callers pass a pattern with no arguments.
     * Always returns true: the assertion failed.
     */
    private static boolean report(String format, Object... args) {
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        Timber.e("Assertion failed: %s", message);
        if (reporting) return true;
        reporting = true;
        try {
            for (AssertHandler handler : new ArrayList<>(handlers)) {
                handler.onAssert(message);
            }
        } finally {
            reporting = false;
        }
        return true;
    }
}
