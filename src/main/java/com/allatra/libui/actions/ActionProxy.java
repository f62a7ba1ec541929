package com.allatra.libui.actions;

import android.view.animation.Interpolator;

import com.allatra.libui.actions.interpolators.InterpolatorData;
import com.allatra.libui.animation.AnimationTarget;

import rx.functions.Action0;

/**
 * One play of an action with a duration and shared interpolator of its own, so one action can be
 * played several times (Repeat) with different timings. The action takes them only while it starts.
 */
public class ActionProxy implements Action {
    private final Action action;
    private long duration;
    private Interpolator sharedInterpolator;

    public ActionProxy(Action action) {
        this.action = action;
        this.duration = action.getDuration();
    }

    @Override
    public String getType() {
        return action.getType();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void perform(AnimationTarget item) {
        perform(item, () -> {
        });
    }

    @Override
    public void perform(AnimationTarget item, Action0 onEnd) {
        long ownDuration = action.getDuration();
        Interpolator ownShared = action.getSharedInterpolator();
        action.setDuration(duration);
        if (sharedInterpolator != null) action.setSharedInterpolator(sharedInterpolator);
        action.perform(item, onEnd);
        action.setDuration(ownDuration);
        action.setSharedInterpolator(ownShared);
    }

    @Override
    public void setInterpolatorData(InterpolatorData interpolatorData) {
        action.setInterpolatorData(interpolatorData);
    }

    @Override
    public Interpolator getInterpolator() {
        return sharedInterpolator != null ? sharedInterpolator : action.getInterpolator();
    }

    @Override
    public InterpolatorData getInterpolatorData() {
        return action.getInterpolatorData();
    }

    @Override
    public Interpolator getSharedInterpolator() {
        return sharedInterpolator;
    }

    @Override
    public void setSharedInterpolator(Interpolator sharedInterpolator) {
        this.sharedInterpolator = sharedInterpolator;
    }
}
