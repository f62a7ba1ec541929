package com.allatra.libui.animation;

import android.view.animation.Transformation;

/**
 * Runs for its duration and changes nothing.
 */
public class NopAnimation extends BaseAnimation {
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    }
}
