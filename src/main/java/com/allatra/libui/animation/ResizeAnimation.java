/*
 * ResizeAnimation resizes a view by animating the percent_width and percent_height sizes in its
 * PercentParams. The Builder computes targets from the current sizes and the optional "to" or "by"
 * DimensionUnits. Each frame writes the interpolated sizes back into the shared params and
 * requests a layout.
 */
package com.allatra.libui.animation;

import android.view.View;
import android.view.animation.Transformation;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;

public class ResizeAnimation extends BaseAnimation {

    private final View view;
    private final PercentParams params;

    private final float initialW;
    private final float targetW;
    private final float initialH;
    private final float targetH;

    private float deltaW;
    private float deltaH;

    /**
     * Package-private, so it is built through the Builder. The starting sizes read here match the
     * ones the Builder used.
     */
    ResizeAnimation(View view, PercentParams params, float targetW, float targetH) {
        this.view = view;
        this.params = params;
        this.targetW = targetW;
        this.targetH = targetH;
        this.initialW = params.percent().percent_width.size;
        this.initialH = params.percent().percent_height.size;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: width 40 with a target of 60 at time 0.25 gives a delta of 5, so the width
        // becomes 45.
        deltaW = (targetW - initialW) * interpolatedTime;
        deltaH = (targetH - initialH) * interpolatedTime;

        // The live params are changed in place, so the final size stays after the animation ends.
        params.percent().percent_width.size = initialW + deltaW;
        params.percent().percent_height.size = initialH + deltaH;

        // A layout request is needed for the new sizes to take effect on screen.
        view.requestLayout();
    }

    public static class Builder {
        private DimensionUnit toW;
        private DimensionUnit byW;
        private DimensionUnit toH;
        private DimensionUnit byH;

        private View view;

        public Builder(View view) {
            this.view = view;
        }

        public Builder toW(DimensionUnit toW) {
            this.toW = toW;
            return this;
        }

        public Builder toH(DimensionUnit toH) {
            this.toH = toH;
            return this;
        }

        public Builder byW(DimensionUnit byW) {
            this.byW = byW;
            return this;
        }

        public Builder byH(DimensionUnit byH) {
            this.byH = byH;
            return this;
        }

        public ResizeAnimation build() {
            // The view must use PercentParams, or this cast throws.
            PercentParams params = (PercentParams) view.getLayoutParams();

            float initialW = params.percent().percent_width.size;
            float initialH = params.percent().percent_height.size;

            String initialWType = params.percent().percent_width.type;
            String initialHType = params.percent().percent_height.type;

            float targetW = initialW;
            float targetH = initialH;

            // An absolute target wins over a relative one. The type-check result is not used, so
            // the size is taken either way.
            if (toW != null) {
                Assertions.assertEquals(toW.type, initialWType, "Can't play animation with different initial and target types! %s not equal %s.", toW.type, initialWType);
                targetW = toW.size;
            } else if (byW != null) {
                Assertions.assertEquals(byW.type, initialWType, "Can't play animation with different initial and target types! %s not equal %s.", byW.type, initialWType);
                targetW += byW.size;
            }

            if (toH != null) {
                Assertions.assertEquals(toH.type, initialHType, "Can't play animation with different initial and target types! %s not equal %s.", toH.type, initialHType);
                targetH = toH.size;
            } else if (byH != null) {
                Assertions.assertEquals(byH.type, initialHType, "Can't play animation with different initial and target types! %s not equal %s.", byH.type, initialHType);
                // Relative resize: height 30 with byH 10 gives a target of 40.
                targetH += byH.size;
            }

            return new ResizeAnimation(view, params, targetW, targetH);
        }
    }
}
