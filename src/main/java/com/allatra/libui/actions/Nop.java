/*
 * Acts as a timed pause: it plays an empty animation for the action's duration and calls onEnd
 * when that animation finishes.
 */
package com.allatra.libui.actions;

import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.NopAnimation;

import rx.functions.Action0;

public class Nop extends BaseAction {
    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        NopAnimation nopAnimation = new NopAnimation();
        nopAnimation.setDuration(getDuration());
        nopAnimation.setInterpolator(getInterpolator());
        nopAnimation.setAnimationEndListener(finishedAnimation -> onEnd.call());
        item.playAnimation(nopAnimation);
    }
}
