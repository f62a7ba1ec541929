package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Where an action plays its animation: the view it changes, and how the animation is started.
 */
public interface AnimationTarget {
    View view();

    void playAnimation(Animation animation);
}
