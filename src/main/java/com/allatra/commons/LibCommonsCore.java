/*
 * Holds the library's process-wide singleton, which owns one instance of each shared service.
 * Startup must call init with the Application before any static getter runs. init registers
 * assertion handlers, plus a debug log tree in debug builds, then builds the singleton once. The
 * constructor creates every service, wires the lifecycle monitor into the application and, in
 * debug, adds a logging analytics tracker. Each getter reads its field through get().
 */
package com.allatra.commons;

import android.app.Application;
import android.content.Context;

import com.allatra.commons.analytics.AnalyticsCore;
import com.allatra.commons.analytics.DebugTracker;
import com.allatra.commons.audio.AudioCore;
import com.allatra.commons.flow.FlowCore;
import com.allatra.commons.jsengine.JSEngineCore;
import com.allatra.commons.retrofit.RetrofitUtils;
import com.allatra.commons.statistics.PerformanceStatistics;
import com.allatra.commons.utils.LifeCycleMonitor;
import com.allatra.commons.utils.assertions.AssertionTracker;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.assertions.DebugAssertionHandler;
import com.allatra.commons.utils.network.watcher.WebWatcher;
import com.allatra.commons.utils.permissions.PermissionsCore;

import timber.log.Timber;

public class LibCommonsCore {

    /**
     * Set once by init and read by every getter through get().
     */
    private static LibCommonsCore INSTANCE;

    private final Context globalContext;

    private final WebWatcher webWatcher;
    private final DynamicApi dynamicApi;
    private final JSEngineCore jsEngineCore;
    private final PermissionsCore permissionsCore;
    private final PerformanceStatistics performanceCore;
    private final AnalyticsCore analyticsCore;
    private final AudioCore audioCore;
    private final FlowCore flow;
    private final LifeCycleMonitor lifeCycle;

    /**
     * The assertion handlers and debug tree are registered before the instance check, so they are
     * added again on every call to init, even one that keeps the existing instance.
     */
    public static void init(Application application, boolean debug) {
        Assertions.addAssertionHandler(new AssertionTracker());
        if (debug) {
            Timber.plant(new Timber.DebugTree());
            Assertions.addAssertionHandler(new DebugAssertionHandler());
        }

        if (Assertions.assertNull(INSTANCE)) return;

        // The Application is kept as the global context, so the stored context lives as long as
        // the process.
        INSTANCE = new LibCommonsCore(application, debug);
    }

    private LibCommonsCore(Application application, boolean debug) {
        globalContext = application;
        webWatcher = new WebWatcher();
        // The debug flag goes to RetrofitUtils, so the dynamic API is configured per build type.
        dynamicApi = RetrofitUtils.createDynamicApi(debug);
        jsEngineCore = new JSEngineCore();
        permissionsCore = new PermissionsCore();
        performanceCore = new PerformanceStatistics();
        analyticsCore = new AnalyticsCore();
        audioCore = new AudioCore();
        flow = new FlowCore();

        lifeCycle = new LifeCycleMonitor();
        // Registering here lets the monitor receive activity lifecycle callbacks for the whole
        // application from construction onward.
        application.registerActivityLifecycleCallbacks(lifeCycle);

        // Only the debug logging tracker is added here; any other tracker must be registered later
        // through getAnalyticsCore().
        if (debug) {
            analyticsCore.registerTracker(new DebugTracker());
        }

        Timber.d("Lib commons initialised.");
    }

    /**
     * Every public getter goes through this check, so init must have run before any getter is
     * called.
     */
    private static LibCommonsCore get() {
        Assertions.assertNonNull(INSTANCE);
        return INSTANCE;
    }

    public static Context getGlobalContext() {
        return get().globalContext;
    }

    public static JSEngineCore getJSEngineCore() {
        return get().jsEngineCore;
    }

    public static PermissionsCore getPermissionsCore() {
        return get().permissionsCore;
    }

    public static PerformanceStatistics getPerformanceCore() {
        return get().performanceCore;
    }

    public static AnalyticsCore getAnalyticsCore() {
        return get().analyticsCore;
    }

    public static AudioCore getAudioCore() {
        return get().audioCore;
    }

    public static DynamicApi getDynamicApi() {
        return get().dynamicApi;
    }

    public static WebWatcher getWebWatcher() {
        return get().webWatcher;
    }

    public static FlowCore getFlow() {
        return get().flow;
    }

    public static LifeCycleMonitor getLifecycleMonitor() {
        return get().lifeCycle;
    }
}
