/*
 * AnimatorFinishListener adapts an Animator end event to one Action1 callback and ignores the
 * other listener events.
 */
package com.allatra.libui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import rx.functions.Action1;

public class AnimatorFinishListener extends AnimatorListenerAdapter {
    public final Action1<Animator> callback;

    public AnimatorFinishListener(Action1<Animator> callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        callback.call(animation);
    }
}
