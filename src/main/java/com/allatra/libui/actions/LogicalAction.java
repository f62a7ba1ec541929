package com.allatra.libui.actions;

import android.view.animation.Interpolator;

import com.allatra.libui.actions.interpolators.InverseInterpolator;
import com.allatra.libui.actions.interpolators.SharedInterpolator;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An action made of other actions.
 */
public abstract class LogicalAction extends BaseAction {
    @SerializedName("actions")
    public List<Action> actions = new ArrayList<>();

    /**
     * Lets this action's interpolator run across steps played one after another, as one curve: each
     * step covers a share of the progress as large as its share of the time, and gets the slice of
     * time in which the curve makes that progress (its duration changes to fit). Steps of no
     * duration keep their own interpolator.
     */
    protected void applySharedInterpolator(List<Action> steps) {
        Interpolator interpolator = getInterpolator();
        if (!(interpolator instanceof InverseInterpolator)) return;
        InverseInterpolator curve = (InverseInterpolator) interpolator;
        long total = 0;
        for (Action step : steps) total += step.getDuration();
        if (total <= 0) return;

        float min = curve.getInterpolationMin();
        float max = curve.getInterpolationMax();
        long passed = 0;
        float from = min;
        float fromTime = curve.inverse(min);
        for (Action step : steps) {
            long duration = step.getDuration();
            if (duration <= 0) continue;
            passed += duration;
            // Example: two equal steps under t^2 meet at progress 0.5, reached at time 0.707.
            float to = min + (max - min) * passed / total;
            float toTime = curve.inverse(to);
            step.setSharedInterpolator(new SharedInterpolator(curve, fromTime, toTime, from, to));
            step.setDuration(Math.round(total * (toTime - fromTime)));
            from = to;
            fromTime = toTime;
        }
    }
}
