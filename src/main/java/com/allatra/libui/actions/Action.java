/*
 * Contract for animation actions that play on an AnimationTarget and report completion through a
 * callback. The nested ActionType constants are the values of an action's "type" field, and
 * InterpolatorType names the easing curves an action's interpolator data can select. An action
 * keeps a duration and its own interpolator data, and a shared Interpolator can be set on it so
 * that several actions use one timing curve. perform comes in a form with an end callback, which
 * composite actions such as Repeat use to chain steps, and a form without one.
 */
package com.allatra.libui.actions;

import android.view.animation.Interpolator;

import com.allatra.libui.actions.interpolators.InterpolatorData;
import com.allatra.libui.animation.AnimationTarget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.functions.Action0;

public interface Action {
    /**
     * Allowed values of BaseAction's "type" field; ActionTypeUndefined is the empty string, which
     * BaseAction sets by default.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ActionType {
        String ActionTypeUndefined = "";
        String ActionTypeMoveBy = "MoveBy";
        String ActionTypeMoveTo = "MoveTo";
        String ActionTypeScaleTo = "ScaleTo";
        String ActionTypeTintBy = "TintBy";
        String ActionTypeFadeIn = "FadeIn";
        String ActionTypeFadeOut = "FadeOut";
        String ActionTypeSetPosition = "SetPosition";
        String ActionTypeRotateBy = "RotateBy";
        String ActionTypeRotateTo = "RotateTo";
        String ActionTypeResizeBy = "ResizeBy";
        String ActionTypeResizeTo = "ResizeTo";
        String ActionTypeElevateBy = "ElevateBy";
        String ActionTypeElevateTo = "ElevateTo";
        String ActionTypeTintTo = "TintTo";
        String ActionTypeCounter = "Counter";
        String ActionTypeProgressTo = "ProgressTo";
        String ActionTypeProgressBy = "ProgressBy";
        String ActionTypeFadeTo = "FadeTo";
        String ActionTypeSequence = "Sequence";
        String ActionTypeSpawn = "Spawn";
        String ActionTypeSpriteSheetAnimation = "SpriteSheetAnimation";
        String ActionTypeRepeat = "Repeat";
        String ActionTypeCallFunc = "CallFunc";
        String ActionTypeCyclic = "Cyclic";
        String ActionTypeScaleBy = "ScaleBy";
        String ActionTypeNop = "Nop";
    }

    /**
     * Unlike ActionTypeUndefined, the undefined interpolator is the string "Undefined", which
     * BaseAction uses as its default interpolator data.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface InterpolatorType {
        String InterpolatorTypeUndefined = "Undefined";
        String InterpolatorTypeAccelerate = "Accelerate";
        String InterpolatorTypeAccelerateDecelerate = "AccelerateDecelerate";
        String InterpolatorTypeAnticipate = "Anticipate";
        String InterpolatorTypeAnticipateOvershoot = "AnticipateOvershoot";
        String InterpolatorTypeBounce = "Bounce";
        String InterpolatorTypeDecelerate = "Decelerate";
        String InterpolatorTypeEaseIn = "EaseIn";
        String InterpolatorTypeEaseOut = "EaseOut";
        String InterpolatorTypeLinear = "Linear";
        String InterpolatorTypeOvershoot = "Overshoot";
    }

    @ActionType
    String getType();

    /**
     * Durations are in milliseconds; BaseAction wraps the value in a TimeUnit and reads it back
     * with getMillis.
     */
    void setDuration(long duration);

    long getDuration();

    /**
     * In BaseAction this delegates to the two-argument form with an empty end callback.
     */
    void perform(AnimationTarget item);

    void setInterpolatorData(InterpolatorData interpolatorData);

    /**
     * In BaseAction a shared interpolator, when set, wins over one built from the interpolator
     * data.
     */
    Interpolator getInterpolator();

    InterpolatorData getInterpolatorData();

    /**
     * Implementations call onEnd once the action finishes, and composites chain their next step
     * from it.
     */
    void perform(AnimationTarget item, Action0 onEnd);

    /**
     * Lets composites give several actions one Interpolator instance instead of each building its
     * own.
     */
    Interpolator getSharedInterpolator();

    void setSharedInterpolator(Interpolator sharedInterpolator);
}
