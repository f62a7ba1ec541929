package com.allatra.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.allatra.commons.utils.valueobserver.ValueObserver;
import com.allatra.libqoocotalk.R;
import com.allatra.libui.animation.AnimatorFinishListener;

/**
 * A full-screen cover in the splash colour over the activity while the start page loads. The web
 * view is ready to load once the cover shows; hide fades it out unless the splash is kept. One
 * splash exists, so splashId selects nothing.
 */
public class Splash {
    private final ValueObserver<Boolean> webViewReady;
    private final boolean keepSplash;
    private final View cover;

    public Splash(Activity activity, ValueObserver<Boolean> webViewReady, String splashId, boolean keepSplash) {
        this.webViewReady = webViewReady;
        this.keepSplash = keepSplash;
        cover = new View(activity);
        cover.setBackgroundResource(R.color.splash);
        cover.setVisibility(View.GONE);
        activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showOnReady() {
        cover.setVisibility(View.VISIBLE);
        cover.post(() -> webViewReady.setValue(true));
    }

    public void hide() {
        if (keepSplash || cover.getVisibility() != View.VISIBLE) {
            return;
        }
        cover.animate().alpha(0).setDuration(250).setListener(new AnimatorFinishListener(animation -> cover.setVisibility(View.GONE))).start();
    }
}
