package com.allatra.platformapi.uiinterfaces;

import android.webkit.WebView;

/**
 * Something drawn over a page that actions run on and that answers the page: the Director sends
 * its messages through the entity's WebView, in the form of the entity's render API version.
 */
public interface UIEntity {
    int getRenderApiVersion();

    WebView getWebView();
}
