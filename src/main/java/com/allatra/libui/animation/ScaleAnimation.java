/*
 * ScaleAnimation animates a view's scaleX and scaleY from their values at construction to target
 * values around a pivot. The Builder resolves absolute, relative and default targets, and takes a
 * missing pivot from the view's PercentParams. Pivots are given as fractions of the measured size
 * and turned into pixels once, at construction.
 */
package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Transformation;

import com.allatra.libui.views.percent.PercentParams;

public class ScaleAnimation extends BaseAnimation {

    private final View view;

    private final float initialX;
    private final float targetX;
    private final float initialY;
    private final float targetY;

    private final float pivotY;
    private final float pivotX;

    /**
     * The interpolated absolute scale of the last frame.
     */
    private float scaleX;
    private float scaleY;


    public ScaleAnimation(View view, float targetX, float targetY, float px, float py) {
        this.view = view;
        this.targetX = targetX;
        this.targetY = targetY;
        this.initialX = view.getScaleX();
        this.initialY = view.getScaleY();

        // A fraction times the measured size: with px 0.5 and a measured width of 200, pivotX is
        // 100. A view not yet measured gives 0.
        pivotX = px * view.getMeasuredWidth();
        pivotY = py * view.getMeasuredHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: initial 1, target 2 and time 0.25 give a scale of 1.25.
        scaleX = initialX + (targetX - initialX) * interpolatedTime;
        scaleY = initialY + (targetY - initialY) * interpolatedTime;

        float scaleFactor = getScaleFactor();
        view.setScaleX(scaleX);
        view.setScaleY(scaleY);
        // The pixel pivot is multiplied by BaseAnimation's getScaleFactor() on every frame.
        view.setPivotX(pivotX * scaleFactor);
        view.setPivotY(pivotY * scaleFactor);
    }

    public static class Builder {
        private Float x;
        private Float y;
        private Float dx;
        private Float dy;
        private Float px;
        private Float py;

        private View view;

        public Builder(View view) {
            this.view = view;
        }

        public Builder setX(Float x) {
            this.x = x;
            return this;
        }

        public Builder setY(Float y) {
            this.y = y;
            return this;
        }

        public Builder setDeltaX(Float dx) {
            this.dx = dx;
            return this;
        }

        public Builder setDeltaY(Float dy) {
            this.dy = dy;
            return this;
        }

        public Builder setPx(Float px) {
            this.px = px;
            return this;
        }

        public Builder setPy(Float py) {
            this.py = py;
            return this;
        }

        public ScaleAnimation build() {
            // This cast runs even when both pivots are given, so the view must always use
            // PercentParams.
            PercentParams params = (PercentParams) view.getLayoutParams();

            // Precedence is: absolute x, then the current scale plus dx, then the current scale
            // unchanged.
            float targetX = x != null ? x : dx != null ? view.getScaleX() + dx : view.getScaleX();
            float targetY = y != null ? y : dy != null ? view.getScaleY() + dy : view.getScaleY();

            // The Builder's own px and py fields are filled in here, so a reused Builder keeps
            // these fallback pivots.
            if (px == null) px = params.percent().pivot_x;
            if (py == null) py = params.percent().pivot_y;

            return new ScaleAnimation(view, targetX, targetY, px, py);
        }
    }
}
