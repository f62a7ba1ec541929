/*
 * Plays child actions in parallel. Each child adds its animation to a shared AnimationSet through
 * a SetTarget, and the whole set is then played on the real target. Completion is not taken from
 * an animation listener: onEnd is posted on a Handler after the longest child duration.
 */
package com.allatra.libui.actions;

import android.os.Handler;
import android.view.animation.AnimationSet;

import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.animation.SetTarget;
import com.allatra.libui.utils.UIUtils;

import rx.functions.Action0;

public class Spawn extends LogicalAction {
    @Override
    public long getDuration() {
        // The longest child wins: for children of 300 ms and 500 ms this gives 500, and with no
        // children it gives 0.
        long duration = 0;
        for (Action action : actions) {
            duration = Math.max(action.getDuration(), duration);
        }
        return duration;
    }

    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        AnimationSet animationSet = new AnimationSet(false);
        SetTarget setTarget = new SetTarget(item.view(), animationSet);

        for (Action action : actions) {
            // When the spawn defines its own interpolator data, it overwrites the data of every
            // child.
            if(!UIUtils.isUndefined(interpolator)) {
                action.setInterpolatorData(interpolator);
            }
            action.perform(setTarget);
        }
        // The Handler is bound to the current thread's Looper, and onEnd runs after getDuration()
        // whether or not the animations have finished.
        new Handler().postDelayed(onEnd::call, getDuration());
        item.playAnimation(setTarget.getTarget());
    }
}
