package com.allatra.libui.animation;

import android.view.animation.Animation;

import rx.functions.Action1;

/**
 * An animation that listens to itself, so an action learns through one callback when it ends.
 */
public abstract class BaseAnimation extends Animation implements Animation.AnimationListener {
    private Action1<Animation> animationEndListener;

    public BaseAnimation() {
        setAnimationListener(this);
    }

    public void setAnimationEndListener(Action1<Animation> animationEndListener) {
        this.animationEndListener = animationEndListener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animationEndListener != null) {
            animationEndListener.call(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
