/*
 * Runs an inner action a given number of times in series, each run through a new ActionProxy
 * around the same inner action. Its total duration is the inner duration times the count. Setting
 * a duration splits it evenly across the runs. A negative count replays the inner action directly
 * with no end.
 */
package com.allatra.libui.actions;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.actions.interpolators.InverseInterpolator;
import com.allatra.libui.animation.AnimationTarget;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

public class Repeat extends LogicalAction {

    @SerializedName("innerAction")
    public Action action;

    @SerializedName("times")
    public int times;

    public Repeat() {
        times = 1;
    }

    /**
     * For an inner duration of 200 ms and times of 3, this returns 600.
     */
    @Override
    public long getDuration() {
        return action.getDuration() * times;
    }

    @Override
    public void setDuration(long duration) {
        // A total of 900 ms with times of 3 gives 300 ms per run; when times is 1 or less the full
        // value goes to the inner action, which also avoids dividing by zero.
        if(times > 1) {
            action.setDuration(duration / times);
        } else {
            action.setDuration(duration);
        }
    }

    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        List<Action> actions = prepare();
        // A shared interpolator is applied only when the repeat's own interpolator is an
        // InverseInterpolator and there is more than one run.
        if(getInterpolator() instanceof InverseInterpolator) {
            if(times > 1) {
                applySharedInterpolator(actions);
            }
        }
        perform(item, actions, 0, onEnd);
    }

    private void perform(AnimationTarget item, List<Action> actions, int index, Action0 onEnd) {
        // Stops when index reaches times; with times of 0 this happens at once, and onEnd is
        // called without playing anything.
        if(times == index) {
            actions.clear();
            onEnd.call();
            return;
        }

        // With a negative times, prepare builds no proxies and index never equals times, so the
        // inner action is replayed indefinitely.
        if(times < 0) {
            action.perform(item, () -> perform(item, actions, index + 1, onEnd));
        } else {
            actions.get(index).perform(item, () -> perform(item, actions, index + 1, onEnd));
        }
    }

    private List<Action> prepare() {
        List<Action> list = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            list.add(new ActionProxy(action));
        }
        return list;
    }
}
