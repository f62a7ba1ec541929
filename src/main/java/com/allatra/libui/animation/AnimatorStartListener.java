/*
 * AnimatorStartListener adapts an Animator start event to one Action1 callback and ignores the
 * other listener events.
 */
package com.allatra.libui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import rx.functions.Action1;

public class AnimatorStartListener extends AnimatorListenerAdapter {
    public final Action1<Animator> callback;

    public AnimatorStartListener(Action1<Animator> callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        callback.call(animation);
    }

    @Override
    public void onAnimationStart(Animator animation, boolean isReverse) {
        callback.call(animation);
    }
}
