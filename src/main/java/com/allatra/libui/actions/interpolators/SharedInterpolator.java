/*
 * SharedInterpolator reuses one slice of another InverseInterpolator as a full 0 to 1 curve. Input
 * t is stretched onto [offset, threshold]. The inner output is then rescaled from
 * [interpolatedOffset, interpolatedThreshold] back to 0..1, and inverse() undoes both steps. Each
 * pair of bounds must differ, or the division yields infinity or NaN.
 */
package com.allatra.libui.actions.interpolators;

public class SharedInterpolator implements InverseInterpolator {

    private final InverseInterpolator interpolator;
    private final float threshold;
    private final float offset;
    private final float interpolatedOffset;
    private final float interpolatedThreshold;

    public SharedInterpolator(InverseInterpolator interpolator,
                              float offset,
                              float threshold,
                              float interpolatedOffset,
                              float interpolatedThreshold) {
        this.interpolator = interpolator;
        this.offset = offset;
        this.threshold = threshold;
        this.interpolatedOffset = interpolatedOffset;
        this.interpolatedThreshold = interpolatedThreshold;
    }

    @Override
    public float getInterpolation(float t) {
        // Example: offset 0.5, threshold 1 and t 0.5 give x = 0.5 + 0.5 * 0.5 = 0.75.
        final float x = offset + (threshold - offset) * t;
        final float y = interpolator.getInterpolation(x);
        // If the inner curve gives 0.6 at x, and the interpolated bounds are 0.25 and 1, the
        // result is (0.6 - 0.25) / 0.75 ≈ 0.467. The result isn't clamped.
        return (y - interpolatedOffset) / (interpolatedThreshold - interpolatedOffset);
    }

    @Override
    public float inverse(float y) {
        final float x = interpolatedOffset + (interpolatedThreshold - interpolatedOffset) * y;
        final float t = interpolator.inverse(x);
        // Unlike getInterpolation, the inverse is clamped to [0, 1], so a y outside the slice maps
        // to its nearest end.
        return Math.min(Math.max((t - offset) / (threshold - offset), 0.0F), 1.0F);
    }

    @Override
    public float getInterpolationMin() {
        return interpolatedOffset;
    }

    @Override
    public float getInterpolationMax() {
        return interpolatedThreshold;
    }
}
