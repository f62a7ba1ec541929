package com.allatra.libui.actions;

import android.view.animation.Interpolator;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.actions.interpolators.InterpolatorData;
import com.allatra.libui.actions.interpolators.InterpolatorFactory;
import com.allatra.libui.animation.AnimationTarget;
import com.allatra.libui.utils.TimeUnit;

/**
 * Default implementation of Action state. The type, duration and interpolator data are Gson-mapped
 * from JSON, and the shared interpolator is set only in code. Subclasses supply the two-argument
 * perform.
 */
public abstract class BaseAction implements Action {
    @ActionType
    @SerializedName("type")
    public String type;

    @SerializedName("duration")
    public TimeUnit duration;

    @SerializedName("interpolator")
    public InterpolatorData interpolator;

    /**
     * Not serialized; when non-null it replaces the interpolator built from the interpolator data.
     */
    private Interpolator sharedInterpolator;

    /**
     * A freshly built or deserialized action starts with an undefined type and undefined
     * interpolator data rather than nulls.
     */
    public BaseAction() {
        type = ActionType.ActionTypeUndefined;
        interpolator = new InterpolatorData(InterpolatorType.InterpolatorTypeUndefined);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setDuration(long duration) {
        this.duration = new TimeUnit(duration);
    }

    @Override
    public long getDuration() {
        // No duration configured means 0 ms.
        return duration == null ? 0 : duration.getMillis();
    }

    @Override
    public Interpolator getInterpolator() {
        // Without a shared interpolator, each call builds a new Interpolator from the current
        // data, so callers get separate instances.
        return sharedInterpolator == null ? InterpolatorFactory.create(interpolator) : sharedInterpolator;
    }

    @Override
    public InterpolatorData getInterpolatorData() {
        return interpolator;
    }

    @Override
    public void setInterpolatorData(InterpolatorData interpolatorData) {
        interpolator = interpolatorData;
    }

    @Override
    public void setSharedInterpolator(Interpolator sharedInterpolator) {
        this.sharedInterpolator = sharedInterpolator;
    }

    @Override
    public Interpolator getSharedInterpolator() {
        return sharedInterpolator;
    }

    @Override
    public void perform(AnimationTarget item) {
        // Runs the action with an empty end callback, for callers that do not need to know when it
        // finishes.
        perform(item, () -> {
        });
    }
}
