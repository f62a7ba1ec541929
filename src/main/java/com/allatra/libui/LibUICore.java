/*
 * Holds the UI library's process-wide singletons: batch storage, batch data storage, the event
 * core, and an observer of the current ScreenManager. init builds the instance once from a
 * Context. Every static accessor goes through get(), which asserts that init has already run.
 * Screen managers are attached and detached through registerScreenManager and
 * unregisterScreenManager, which assert that they alternate: registering while one is set, or
 * unregistering when none is, fails the assertion.
 */
package com.allatra.libui;

import android.content.Context;
import android.util.DisplayMetrics;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.valueobserver.OneTimeValueObserver;
import com.allatra.commons.utils.valueobserver.ValueObserver;
import com.allatra.libui.events.EventCore;
import com.allatra.libui.screenmanager.ScreenManager;
import com.allatra.libui.storage.batch.BatchStorage;
import com.allatra.libui.storage.batchdata.BatchDataStorage;

import timber.log.Timber;

public class LibUICore {
    /**
     * Set once by init and read by every static accessor through get().
     */
    private static LibUICore INSTANCE;
    private final BatchStorage batchStorage;
    private final BatchDataStorage batchDataStorage;
    private final EventCore eventCore;

    /**
     * Holds the currently registered ScreenManager, or null between unregister and the next
     * register.
     */
    private ValueObserver<ScreenManager> screenManagerObserver = new OneTimeValueObserver<>();

    private LibUICore(Context context) {
        batchStorage = new BatchStorage(context);
        batchDataStorage = new BatchDataStorage();
        eventCore = new EventCore();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Timber.d("Lib UI initialised.");
        Timber.d("initialization with density=%s dpi=%s xdpi=%s ydpi=%s", metrics.density, metrics.densityDpi, metrics.xdpi, metrics.ydpi);
    }

    /**
     * A repeated call fails the assertion and returns, so the first instance and its storages are
     * kept.
     */
    public static void init(Context context) {
        if (Assertions.assertNull(INSTANCE)) {
            return;
        }
        // Only BatchStorage receives the context; the other two parts are created without it.
        INSTANCE = new LibUICore(context);
    }

    /**
     * Asserts initialisation; calling any accessor before init fails this assertion.
     */
    private static LibUICore get() {
        Assertions.assertNonNull(INSTANCE);
        return INSTANCE;
    }

    public static BatchStorage getBatchStorage() {
        return get().batchStorage;
    }

    public static BatchDataStorage getBatchDataStorage() {
        return get().batchDataStorage;
    }

    public static EventCore getEventCore() {
        return get().eventCore;
    }

    public static ValueObserver<ScreenManager> getScreenManagerObserver() {
        return get().screenManagerObserver;
    }

    /**
     * Asserts that no manager is currently set before storing the new one.
     */
    public static void registerScreenManager(ScreenManager screenManager) {
        Assertions.assertNull(get().screenManagerObserver.getValue());
        get().screenManagerObserver.setValue(screenManager);
    }

    /**
     * Asserts that a manager is set, then clears it to null.
     */
    public static void unregisterScreenManager() {
        Assertions.assertNonNull(get().screenManagerObserver.getValue());
        get().screenManagerObserver.setValue(null);
    }
}
