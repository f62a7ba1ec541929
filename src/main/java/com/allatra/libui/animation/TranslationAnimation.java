/*
 * Animates a view sliding to new margins. While it runs, it only moves the view with
 * setTranslationX/Y, blending linearly between a start and an end translation in pixels. When the
 * animation ends or is cancelled, it writes the target margins into the view's PercentParams,
 * zeroes the percent translate_x/translate_y values and lays the view out again. The Builder turns
 * "to" or "by" requests, given as DimensionUnits, into those pixel translations and target
 * margins, using the view's current params and its parent's content size. applyTransformation
 * records the last interpolated time so that cancelling can stop the margins part way.
 */
package com.allatra.libui.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;

/**
 * Animation which translate view by adjusting margins and using {@link View#setTranslationX(float)},
 * {@link View#setTranslationY(float)}
 */
public class TranslationAnimation extends BaseAnimation implements CancellableAnimation {
    /**
     * Format text for the unit-type assertions in build, with one placeholder for each of the two
     * compared types.
     */
    private static final String ERRMSG = "Can't play animation with different initial and target types! %s not equal %s.";

    private final View view;

    /**
     * Start and end translations in pixels, worked out by the Builder; applyTransformation blends
     * these, never the margins.
     */
    private final float initialX;
    private final float initialY;
    private final float targetX;
    private final float targetY;
    /**
     * Margins the view should have once the animation finishes; finishAnimation installs these
     * instances directly into the layout params.
     */
    private final DimensionUnit targetL;
    private final DimensionUnit targetT;
    private final DimensionUnit targetR;
    private final DimensionUnit targetB;

    private float translationX;
    private float translationY;
    /**
     * Last fraction passed to applyTransformation, from 0 at the start toward 1 at the end;
     * onAnimationCancel uses it to place the margins where the view visibly stopped.
     */
    private float lastInterpolatedTime;

    public TranslationAnimation(View view,
                                float initialX,
                                float initialY,
                                float targetX,
                                float targetY,
                                DimensionUnit targetL,
                                DimensionUnit targetT,
                                DimensionUnit targetR,
                                DimensionUnit targetB) {
        this.view = view;
        this.initialX = initialX;
        this.initialY = initialY;
        this.targetX = targetX;
        this.targetY = targetY;
        // A new DimensionUnit for each margin, so the size writes in onAnimationCancel and the
        // later install into the layout params touch these instances, not the objects passed in.
        this.targetL = new DimensionUnit(targetL);
        this.targetT = new DimensionUnit(targetT);
        this.targetR = new DimensionUnit(targetR);
        this.targetB = new DimensionUnit(targetB);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend: with initialX 0, targetX 120 and interpolatedTime 0.25, translationX is
        // 30.
        translationX = initialX + (targetX - initialX) * interpolatedTime;
        translationY = initialY + (targetY - initialY) * interpolatedTime;

        view.setTranslationX(translationX);
        view.setTranslationY(translationY);

        lastInterpolatedTime = interpolatedTime;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Margins are committed before the base class runs its own end handling.
        finishAnimation();
        super.onAnimationEnd(animation);
    }

    @Override
    public void onAnimationCancel() {
        // re-read from last run...
        PercentParams initialLayoutParams = (PercentParams) view.getLayoutParams();
        // These are still the pre-animation margins, because margins only change in
        // finishAnimation.
        float sizeL = initialLayoutParams.percent().margin_left.size;
        float sizeT = initialLayoutParams.percent().margin_top.size;
        float sizeR = initialLayoutParams.percent().margin_right.size;
        float sizeB = initialLayoutParams.percent().margin_bottom.size;

        // Moves each target margin only by the fraction already played: a current left of 10 and a
        // target of 30 at lastInterpolatedTime 0.5 give 20. Sizes are mixed without conversion, so
        // the current and target margins must share a unit.
        targetL.size = sizeL + (targetL.size - sizeL) * lastInterpolatedTime;
        targetT.size = sizeT + (targetT.size - sizeT) * lastInterpolatedTime;
        targetR.size = sizeR + (targetR.size - sizeR) * lastInterpolatedTime;
        targetB.size = sizeB + (targetB.size - sizeB) * lastInterpolatedTime;

        finishAnimation();
    }

    private void finishAnimation() {
        PercentParams lp = (PercentParams) view.getLayoutParams();
        lp.percent().margin_left = targetL;
        lp.percent().margin_top = targetT;
        lp.percent().margin_right = targetR;
        lp.percent().margin_bottom = targetB;
        // The movement now lives in the new margins, so the stored translation goes back to zero
        // pixels.
        lp.percent().translate_x = new DimensionUnit(0, "px");
        lp.percent().translate_y = new DimensionUnit(0, "px");

        // Inside a PercentLayout, the parent recomputes this child's params at once from its own
        // measured size; any other parent just gets a layout request.
        if (view.getParent() instanceof PercentLayout) {
            PercentLayout parent = (PercentLayout) view.getParent();
            parent.getPercentParamsHelper().calculateChildParams(parent.getMeasuredWidth(), parent.getMeasuredHeight
                    (), view);
        } else {
            view.requestLayout();
        }
    }

