package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Plays an action's animation on the view itself.
 */
public class ViewTarget implements AnimationTarget {
    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public View view() {
        return view;
    }

    @Override
    public void playAnimation(Animation animation) {
        view.startAnimation(animation);
    }
}
