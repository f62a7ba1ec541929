/*
 * Count runs a counter action: it checks that both bounds and a text view are present, then plays
 * a CountAnimation that rewrites the text with a number moving from "from" to "to", and signals
 * finishCallback when the animation ends.
 */
package com.allatra.libui.actions.counter;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.actions.BaseAction;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.CountAnimation;
import com.allatra.libui.views.text.IText;

import rx.functions.Action0;

public class Count extends BaseAction {
    @SerializedName("from")
    public Integer from;
    @SerializedName("to")
    public Integer to;
    @SerializedName("mask")
    public String mask;

    @Override
    public void perform(AnimationTarget target, Action0 finishCallback) {
        // When any of these checks returns true, the action ends at once, and finishCallback is
        // still called so whatever waits on this action can go on.
        if (Assertions.assertNonNull(from, "Can't play counter action without \"from\" value!") ||
            Assertions.assertNonNull(to, "Can't play counter action without \"to\" value!") ||
            Assertions.assertInstanceOf(target.view(), IText.class)) {
            finishCallback.call();
            return;
        }

        // With no mask, "%s" prints the bare number. The Integer fields are unboxed here, so they
        // must be non-null, which the guard above requires.
        CountAnimation animation = new CountAnimation((IText) target.view(), mask == null ? "%s"
                                                                                         : mask, from, to);
        animation.setDuration(getDuration());
        animation.setInterpolator(getInterpolator());
        // The end listener is the only path to finishCallback once the animation has started.
        animation.setAnimationEndListener((onFinish) -> finishCallback.call());

        target.playAnimation(animation);
    }
}
