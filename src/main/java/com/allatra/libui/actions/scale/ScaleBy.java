/*
 * ScaleBy scales a view relative to its current scale. Each delta is added to the scale read when
 * the animation is built, and finishCallback runs when the animation ends.
 */
package com.allatra.libui.actions.scale;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.ScaleAnimation;

import rx.functions.Action0;

public class ScaleBy extends AbsScale {
    @SerializedName("dScaleX")
    public Float dScaleX;
    @SerializedName("dScaleY")
    public Float dScaleY;

    @Override
    public void perform(AnimationTarget target, Action0 finishCallback) {
        // The builder uses a delta only when no absolute value is set, which ScaleBy never sets. A
        // null delta keeps that axis at its current scale. Example: scale 1.0 and dScaleX 0.5 give
        // a target of 1.5. A null px or py falls back to the pivot in the layout params.
        ScaleAnimation animation = new ScaleAnimation.Builder(target.view())
                .setDeltaX(dScaleX)
                .setDeltaY(dScaleY)
                .setPx(px)
                .setPy(py)
                .build();
        animation.setDuration(getDuration());
        animation.setInterpolator(getInterpolator());
        animation.setAnimationEndListener((onFinish) -> finishCallback.call());

        target.playAnimation(animation);
    }
}
