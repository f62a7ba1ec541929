package com.allatra.commons;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.allatra.commons.analytics.AnalyticsTracker;
import com.allatra.commons.audio.AudioCore;
import com.allatra.commons.bridge.pojo.AudioPojo;
import com.allatra.commons.flow.FlowCore;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.commons.utils.network.FileFromUrlTask;
import com.allatra.commons.utils.permissions.PermissionActivityHelper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

import static com.allatra.commons.CommonsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The process-wide services of LibCommonsCore as the app's parts use them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonsCoreTest {

    @Before
    public void setUp() throws Exception {
        CommonsTestSupport.startCommons();
    }

    @Test
    public void downloadTaskCachesTheFileAndServesItFromTheCacheAfterwards() throws Exception {
        byte[] body = "cached".getBytes(StandardCharsets.UTF_8);
        HttpServer server = CommonsTestSupport.serve(body);
        String url = CommonsTestSupport.url(server, "/file.bin");
        String path = FileFromUrlTask.with(RuntimeEnvironment.getApplication(), url).load();
        server.stop(0);

        assertEquals("cached", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // The server is gone: the second load can only come from the cache.
        assertEquals(path, FileFromUrlTask.with(RuntimeEnvironment.getApplication(), url).load());
    }

    @Test
    public void audioCoreLoadsAndPlaysAPcmFileReportingResultsAndProgress() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.bv");
        ByteBuffer pcm = ByteBuffer.allocate(4 + 2 * 8000).order(ByteOrder.LITTLE_ENDIAN);
        pcm.putInt(1);
        for (int i = 0; i < 8000; i++) pcm.putShort((short) (8000 * Math.sin(i / 10.0)));
        Files.write(file.toPath(), pcm.array());

        List<String> results = new ArrayList<>();
        List<String> progress = new ArrayList<>();
        AudioCore audioCore = LibCommonsCore.getAudioCore();
        audioCore.registerResultListeners((callback, code) -> results.add(callback + ":" + code), progress::add);
        AudioPojo pojo = StorageUtils.fromJson("{\"url\":\"" + file.getPath() + "\",\"loadFinishCallback\":1,"
                + "\"finishCallback\":2,\"progressCallback\":3,\"progressInterval\":20}", AudioPojo.class);

        audioCore.load(5, pojo);
        assertEquals(Arrays.asList("1:0"), results);

        audioCore.play(5);
        await(() -> !progress.isEmpty());
        assertTrue(progress.get(0), progress.get(0).matches("\\{\"playerId\":5,\"callback\":3,\"position\":\\d+,\"duration\":1000}"));
        audioCore.release(5);

        // A file with no data reports load failure 100, and only that.
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.bv");
        Files.write(empty.toPath(), new byte[0]);
        results.clear();
        pojo.url = empty.getPath();
        audioCore.load(6, pojo);
        assertEquals(Arrays.asList("1:100"), results);
    }

    @Test
    public void permissionsAreAskedOneByOneAndADenialDeniesTheRest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionActivityHelper checker = new PermissionActivityHelper(activity);
        LibCommonsCore.getPermissionsCore().registerPermissionChecker(checker);
        Map<String, Boolean> answer = new HashMap<>();

        LibCommonsCore.getPermissionsCore().askPermissions(new ArrayList<>(Arrays.asList("Photos", "Camera", "Microphone", "Location")), answer::putAll);

        // Photos needs no permission; Camera is asked first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        checker.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        checker.onRequestPermissionsResult(code + 1, asked, new int[]{PackageManager.PERMISSION_DENIED});

        Map<String, Boolean> expected = new HashMap<>();
        expected.put("Photos", true);
        expected.put("Camera", true);
        expected.put("Microphone", false);
        expected.put("Location", false);
        assertEquals(expected, answer);
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsDenied() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionActivityHelper checker = new PermissionActivityHelper(activity);
        LibCommonsCore.getPermissionsCore().registerPermissionChecker(checker);
        Map<String, Boolean> answer = new HashMap<>();

        LibCommonsCore.getPermissionsCore().askPermissions(new ArrayList<>(Arrays.asList("Camera")), answer::putAll);
        // An interrupted request delivers no results.
        checker.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertEquals(Boolean.FALSE, answer.get("Camera"));
    }

    @Test
    public void eventsAndFailedAssertionsReachEveryRegisteredTracker() {
        List<String> tracked = new ArrayList<>();
        LibCommonsCore.getAnalyticsCore().registerTracker(new AnalyticsTracker() {
            @Override public void trackEvent(String eventName, Map<String, String> params) { tracked.add("event:" + eventName); }
            @Override public void trackNetworkActivity(String url, int code, String message, long time, long bytes) { }
            @Override public void trackAssertion(String message) { tracked.add("assertion:" + message); }
            @Override public void trackNetworkError(Throwable throwable, String message) { }
            @Override public void trackError(Throwable throwable, String message) { tracked.add("error:" + message); }
        });

        LibCommonsCore.getAnalyticsCore().trackEvent("opened");
        // A failed check returns true and goes to analytics; a passed one returns false.
        assertTrue(Assertions.assertNonNull(null, "Can't find view with id %s!", "v1"));
        assertFalse(Assertions.assertInstanceOf("text", String.class));
        // Patterns given without arguments are kept as they are.
        assertTrue(Assertions.assertEquals(1, 2, "%s not equal %s."));

        assertEquals(Arrays.asList("event:opened", "assertion:Can't find view with id v1!", "assertion:%s not equal %s."), tracked);
    }

    @Test
    public void activityLifecycleFiresFlowEventsAndListenersMayRemoveThemselves() {
        FlowCore flow = LibCommonsCore.getFlow();
        List<String> events = new ArrayList<>();
        Action1<Map<String, Object>>[] once = new Action1[1];
        once[0] = params -> {
            events.add("once");
            flow.removeListener("onResume", once[0]);
        };
        flow.addListener("onResume", once[0]);
        flow.addListener("onResume", params -> events.add("resume"));
        flow.addListener("onPause", params -> events.add("pause"));

        Robolectric.buildActivity(Activity.class).setup().pause().resume();

        assertEquals(Arrays.asList("once", "resume", "pause", "resume"), events);
        assertTrue(LibCommonsCore.getLifecycleMonitor().getLastInstanceOf(Activity.class) != null);
    }

    @Test
    public void recreatingTheOnlyActivityKeepsTheProcess() {
        // A rotation destroys the only activity before its new instance is created.
        Robolectric.buildActivity(Activity.class).setup().recreate();

        assertEquals(1, LibCommonsCore.getLifecycleMonitor().getStackSize());
    }
}
