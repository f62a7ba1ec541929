/*
 * A WebView that runs URLs and JavaScript commands on the main thread. loadUrl and callJS only
 * post the string, and the private call method later evaluates or loads it and resets the
 * background to transparent. Attach and detach are logged with the hex hash code, which tells
 * instances apart.
 */
package com.allatra.commons.jsengine;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import timber.log.Timber;

public class WebViewEngine extends WebView implements JavaScriptEngine {


    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls
     * loadUrl or callJS.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public WebViewEngine(Context context) {
        super(context);
    }

    public WebViewEngine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEngine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebViewEngine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Timber.d("WebViewEngine:%s attached", Integer.toHexString(hashCode()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Timber.d("WebViewEngine:%s detached", Integer.toHexString(hashCode()));
    }

    @Override
    public void loadUrl(String url) {
        handler.post(() -> call(url));
    }

    @Override
    public void callJS(String javaScriptCommand) {
        handler.post(() -> call(javaScriptCommand));
    }

    private void call(String javaScriptCommand) {
        Timber.d("[%s]call %s", Integer.toHexString(hashCode()), javaScriptCommand);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && javaScriptCommand.startsWith("javascript:")) {
            // For example "javascript:foo()" becomes "foo()". The callback is null, so the
            // script's return value is dropped.
            super.evaluateJavascript(javaScriptCommand.replaceFirst("javascript:", ""), null);
        } else {
            // super is required here, because this class's own loadUrl would only post the string
            // again.
            super.loadUrl(javaScriptCommand);
        }
        setBackgroundColor(Color.TRANSPARENT);
    }
}
