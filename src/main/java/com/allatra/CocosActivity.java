package com.allatra;

import android.content.Intent;

import com.allatra.activityhelper.DrawingActivityHelper;
import com.allatra.service.Settings;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The launcher: a DrawingActivity that can show the Cocos layer over its page. While the layer
 * shows, the bridge's callbacks go to the Cocos side's JavaScript instead of the page.
 */
public class CocosActivity extends DrawingActivity {

    public boolean isCocosEnabled() {
        return Settings.useEmbeddedGames && getIntent().getBooleanExtra(DrawingActivityHelper.PARAM_REQUIRES_COCOS, false);
    }

    public boolean isCocosDisplayed() {
        return getActivityHelper().isCocosDisplayed();
    }

    public void displayCocos() {
        getActivityHelper().setCocosDisplayed(isCocosEnabled());
    }

    public void hideCocos() {
        getActivityHelper().setCocosDisplayed(false);
    }

    public static void performJsCode(String jsCode) {
        Cocos2dxJavascriptJavaBridge.evalString(jsCode);
    }

    /**
     * The Cocos layer's back button acts as the device's back.
     */
    public void cocosBackClicked() {
        onBackPressed();
    }

    /**
     * Loads the page that the intent names in place of the current one.
     */
    public void reloadWebView(Intent intent) {
        hideCocos();
        getActivityHelper().loadUrl(getActivityHelper().parseUrl(intent));
    }
}
