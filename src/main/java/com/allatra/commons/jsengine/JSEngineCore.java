package com.allatra.commons.jsengine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls JavaScript functions by name on the registered engine. Calls made while no engine is
 * registered (e.g. between onPause and onResume) are kept and sent once one is registered.
 */
public class JSEngineCore {
    private JavaScriptEngine engine;
    private final List<String> pending = new ArrayList<>();

    public synchronized void registerEngine(JavaScriptEngine engine) {
        this.engine = engine;
        for (String command : pending) {
            engine.callJS(command);
        }
        pending.clear();
    }

    public synchronized void unregisterEngine() {
        engine = null;
    }

    /**
     * Each argument is JavaScript source (a JSON text or a literal) and is passed as is, e.g.
     * callJSFunc("done", "{\"a\":1}") runs done({"a":1}).
     */
    public synchronized void callJSFunc(String function, String... args) {
        if (TextUtils.isEmpty(function)) return;

        String command = "javascript:" + function + "(" + TextUtils.join(",", args) + ")";
        if (engine != null) {
            engine.callJS(command);
        } else {
            pending.add(command);
        }
    }
}
