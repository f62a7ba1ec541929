/*
 * Animates the view's elevation by a relative amount z, measured from its elevation at the moment
 * perform runs, using the action's duration and interpolator.
 */
package com.allatra.libui.actions;

import androidx.core.view.ViewCompat;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.ElevateAnimation;

import rx.functions.Action0;

public class ElevateBy extends BaseAction {
    @SerializedName("z")
    public float z;

    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        // With a current elevation of 4 and z of 2, the animation targets 6; a negative z lowers
        // the view.
        float newElevation = ViewCompat.getElevation(item.view());
        newElevation += z;
        ElevateAnimation elevateAnimation = new ElevateAnimation(item.view(), newElevation);
        elevateAnimation.setDuration(getDuration());
        elevateAnimation.setInterpolator(getInterpolator());
        elevateAnimation.setAnimationEndListener(finishedAnimation -> onEnd.call());
        item.playAnimation(elevateAnimation);
    }
}
