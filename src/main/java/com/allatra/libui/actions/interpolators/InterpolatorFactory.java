package com.allatra.libui.actions.interpolators;

import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.allatra.libui.utils.UIUtils;

/**
 * The interpolator of each Action.InterpolatorType name. The curves that only rise can be inverted,
 * so Repeat and the other logical actions can share them across their steps; an undefined or unknown
 * name is linear and not shared, so the steps keep their own.
 */
public class InterpolatorFactory {

    public static Interpolator create(InterpolatorData data) {
        if (UIUtils.isUndefined(data)) {
            return new LinearInterpolator();
        }
        switch (data.type) {
            case "Linear":
                return new Power(1, false);
            case "Accelerate":
                return new Power(2, false);
            case "Decelerate":
                return new Power(2, true);
            case "EaseIn":
                return new Power(3, false);
            case "EaseOut":
                return new Power(3, true);
            case "AccelerateDecelerate":
                return new AccelerateDecelerate();
            case "Anticipate":
                return new AnticipateInterpolator();
            case "AnticipateOvershoot":
                return new AnticipateOvershootInterpolator();
            case "Bounce":
                return new BounceInterpolator();
            case "Overshoot":
                return new OvershootInterpolator();
            default:
                return new LinearInterpolator();
        }
    }

    /**
     * t^power, or with out 1 - (1 - t)^power (slowing down at the end).
     */
    private static class Power implements InverseInterpolator {
        private final double power;
        private final boolean out;

        Power(double power, boolean out) {
            this.power = power;
            this.out = out;
        }

        @Override
        public float getInterpolation(float t) {
            return out ? (float) (1 - Math.pow(1 - t, power)) : (float) Math.pow(t, power);
        }

        @Override
        public float inverse(float y) {
            y = Math.max(0f, Math.min(1f, y));
            return out ? (float) (1 - Math.pow(1 - y, 1 / power)) : (float) Math.pow(y, 1 / power);
        }

        @Override
        public float getInterpolationMin() {
            return 0f;
        }

        @Override
        public float getInterpolationMax() {
            return 1f;
        }
    }

    /**
     * Slow at both ends: (1 - cos(pi t)) / 2.
     */
    private static class AccelerateDecelerate implements InverseInterpolator {
        @Override
        public float getInterpolation(float t) {
            return (float) (1 - Math.cos(Math.PI * t)) / 2f;
        }

        @Override
        public float inverse(float y) {
            y = Math.max(0f, Math.min(1f, y));
            return (float) (Math.acos(1 - 2 * y) / Math.PI);
        }

        @Override
        public float getInterpolationMin() {
            return 0f;
        }

        @Override
        public float getInterpolationMax() {
            return 1f;
        }
    }
}
