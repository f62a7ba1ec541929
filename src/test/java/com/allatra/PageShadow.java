package com.allatra;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's side of every WebView: records each URL and script that native code hands it. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> page = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        page.add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        page.add(script);
        super.evaluateJavascript(script, callback);
    }
}
