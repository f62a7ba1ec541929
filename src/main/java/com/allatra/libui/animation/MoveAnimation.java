/*
 * MoveAnimation moves a view by animating the four margins in its PercentParams. The Builder reads
 * the current margins and turns the "to" (absolute) and "by" (relative) DimensionUnits into target
 * sizes. On each frame the animation then writes interpolated margins into the same params object
 * and requests a layout. The view's layout params must be PercentParams, or both the Builder and
 * the constructor fail on the cast.
 */
package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Transformation;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;

public class MoveAnimation extends BaseAnimation {

    private final View view;
    private final PercentParams params;

    private final float initialX;
    private final float targetX;
    private final float initialY;
    private final float targetY;
    private final float initialR;
    private final float targetR;
    private final float initialB;
    private final float targetB;

    private float deltaX;
    private float deltaY;
    private float deltaR;
    private float deltaB;

    /**
     * Package-private, so only code in this package creates it, such as the Builder. The starting
     * margins are read again here; they equal the Builder's, because the params object has not
     * changed in between.
     */
    MoveAnimation(View view, PercentParams params, float targetX, float targetY, float targetR, float targetB) {
        this.view = view;
        this.params = params;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetR = targetR;
        this.targetB = targetB;

        this.initialX = params.percent().margin_left.size;
        this.initialY = params.percent().margin_top.size;
        this.initialR = params.percent().margin_right.size;
        this.initialB = params.percent().margin_bottom.size;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: margin_left 10 and a target of 15 at time 0.4 give a delta of 2.
        deltaX = (targetX - initialX) * interpolatedTime;
        deltaY = (targetY - initialY) * interpolatedTime;
        deltaR = (targetR - initialR) * interpolatedTime;
        deltaB = (targetB - initialB) * interpolatedTime;

        // The sizes are written straight into the live params, so the view keeps the final margins
        // after the animation ends.
        params.percent().margin_left.size = initialX + deltaX;
        params.percent().margin_top.size = initialY + deltaY;
        params.percent().margin_right.size = initialR + deltaR;
        params.percent().margin_bottom.size = initialB + deltaB;

        // Without a layout request, the changed margins would not be applied until some other
        // layout pass.
        view.requestLayout();
    }

    /**
     * Collects optional absolute and relative targets for each margin. Any margin left unset keeps
     * its current size.
     */
    public static class Builder {
        private DimensionUnit toX;
        private DimensionUnit byX;
        private DimensionUnit toY;
        private DimensionUnit byY;
        private DimensionUnit toB;
        private DimensionUnit byB;
        private DimensionUnit toR;
        private DimensionUnit byR;

        private View view;

        public Builder(View view) {
            this.view = view;
        }

        public Builder toX(DimensionUnit toX) {
            this.toX = toX;
            return this;
        }

        public Builder toY(DimensionUnit toY) {
            this.toY = toY;
            return this;
        }

        public Builder toB(DimensionUnit toB) {
            this.toB = toB;
            return this;
        }

        public Builder toR(DimensionUnit toR) {
            this.toR = toR;
            return this;
        }

        public Builder byX(DimensionUnit byX) {
            this.byX = byX;
            return this;
        }

        public Builder byY(DimensionUnit byY) {
            this.byY = byY;
            return this;
        }

        public Builder byR(DimensionUnit byR) {
            this.byR = byR;
            return this;
        }

        public Builder byB(DimensionUnit byB) {
            this.byB = byB;
            return this;
        }

        public MoveAnimation build() {
            // Throws ClassCastException unless the view is laid out with PercentParams.
            PercentParams params = (PercentParams) view.getLayoutParams();

            float initialX = params.percent().margin_left.size;
            float initialY = params.percent().margin_top.size;
            float initialR = params.percent().margin_right.size;
            float initialB = params.percent().margin_bottom.size;

            // The unit type of each margin is kept so each target can be checked against it.
            String initialXType = params.percent().margin_left.type;
            String initialYType = params.percent().margin_top.type;
            String initialRType = params.percent().margin_right.type;
            String initialBType = params.percent().margin_bottom.type;

            float targetX = initialX;
            float targetY = initialY;
            float targetR = initialR;
            float targetB = initialB;

            // "to" takes precedence: when toX is set, byX is ignored. The return value of the type
            // check is not used, so the size is applied after it whatever the check reports. Sizes
            // are combined as plain numbers, so they only mean the same thing when the units
            // match.
            if (toX != null) {
                Assertions.assertEquals(toX.type, initialXType, "Can't play animation with different initial and target types! %s not equal %s.", toX.type, initialXType);
                targetX = toX.size;
            } else if (byX != null) {
                Assertions.assertEquals(byX.type, initialXType, "Can't play animation with different initial and target types! %s not equal %s.", byX.type, initialXType);
                // Relative move: margin_left 10 with byX 5 gives a target of 15.
                targetX += byX.size;
            }

            if (toY != null) {
                Assertions.assertEquals(toY.type, initialYType, "Can't play animation with different initial and target types! %s not equal %s.", toY.type, initialYType);
                targetY = toY.size;
            } else if (byY != null) {
                Assertions.assertEquals(byY.type, initialYType, "Can't play animation with different initial and target types! %s not equal %s.", byY.type, initialYType);
                targetY += byY.size;
            }

            if (toR != null) {
                Assertions.assertEquals(toR.type, initialRType, "Can't play animation with different initial and target types! %s not equal %s.", toR.type, initialRType);
                targetR = toR.size;
            } else if (byR != null) {
                Assertions.assertEquals(byR.type, initialRType, "Can't play animation with different initial and target types! %s not equal %s.", byR.type, initialRType);
                targetR += byR.size;
            }

            if (toB != null) {
                Assertions.assertEquals(toB.type, initialBType, "Can't play animation with different initial and target types! %s not equal %s.", toB.type, initialBType);
                targetB = toB.size;
            } else if (byB != null) {
                Assertions.assertEquals(byB.type, initialBType, "Can't play animation with different initial and target types! %s not equal %s.", byB.type, initialBType);
                targetB += byB.size;
            }

            // The view and params are passed on, so the animation mutates the same params object
            // the view uses.
            return new MoveAnimation(view, params, targetX, targetY, targetR, targetB);
        }
    }
}
