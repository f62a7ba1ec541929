package com.allatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.allatra.activityhelper.IDrawingActivity;
import com.allatra.libui.screen.ViewRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app as AppTest does, then plays the web page's and the
 * user's part from a JSON file of steps (-Dcalls=..., default stubs/host/calls.json), while the
 * microphone hears the WAV files of -Dmic=a.wav,b.wav (the first recording the first file, and so
 * on). The file is {"steps": [...]}, each step one of:
 * <ul>
 * <li>{"call": "bridge.method", "args": [...], "save": "name"}: the shown page calls its bridge
 * (the page under it, where the shown page has none of that name); a "${name}" argument is the
 * value that a saved call returned;</li>
 * <li>{"user": "tap", "id": ...}: the user taps the view of that libui or Drawing API id;</li>
 * <li>{"user": "back"} and {"user": "key", "code": N}: the back key or another key;</li>
 * <li>{"user": "button", "which": "positive"}: a button (positive, negative, neutral) of the
 * showing dialog;</li>
 * <li>{"user": "link", "url": "..."}: a link followed in the shown page;</li>
 * <li>{"user": "pause"} and {"user": "resume"}: the user leaves the app and comes back;</li>
 * <li>{"user": "grant"}: the system's permission dialog answered with a grant of all it asks.</li>
 * </ul>
 * Each step may give "wait" (ms, 500 by default) for the app to run after it. Activities of the app
 * that it starts are created as Android creates them, over the shown one, and give their result
 * back when they finish; another app's screen is printed. It prints each step, what the app hands
 * back to its pages, and the native views shown at the end.
 */
