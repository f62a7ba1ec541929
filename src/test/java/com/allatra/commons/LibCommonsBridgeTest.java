package com.allatra.commons;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.allatra.commons.CommonsTestSupport.RecordingEngine;
import com.allatra.commons.bridge.LibCommonsBridge;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static com.allatra.commons.CommonsTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The libCommonsBridge calls as JavaScript makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibCommonsBridgeTest {
    private static final byte[] BODY = "file body".getBytes(StandardCharsets.UTF_8);

    private RecordingEngine engine;
    private LibCommonsBridge bridge;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        engine = CommonsTestSupport.startCommons();
        bridge = new LibCommonsBridge();
        server = CommonsTestSupport.serve(BODY);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getFileDownloadsIntoTheCacheAndReportsProgress() throws Exception {
        String url = CommonsTestSupport.url(server, "/a.txt");
        bridge.getFile("{\"url\":\"" + url + "\",\"taskId\":7,\"callback\":\"done\",\"progressCallback\":\"progress\"}");

        await(() -> engine.calls.contains("javascript:done({\"taskId\":7})"));
        assertTrue(engine.calls.contains("javascript:progress({\"taskId\":7,\"progress\":1.0})"));
        File cached = CacheUtils.getFileFromCache(StrUtils.getHash(url)).file;
        assertArrayEquals(BODY, Files.readAllBytes(cached.toPath()));

        // The report of that download lists its url as finished.
        bridge.getNetworkReports("{\"callback\":\"reports\"}");
        await(() -> engine.calls.stream().anyMatch(c -> c.startsWith("javascript:reports([")));
        String reports = engine.calls.stream().filter(c -> c.startsWith("javascript:reports(")).findFirst().get();
        assertTrue(reports, reports.contains(url) && reports.contains("\"isFinished\":true"));
    }

    @Test
    public void getFileOfAMissingUrlReportsErrorCodeOne() throws Exception {
        bridge.getFile("{\"url\":\"" + CommonsTestSupport.url(server, "/missing") + "\",\"taskId\":3,\"callback\":\"done\"}");

        await(() -> engine.calls.contains("javascript:done({\"taskId\":3,\"errorCode\":1})"));
    }

    @Test
    public void getFileWithAnUnknownEngineReportsAnError() throws Exception {
        bridge.getFile("{\"url\":\"" + CommonsTestSupport.url(server, "/b.txt") + "\",\"taskId\":4,\"androidEngine\":\"Volley\",\"callback\":\"done\"}");

        await(() -> engine.calls.contains("javascript:done({\"taskId\":4,\"errorCode\":-1})"));
    }

    @Test
    public void logWritesTheMessageToTheLogUnderItsTag() throws Exception {
        List<String> logged = new ArrayList<>();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(tag + ":" + message);
            }
        });
        try {
            bridge.log("{\"channel\":\"w\",\"tag\":\"web\",\"message\":\"hello\"}");
            await(() -> logged.contains("web:hello"));
        } finally {
            Timber.uprootAll();
        }
    }

    @Test
    public void openOrShareFileViewsTheCachedFileThroughTheProvider() throws Exception {
        File file = CacheUtils.getFileFromCache(CacheUtils.normalizeFileName("report.pdf")).file;
        Files.write(file.toPath(), BODY);
        Intent view = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        bridge.openOrShareFile("{\"fileName\":\"report.pdf\",\"type\":\"pdf\",\"callback\":\"shared\"}");

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        Uri uri = started.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.allatra.libqoocotalk.provider", uri.getAuthority());
    }

    @Test
    public void subscribedEventCallsJavaScriptUntilUnsubscribed() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        bridge.subscribeForEvent("{\"event\":\"onPause\",\"callback\":\"paused\"}");
        await(() -> !engine.calls.isEmpty() || subscribed());

        controller.pause();
        await(() -> engine.calls.contains("javascript:paused()"));

        bridge.unsubscribeFromEvent("{\"event\":\"onPause\",\"callback\":\"unsubscribed\"}");
        await(() -> engine.calls.contains("javascript:unsubscribed()"));
        controller.resume().pause();
        assertEquals(1, engine.calls.stream().filter("javascript:paused()"::equals).count());
    }

    /** The subscription is made on an io thread; give it time to land. */
    private boolean subscribed() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException ignored) {
        }
        return true;
    }
}
