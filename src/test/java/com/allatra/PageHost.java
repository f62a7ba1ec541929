package com.allatra;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start command: starts the app as AppTest does, then plays the web page's part from
 * a JSON file of calls (-Dcalls=..., default stubs/host/calls.json):
 * {"steps": [{"call": "bridge.method", "args": [...], "save": "name", "wait": ms}]}, where a
 * "${name}" argument is the value a saved call returned. It prints each call, what the app hands
 * back to the page and the native views it shows.
 */
public class PageHost extends AppTest {
    private int printed = 0;

    @Test
    public void play() throws Exception {
        String file = System.getProperty("calls", "stubs/host/calls.json");
        JSONArray steps = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")).getJSONArray("steps");
        WebView webView = activity.getActivityHelper().getView();
        Map<String, String> saved = new HashMap<>();
        System.out.println("== started " + activity.getClass().getSimpleName());
        printPage();
        for (int i = 0; i < steps.length(); i++) {
            String text = steps.getJSONObject(i).toString();
            for (Map.Entry<String, String> value : saved.entrySet()) {
                text = text.replace("\"${" + value.getKey() + "}\"", value.getValue());
            }
            JSONObject step = new JSONObject(text);
            String[] call = step.getString("call").split("\\.");
            JSONArray args = step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
            Object bridge = page(webView).getJavascriptInterface(call[0]);
            Object result = invoke(bridge, call[1], args);
            System.out.println("> " + step.getString("call") + args.toString().replaceFirst("^\\[(.*)]$", "($1)")
                    + (result == null ? "" : " = " + result));
            if (step.has("save")) {
                saved.put(step.getString("save"), JSONObject.wrap(result).toString());
            }
            run(step.optInt("wait", 500));
            printPage();
        }
        System.out.println("== native views");
        printViews(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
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
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