public class PageHost extends AppTest {
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    private final Map<Activity, Activity> startedForResult = new HashMap<>();
    private IntentForResult permissionRequest;
    private Activity asking;
    private int printed = 0;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("calls", "stubs/host/calls.json");
        JSONArray steps = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")).getJSONArray("steps");
        List<byte[]> microphone = new ArrayList<>();
        for (String wav : System.getProperty("mic", "").split(",")) {
            if (!wav.isEmpty()) {
                microphone.add(Files.readAllBytes(Paths.get(wav)));
            }
        }
        Device.microphone(microphone);
        shown.add(controller);
        Map<String, String> saved = new HashMap<>();
        System.out.println("== started " + activity.getClass().getSimpleName());
        printPage();
        for (int i = 0; i < steps.length() && !shown.isEmpty(); i++) {
            String text = steps.getJSONObject(i).toString();
            for (Map.Entry<String, String> value : saved.entrySet()) {
                text = text.replace("\"${" + value.getKey() + "}\"", value.getValue());
            }
            JSONObject step = new JSONObject(text);
            if (step.has("user")) {
                JSONObject what = new JSONObject(text);
                what.remove("user");
                what.remove("wait");
                System.out.println("> user " + step.getString("user") + (what.length() > 0 ? " " + what : ""));
                user(step);
            } else {
                String[] call = step.getString("call").split("\\.");
                JSONArray args = step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
                Object result = invoke(bridge(call[0]), call[1], args);
                System.out.println("> " + step.getString("call") + args.toString().replaceFirst("^\\[(.*)]$", "($1)")
                        + (result == null ? "" : " = " + result));
                if (step.has("save")) {
                    saved.put(step.getString("save"), JSONObject.wrap(result).toString());
                }
            }
            settle(step.optInt("wait", 500));
        }
        if (shown.isEmpty()) {
            System.out.println("== the app closed");
            return;
        }
        System.out.println("== native views");
        printViews(top().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private ActivityController<? extends Activity> topController() {
        return shown.get(shown.size() - 1);
    }

    private Activity top() {
        return topController().get();
    }

    /** The bridge of that name of the shown page, else of the page under it. */
    private Object bridge(String name) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).get() instanceof IDrawingActivity) {
                WebView webView = ((IDrawingActivity) shown.get(i).get()).getActivityHelper().getView();
                Object bridge = webView == null ? null : page(webView).getJavascriptInterface(name);
                if (bridge != null) {
                    return bridge;
                }
            }
        }
        throw new IllegalArgumentException("No page has the bridge " + name);
    }

    private void user(JSONObject step) throws Exception {
        Activity top = top();
        switch (step.getString("user")) {
            case "tap":
                View view = find(top.getWindow().getDecorView(), String.valueOf(step.get("id")));
                if (view == null) {
                    System.out.println("== no view " + step.get("id") + " is shown");
                } else {
                    ShadowView.clickOn(view);
                }
                break;
            case "back":
                press(top, KeyEvent.KEYCODE_BACK);
                break;
            case "key":
                press(top, step.getInt("code"));
                break;
            case "button":
                int which = Map.of("positive", AlertDialog.BUTTON_POSITIVE, "negative", AlertDialog.BUTTON_NEGATIVE,
                        "neutral", AlertDialog.BUTTON_NEUTRAL).get(step.getString("which"));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
                break;
            case "link":
                WebView webView = ((IDrawingActivity) top).getActivityHelper().getView();
                if (!page(webView).getWebViewClient().shouldOverrideUrlLoading(webView, step.getString("url"))) {
                    webView.loadUrl(step.getString("url"));
                }
                break;
            case "pause":
                topController().pause().stop();
                break;
            case "resume":
                topController().restart().start().resume();
                break;
            case "grant":
                String[] names = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                shadowOf(asking).receiveResult(permissionRequest.intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                permissionRequest = null;
                break;
            default:
                throw new IllegalArgumentException("No user step " + step);
        }
    }

    private static void press(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The shown view of that id in a libui screen or a drawing. */
    private static View find(View view, String id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        Object registry = view.getTag(com.allatra.libui.R.integer.registry);
        if (registry instanceof ViewRegistry && ((ViewRegistry) registry).get(id) != null) {
            return ((ViewRegistry) registry).get(id);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lets the app run for the given time, opening and closing the activities it starts and finishes. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            run(Math.min(50, millis));
            openStarted();
            closeFinished();
            printPage();
        } while (System.currentTimeMillis() < end && !shown.isEmpty());
    }

    private void openStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Activity starter = top();
            IntentForResult request = shadowOf(starter).peekNextStartedActivityForResult();
            boolean forResult = request != null && request.intent.filterEquals(intent);
            if (forResult) {
                shadowOf(starter).getNextStartedActivityForResult();
            }
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                topController().pause();
                shown.add(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
                if (forResult) {
                    startedForResult.put(top(), starter);
                }
                System.out.println("== opened " + top().getClass().getSimpleName());
                continue;
            }
            String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (forResult && permissions != null) {
                permissionRequest = request;
                asking = starter;
            }
            System.out.println("== opens " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                    + (permissions == null ? "" : " " + Arrays.toString(permissions)));
        }
    }

    /** Finished activities close; one started for a result gives it to its starter, and the one under the top shows again. */
    private void closeFinished() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            Activity finished = shown.get(i).get();
            if (!finished.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> closed = shown.remove(i);
            closed.pause();
            Activity starter = startedForResult.remove(finished);
            if (starter != null) {
                shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            System.out.println("== closed " + finished.getClass().getSimpleName());
            if (shown.isEmpty()) {
                return; // the last activity's destroy ends the app's process (LifeCycleMonitor), and the host's with it
            }
            if (i == shown.size()) {
                topController().resume();
            }
            closed.stop().destroy();
        }
    }

    private static Object invoke(Object bridge, String name, JSONArray args) throws Exception {
        for (Method method : bridge.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object arg = args.get(i);
                values[i] = types[i] == int.class ? ((Number) arg).intValue()
                        : types[i] == boolean.class ? arg : String.valueOf(arg);
            }
            return method.invoke(bridge, values);
        }
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }

    private void printPage() {
        for (; printed < page().size(); printed++) {
            System.out.println("< " + page().get(printed));
        }
        System.out.flush();
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? " #" + name(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** A view id's resource name, or the number of an id that is no resource. */
    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return String.valueOf(view.getId());
        }
    }
}