    /**
     * Collects to/by requests for each axis. When several are set on one axis, build uses the
     * first of toX, byX, toR, byR (or toY, byY, toB, byB) for the translation. The view must
     * already have PercentParams and a parent.
     */
    public static class Builder {
        private View view;
        private DimensionUnit toX;
        private DimensionUnit toY;
        private DimensionUnit toR;
        private DimensionUnit toB;
        private DimensionUnit byX;
        private DimensionUnit byY;
        private DimensionUnit byR;
        private DimensionUnit byB;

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

        public TranslationAnimation build() {
            // Relative units below are resolved against the parent's content size: horizontal
            // values against its width, vertical ones against its height.
            PercentParams initialLp = (PercentParams) view.getLayoutParams();
            View parent = (View) view.getParent();
            Context context = view.getContext();
            float parentWidth = UIUtils.getContentW(parent);
            float parentHeight = UIUtils.getContentH(parent);

            float fromX = initialLp.percent().translate_x.getSizeInPixel(context, parentWidth);
            float fromY = initialLp.percent().translate_y.getSizeInPixel(context, parentHeight);

            // Offset the margins already give on this axis, left minus right: margin_left 100px
            // and margin_right 20px give 80.
            float initialOffsetX = initialLp.percent().margin_left.getSizeInPixel(context, parentWidth)
                    - initialLp.percent().margin_right.getSizeInPixel(context, parentWidth);
            float initialOffsetY = initialLp.percent().margin_top.getSizeInPixel(context, parentHeight)
                    - initialLp.percent().margin_bottom.getSizeInPixel(context, parentHeight);

            // With no request on an axis, that axis ends at translation 0.
            float toTranslationX = 0;
            float toTranslationY = 0;

            if (toX != null) {
                // An absolute target subtracts the existing offset: with the offset of 80, a toX
                // of 200px gives a translation of 120. byX adds to the current translation fromX,
                // and byR subtracts from it, because a larger right margin lowers the
                // left-minus-right offset.
                toTranslationX = toX.getSizeInPixel(context, parentWidth) - initialOffsetX;
            } else if (byX != null) {
                toTranslationX = fromX + byX.getSizeInPixel(context, parentWidth);
            } else if (toR != null) {
                // Compares the current right margin with the target: a right margin of 20px and a
                // toR of 50px give -30, a move left.
                toTranslationX = initialLp.percent().margin_right.getSizeInPixel(context, parentWidth)
                        - toR.getSizeInPixel(context, parentWidth);
            } else if (byR != null) {
                toTranslationX = fromX + byR.getSizeInPixel(context, parentWidth) * -1;
            }

            if (toY != null) {
                toTranslationY = toY.getSizeInPixel(context, parentHeight) - initialOffsetY;
            } else if (byY != null) {
                toTranslationY = fromY + byY.getSizeInPixel(context, parentHeight);
            } else if (toB != null) {
                toTranslationY = initialLp.percent().margin_bottom.getSizeInPixel(context, parentHeight)
                        - toB.getSizeInPixel(context, parentHeight);
            } else if (byB != null) {
                toTranslationY = fromY + byB.getSizeInPixel(context, parentHeight) * -1;
            }

            // With no explicit target, the final margin is the current one shifted by the
            // by-amount. The by-amount must have the same unit type, because the sizes are added
            // without conversion. build stores these results back into the builder fields, so a
            // second build treats them as explicit targets.
            if (toX == null) {
                toX = new DimensionUnit(initialLp.percent().margin_left);
                if (byX != null) {
                    Assertions.assertEquals(toX.type, byX.type, ERRMSG);
                    toX.size += byX.size;
                }
            }
            if (toR == null) {
                toR = new DimensionUnit(initialLp.percent().margin_right);
                if (byR != null) {
                    Assertions.assertEquals(toR.type, byR.type, ERRMSG);
                    toR.size += byR.size;
                }
            }
            if (toY == null) {
                toY = new DimensionUnit(initialLp.percent().margin_top);
                if (byY != null) {
                    Assertions.assertEquals(toY.type, byY.type, ERRMSG);
                    toY.size += byY.size;
                }
            }
            if (toB == null) {
                toB = new DimensionUnit(initialLp.percent().margin_bottom);
                if (byB != null) {
                    Assertions.assertEquals(toB.type, byB.type, ERRMSG);
                    toB.size += byB.size;
                }
            }

            return new TranslationAnimation(view,
                    fromX,
                    fromY,
                    toTranslationX,
                    toTranslationY,
                    toX, toY, toR, toB);
        }
    }
}
