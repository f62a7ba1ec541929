package com.allatra.commons;

import android.app.Application;
import android.os.Looper;

import com.allatra.commons.jsengine.JavaScriptEngine;
import com.allatra.commons.utils.assertions.Assertions;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts commons as the app does, once per test: Robolectric keeps statics between tests, so the
 * previous instance and handlers are dropped first.
 */
public class CommonsTestSupport {

    /** Records what native code hands to JavaScript. */
    public static class RecordingEngine implements JavaScriptEngine {
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void callJS(String javaScriptCommand) {
            calls.add(javaScriptCommand);
        }
    }

    private static RecordingEngine LAST;

    public static RecordingEngine startCommons() throws Exception {
        reset(LibCommonsCore.class, "INSTANCE", null);
        ((List<?>) field(Assertions.class, "handlers").get(null)).clear();
        Application application = RuntimeEnvironment.getApplication();
        LibCommonsCore.init(application, false);
        RecordingEngine engine = LAST = new RecordingEngine();
        LibCommonsCore.getJSEngineCore().registerEngine(engine);
        return engine;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; JavaScript got " + LAST.calls, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A loopback HTTP server answering each path with the given body, or 404 for "/missing". */
    public static HttpServer serve(byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }
}
