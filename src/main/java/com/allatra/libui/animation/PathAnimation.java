package com.allatra.libui.animation;

/**
 * An animation of one value along a path of values, passed at even steps of time.
 */
public abstract class PathAnimation extends BaseAnimation {

    /**
     * The value at time t (0..1), linear between the path's points: t 0.75 on {0, 4, 8} gives 6.
     */
    protected float calcValue(float t, float[] path) {
        if (path.length == 1) return path[0];
        float position = Math.max(0f, Math.min(1f, t)) * (path.length - 1);
        int index = Math.min((int) position, path.length - 2);
        return path[index] + (path[index + 1] - path[index]) * (position - index);
    }
}
