/*
 * ElevateAnimation animates a view's elevation along a path of values. PathAnimation.calcValue
 * computes the value for each frame, and ViewCompat applies it.
 */
package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Transformation;

import androidx.core.view.ViewCompat;

public class ElevateAnimation extends PathAnimation {
    private final View view;
    private final float[] paths;

    public ElevateAnimation(View view, float toElevation) {
        this.view = view;
        this.paths = new float[2];
        // The start elevation is captured at construction, not when the animation starts.
        paths[0] = ViewCompat.getElevation(view);
        paths[1] = toElevation;
    }

    public ElevateAnimation(View view, float[] paths) {
        this.view = view;
        // The array is stored by reference, so later changes to it affect the running animation.
        this.paths = paths;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float progressElevation = calcValue(interpolatedTime, paths);

        ViewCompat.setElevation(view, progressElevation);
    }
}
