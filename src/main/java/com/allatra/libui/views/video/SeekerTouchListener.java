/*
 * Seeks to the touched fraction of the seeker's width on every touch event. Example: x 150 on a
 * 600-wide view with 10000 ms seeks to 2500.
 */
package com.allatra.libui.views.video;

import android.view.MotionEvent;
import android.view.View;

public class SeekerTouchListener implements View.OnTouchListener {
    private final ExoView exoView;

    public SeekerTouchListener(ExoView exoView) {
        this.exoView = exoView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float ratio = event.getX() / view.getWidth();
        exoView.safeSeekTo((long) (exoView.safeGetDuration() * ratio));
        return true;
    }
}
