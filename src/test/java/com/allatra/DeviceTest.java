package com.allatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.analytics.AnalyticsTracker;
import com.allatra.helper.Utils;
import com.allatra.libqoocotalk.R;
import com.allatra.platformapi.JavaBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native dialogs, device events, window and page control through the app's javaBridge. */
public class DeviceTest extends AppTest {

    /** The arguments of the page's latest resultForCallback(id...) once it comes; "" for none. */
    private static String result(int id) throws InterruptedException {
        String call = "resultForCallback(" + id;
        await(() -> page().stream().anyMatch(s -> s.contains(call + ",") || s.contains(call + ")")));
        String s = page().stream().filter(x -> x.contains(call + ",") || x.contains(call + ")")).reduce((a, b) -> b).get();
        s = s.substring(s.indexOf(call) + call.length());
        return s.startsWith(")") ? "" : s.substring(s.indexOf('[') + 1, s.lastIndexOf(']'));
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page started in a second activity, the launcher paused under it as on a device. */
    private DrawingActivity start(Intent intent) {
        top = (top == null ? controller : top).pause();
        top = Robolectric.buildActivity(DrawingActivity.class, intent).setup();
        return (DrawingActivity) top.get();
    }

    private ActivityController<? extends DrawingActivity> top;

    /** Answers the system's permission dialog for the one permission it asks. */
    private void answerPermission(String asked, int grant) throws InterruptedException {
        run(20);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(List.of(asked), List.of(names));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
    }

    private View splash() throws Exception {
        Field cover = activity.getActivityHelper().getSplash().getClass().getDeclaredField("cover");
        cover.setAccessible(true);
        return (View) cover.get(activity.getActivityHelper().getSplash());
    }

    @Test
    public void theLauncherShowsTheStartPageUnderItsSplashWithAllBridges() throws Exception {
        assertTrue(page().contains("file:///android_asset/cloudapp/plugins/qtw2.0/index.html"));
        assertEquals("?spid=" + activity.getString(R.string.spid) + "&v=" + Utils.getMajorVersion(activity),
                js.getString(q("{'key':'urlParams'}")));
        assertEquals(View.VISIBLE, splash().getVisibility());
        for (String bridge : new String[]{"javaBridge", "qasarBridge", "libUIBridge", "libCommonsBridge", "libSocialBridge"}) {
            assertNotNull(bridge, page(activity.getActivityHelper().getView()).getJavascriptInterface(bridge));
        }
    }

    @Test
    public void spinnerMessageAndConfirmationBoxesAnswerThePageFromTheirButtons() throws Exception {
        js.displaySpinner(q("{'title':'Wait','message':'Loading','isCancellable':true,'cancelText':'Stop','cancelCallback':31}"));
        run(20);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        click(spinner, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", result(31));
        assertFalse(spinner.isShowing());

        js.displayMessageBox(q("{'title':'Hi','message':'Done','resultCallback':32}"));
        run(20);
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", result(32));

        js.displayConfirmationBox(q("{'title':'Sure?','button1_name':'No','button1_callback':33,"
                + "'button2_name':'Later','button2_callback':34,'button3_name':'Yes','button3_callback':35}"));
        run(20);
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Later", box.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(box, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", result(35));
        assertFalse(page().stream().anyMatch(s -> s.contains("resultForCallback(33") || s.contains("resultForCallback(34")));
    }

    @Test
    public void keysBackPauseResumeAndOrientationReachThePage() throws Exception {
        js.setDeviceKeysListener(q("{'keysCallback':21}"));
        js.setOnBackListener(q("{'callback':22}"));
        js.setOnPauseListener(q("{'pauseCallback':23}"));
        js.setOnResumeListener(q("{'resumeCallback':24}"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("\"19\"", result(21));
        activity.onBackPressed();
        assertEquals("", result(22));
        assertFalse(activity.isFinishing());
        controller.pause();
        result(23);
        controller.resume();
        result(24);

        js.isLandscape(q("{'resultCallback':25}"));
        assertEquals("false", result(25));
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        js.isLandscape(q("{'resultCallback':26}"));
        assertEquals("true", result(26));
    }

    @Test
    public void deviceInfoIdGuidAndScreenshotReachThePage() throws Exception {
        js.getDeviceInfo(q("{'callback':41}"));
        assertEquals("android", new JSONObject(result(41)).getString("OS"));
        js.getDeviceId(q("{'callback':42}"));
        assertEquals(2, new JSONObject(result(42)).getInt("pushVersion"));
        js.getGUID(q("{'callback':43}"));
        assertTrue(result(43).matches("\"[0-9a-f]{8}-[0-9a-f-]{27}\""));
        js.getScreenshot(q("{'callback':44}"));
        assertTrue(result(44).startsWith("\"iVBORw0KGgo"));
    }

    @Test
    public void appsUrisAndSettingsOpenAndTheReturnLinkAnswersTheLaunchingPage() throws Exception {
        ShadowActivity launcher = shadowOf(activity);
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, main);
        assertTrue(js.canRunApplication("com.example.other"));
        js.runApplication("com.example.other");
        run(20);
        assertEquals(other, launcher.getNextStartedActivity().getComponent());

        js.startBrowser(q("{'url':'https://example.com/a'}"));
        assertEquals("https://example.com/a", launcher.getNextStartedActivity().getDataString());
        js.showAppSettings();
        run(20);
        Intent settings = launcher.getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        js.launchUri(q("{'callback':51,'uri':'https://line.example/pay?id=1'}"));
        assertEquals("https://line.example/pay?id=1", launcher.getNextStartedActivity().getDataString());
        JavaBridge bridge = JavaBridge.getLastInstance();
        controller.pause();
        DrawingActivity link = Robolectric.buildActivity(DrawingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("allatra://line_confirm"))).create().get();
        assertEquals("{\"errorCode\":0}, 0", result(51));
        assertTrue(link.isFinishing());
        assertSame(bridge, JavaBridge.getLastInstance());
        assertNull(link.getActivityHelper().getView());

        // an update that can't be loaded: after the retry prompt's Cancel, the app's own text from its assets
        js.installApplicationUpdate(q("{'url':'http://127.0.0.1:1/update.apk'}"));
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Network error"));
        click(ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("The update could not be loaded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // no app takes the URI: the page hears at once
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js.launchUri(q("{'callback':52,'uri':'nowhere://x'}"));
        assertEquals("{\"errorCode\":1}, 1", result(52));
    }

    @Test
    public void aChildBrowserSharesTheBridgeAndReportsLoadsCancelAndFailure() throws Exception {
        js.setOnBackListener(q("{'callback':60}"));
        js.openChildBrowser(q("{'url':'https://example.com/login','loadCallback':61,'failCallback':62,'cancelCallback':63}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DrawingActivity child = start(intent);
        assertSame(JavaBridge.getLastInstance(), child.getActivityHelper().getJavaBridge());
        assertTrue(page().contains("https://example.com/login"));

        page(child.getActivityHelper().getView()).getWebViewClient()
                .shouldOverrideUrlLoading(child.getActivityHelper().getView(), "https://example.com/next");
        assertEquals("{\"errorCode\":0,\"url\":\"https:\\/\\/example.com\\/next\"}", result(61));
        child.onBackPressed();
        assertEquals("", result(63));
        assertTrue(child.isFinishing());

        DrawingActivity second = start(intent);
        page(second.getActivityHelper().getView()).getWebViewClient()
                .onReceivedError(second.getActivityHelper().getView(), -2, "offline", "https://example.com/login");
        assertEquals("{\"errorCode\":-2,\"errorMessage\":\"offline\",\"url\":\"https:\\/\\/example.com\\/login\"}", result(62));
        assertTrue(second.isFinishing());

        DrawingActivity third = start(intent);
        js.closeChildBrowser();
        assertTrue(third.isFinishing());
    }

    @Test
    public void progressSplashErrorKeyboardCookiesAndSpidAreControlledByThePage() throws Exception {
        js.setProgress(50);
        run(20);
        // the launcher's bar keeps its first 90 for the page load
        assertEquals(95, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
        js.endProgress();
        run(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, splash().getVisibility());

        js.showProgressError("No connection");
        run(20);
        TextView error = activity.findViewById(R.id.no_connection_view);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No connection", error.getText().toString());

        List<MotionEvent> touches = new ArrayList<>();
        activity.getActivityHelper().getView().setOnTouchListener((v, e) -> touches.add(MotionEvent.obtain(e)));
        js.forceScreenRefresh();
        run(20);
        assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).getAction());
        assertEquals(1f, touches.get(0).getX(), 0);

        js.showSoftKeyboard();
        run(20);
        assertTrue(shadowOf(activity.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());

        CookieManager.getInstance().setCookie("https://example.com", "session=abc");
        js.clearCookie(q("{'callback':71,'domain':'https://example.com'}"));
        assertEquals("", result(71));
        assertFalse(CookieManager.getInstance().getCookie("https://example.com").contains("abc"));

        js.changeApplicationSpid(q("{'spid':'2001','callback':72}"));
        assertEquals("", result(72));
        Intent tags = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "onSetTags".equals(i.getStringExtra("method"))).reduce((a, b) -> b).get();
        assertEquals(List.of("2001"), tags.getStringArrayListExtra("tags"));
    }

    @Test
    public void aLessonOpensInANewActivityAndItsExitAnswersTheDestroyCallback() throws Exception {
        js.runURL(q("{'focusable':true,'forceLandscape':false,'PlayURL':'/cloudapp123/lesson/index.html?unit=4','destroyCallback':81}"));
        run(20);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DrawingActivity.class.getName(), started.intent.getComponent().getClassName());
        DrawingActivity lesson = start(started.intent);
        assertTrue(page().contains("file:///android_asset/cloudapp/lesson/index.html"));
        assertEquals("?unit=4&v=" + Utils.getMajorVersion(activity), js.getString(q("{'key':'urlParams'}")));

        JavaBridge.JavaScriptInterface lessonJs = (JavaBridge.JavaScriptInterface)
                page(lesson.getActivityHelper().getView()).getJavascriptInterface("javaBridge");
        lessonJs.exitApplication(q("{'score':3}"));
        run(20);
        assertTrue(lesson.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(lesson).getResultCode(), shadowOf(lesson).getResultIntent());
        assertEquals("{\"score\":3}", result(81));

        controller.resume();
        js.runURL(q("{'focusable':true,'forceLandscape':false,'PlayURL':'https://example.com/lesson2','launchType':'replaceSelf'}"));
        await(() -> page().contains("https://example.com/lesson2"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void systemAndUserLanguageReachThePage() throws Exception {
        js.getSystemLanguage(q("{'resultCallback':91}"));
        assertEquals("\"en_US\"", result(91));
        js.isLanguageNotificationSupported(q("{'resultCallback':92}"));
        assertEquals("false", result(92));
        assertEquals("en_US", js.getUserLanguage());
    }

    @Test
    public void cocosLayerTakesTheCallbacksUntilClosedWithTheSavedCallback() throws Exception {
        js.cocosStartActivity(q("{'resultCallback':101,'game':'bubbles'}"));
        run(20);
        assertTrue(activity.isCocosDisplayed());
        js.changeApplicationSpid(q("{'spid':'7','callback':102}"));
        run(20);
        assertTrue(ShadowLog.getLogsForTag("Cocos2dxJavascript").stream().anyMatch(l -> l.msg.contains("resultForCallback(102)")));
        assertFalse(page().stream().anyMatch(s -> s.contains("resultForCallback(102)")));

        js.cocosCloseActivity(q("{'score':9}"));
        assertEquals("{\"score\":9}", result(101));
        assertFalse(activity.isCocosDisplayed());
    }

    @Test
    public void permissionsAreAskedInTurnAndThePageFunctionGetsTheMap() throws Exception {
        js.requestPermissions(q("{'permissions':['Camera','Microphone','Location'],'function':'onPermissions'}"));
        answerPermission(android.Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        answerPermission(android.Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        await(() -> page().stream().anyMatch(s -> s.startsWith("onPermissions(")));
        String call = page().stream().filter(s -> s.startsWith("onPermissions(")).findFirst().get();
        JSONObject map = new JSONObject(call.substring("onPermissions(".length(), call.length() - 1));
        assertTrue(map.getBoolean("Camera"));
        assertFalse(map.getBoolean("Microphone"));
        assertFalse(map.getBoolean("Location"));
    }

    @Test
    public void trackedEventsReachTheAnalyticsTrackers() throws Exception {
        List<Object[]> events = new ArrayList<>();
        LibCommonsCore.getAnalyticsCore().registerTracker((AnalyticsTracker) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AnalyticsTracker.class}, (proxy, method, args) -> {
                    if (method.getName().equals("trackEvent")) {
                        events.add(args);
                    }
                    return null;
                }));
        js.trackEvent(q("{'name':'lesson_done','params':{'unit':'4'}}"));
        run(20);
        assertEquals(1, events.size());
        assertEquals("lesson_done", events.get(0)[0]);
        assertEquals(Map.of("unit", "4"), events.get(0)[1]);
    }
}
