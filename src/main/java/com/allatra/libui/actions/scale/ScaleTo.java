/*
 * ScaleTo scales a view to absolute scale values through ScaleAnimation and calls finishCallback
 * when the animation ends.
 */
package com.allatra.libui.actions.scale;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.ScaleAnimation;

import rx.functions.Action0;

public class ScaleTo extends AbsScale {
    @SerializedName("scaleX")
    public Float scaleX;
    @SerializedName("scaleY")
    public Float scaleY;

    @Override
    public void perform(AnimationTarget target, Action0 finishCallback) {
        // A null scaleX or scaleY keeps that axis at the scale the view has when build runs. A
        // null pivot is taken from the view's PercentParams.
        ScaleAnimation animation = new ScaleAnimation.Builder(target.view())
                .setX(scaleX)
                .setY(scaleY)
                .setPx(px)
                .setPy(py)
                .build();
        animation.setDuration(getDuration());
        animation.setInterpolator(getInterpolator());
        animation.setAnimationEndListener((onFinish) -> finishCallback.call());

        target.playAnimation(animation);
    }
}
