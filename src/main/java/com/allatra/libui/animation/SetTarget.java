package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * Collects the animations of actions that play together on one view into a set, played as one.
 */
public class SetTarget implements AnimationTarget {
    private final View view;
    private final AnimationSet set;

    public SetTarget(View view, AnimationSet set) {
        this.view = view;
        this.set = set;
    }

    @Override
    public View view() {
        return view;
    }

    @Override
    public void playAnimation(Animation animation) {
        set.addAnimation(animation);
    }

    public Animation getTarget() {
        return set;
    }
}
