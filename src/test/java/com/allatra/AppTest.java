package com.allatra;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.allatra.commons.LibCommonsCore;
import com.allatra.content.AllatraProvider;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libsocial.LibSocialCore;
import com.allatra.libui.LibUICore;
import com.allatra.platformapi.DatabaseAPI;
import com.allatra.platformapi.JavaBridge;
import com.allatra.platformapi.VoipAPITest;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started as Android starts it: the Application from the manifest, then the launcher
 * activity from a launcher intent, on the host's Device; the test plays the page through the
 * registered javaBridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, Device.Video.class, Device.Track.class, VoipAPITest.FrameworkResultReceiver.class})
public abstract class AppTest {
    protected ActivityController<CocosActivity> controller;
    protected CocosActivity activity;
    protected JavaBridge.JavaScriptInterface js;

    @Before
    public void startApp() throws Exception {
        // Robolectric keeps statics between tests; the app starts once per process on a device.
        // Where Robolectric's own start of this Application brought commons up, its activity
        // monitor goes too, so that each activity event reaches the app once.
        Application application = RuntimeEnvironment.getApplication();
        Object commons = field(LibCommonsCore.class, "INSTANCE").get(null);
        if (commons != null) {
            application.unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) field(LibCommonsCore.class, "lifeCycle").get(commons));
        }
        for (Class<?> core : new Class<?>[]{LibCommonsCore.class, LibUICore.class, LibSocialCore.class}) {
            field(core, "INSTANCE").set(null, null);
        }
        field(DatabaseAPI.class, "instance").set(null, null);
        ((List<?>) field(Assertions.class, "handlers").get(null)).clear();
        // Robolectric starts no manifest provider and grants no install-time permission.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.allatra.libqoocotalk.FacebookInitProvider");
        Robolectric.setupContentProvider(AllatraProvider.class, "com.boost.voice");
        Device.start();
        application.onCreate();
        PageShadow.page.clear();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(application, CocosActivity.class);
        controller = Robolectric.buildActivity(CocosActivity.class, launcher).setup();
        activity = controller.get();
        js = (JavaBridge.JavaScriptInterface) page(activity.getActivityHelper().getView()).getJavascriptInterface("javaBridge");
        run(100);
    }

    protected static ShadowWebView page(WebView webView) {
        return shadowOf(webView);
    }

    /** What native code handed the page so far, in order. */
    protected static List<String> page() {
        return PageShadow.page;
    }

    /** JSON written with single quotes. */
    protected static String q(String json) {
        return json.replace('\'', '"');
    }

    /** The arguments of the page's latest NativeBridge.resultForCallback(callback, [...]), once it comes. */
    protected static String answer(int callback) throws InterruptedException {
        String call = "resultForCallback(" + callback + ",";
        await(() -> page().stream().anyMatch(script -> script.contains(call)));
        String script = page().stream().filter(s -> s.contains(call)).reduce((a, b) -> b).get();
        script = script.substring(script.indexOf(call) + call.length()).trim();
        return script.substring(1, script.lastIndexOf("])"));
    }

    /** Runs the main looper, its clock following the time that passes, and lets background work run, for the given time. */
    protected static void run(long millis) throws InterruptedException {
        long passed = System.currentTimeMillis(), end = passed + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; the page got " + page(), System.currentTimeMillis() < end);
            run(10);
        }
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
