/*
 * A LinearLayout whose children may carry percentage-based sizes and margins, with a uniform gap
 * between children. Every measure pass first lets PercentHelper rewrite the children's layout
 * params from the incoming measure specs. It then overwrites the leading margin of every child
 * after the first with the spacing. Only after that does it run the normal LinearLayout
 * measurement, which reads the updated params. Children must hold the nested LayoutParams, whose
 * setters let the helper write sizes, margins and gravity through the PercentParams interface.
 */
package com.allatra.libui.views.linearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;
import com.allatra.libui.views.view.DimensionUnit;

/**
 * A <code>LinearLayout</code> which supports percentage based dimensions and margins.
 */
public class PercentLinearLayout extends LinearLayout implements PercentLayout {

    protected PercentHelper helper = new PercentHelper();
    /**
     * Starts at zero, so until setSpacing is called every child after the first gets a leading
     * margin of 0.
     */
    private DimensionUnit spacing = new DimensionUnit(0f);

    public PercentLinearLayout(Context context) {
        super(context);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper runs before the spacing step, so on the leading side the spacing margin
        // replaces any margin the helper wrote.
        helper.reCalculateAllChildren(this, widthMeasureSpec, heightMeasureSpec);

        recalculateSpacing();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams that the helper also accepts are kept. The cast in
        // recalculateSpacing depends on every child passing this check.
        return p instanceof LayoutParams
                && helper.checkLayoutParams(p);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Only stores the value; it takes effect in the next onMeasure and does not request a layout
     * by itself.
     */
    public void setSpacing(DimensionUnit spacing) {
        this.spacing = spacing;
    }

    private void recalculateSpacing() {
        // With zero or one child there is no gap to apply, and the existing margins stay
        // untouched.
        if (getChildCount() < 2)
            return;

        // The reference size for spacing is this layout's own layout-param width or height along
        // the orientation. That is the declared value, possibly a MATCH_PARENT or WRAP_CONTENT
        // constant, not the measured size. getLayoutParams() must be non-null, so the layout has
        // to be attached with params.
        float width = getOrientation() == HORIZONTAL ?
                getLayoutParams().width :
                getLayoutParams().height;
        float spacingPx = spacing.getSizeInPixel(getContext(), width);
        // Starting at index 1 leaves the first child's margins alone. For example, spacing 8px
        // with three horizontal children gives children 1 and 2 leftMargin 8 and rightMargin 0, so
        // each gap is exactly 8px.
        for (int i = 1; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            LayoutParams childLayoutParams = ((LayoutParams) childView.getLayoutParams());
            if (getOrientation() == HORIZONTAL) {
                // The cast truncates, so 7.9px becomes a 7px margin.
                childLayoutParams.leftMargin = (int) spacingPx;
                childLayoutParams.rightMargin = 0;
            } else {
                childLayoutParams.topMargin = (int) spacingPx;
                childLayoutParams.bottomMargin = 0;
            }
            // Assigning the params back to the child also makes Android request a layout for it.
            childView.setLayoutParams(childLayoutParams);
        }
    }

    @Override
    public PercentHelper getPercentParamsHelper() {
        return helper;
    }

    /**
     * Layout params that carry a PercentParamsNode holding the percentage settings. Every
     * constructor creates the node and applies default gravity before any XML attributes are
     * parsed.
     */
    public static class LayoutParams extends LinearLayout.LayoutParams implements PercentParams {

        private PercentParamsNode paramsNode;

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
            paramsNode = new PercentParamsNode();
            paramsNode.setupDefaultGravity(this);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            paramsNode = new PercentParamsNode();
            paramsNode.setupDefaultGravity(this);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            paramsNode = new PercentParamsNode();
            paramsNode.setupDefaultGravity(this);
            // Percentage attributes are parsed into the node after the base constructor has read
            // the standard layout attributes.
            percent().parse(c, attrs);
        }

        @Override
        public PercentParamsNode percent() {
            return paramsNode;
        }

        @Override
        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * The left, top, right and bottom setters write margins, not positions.
         */
        @Override
        public void setLeft(int left) {
            this.leftMargin = left;
        }

        @Override
        public void setTop(int top) {
            this.topMargin = top;
        }

        @Override
        public void setRight(int right) {
            this.rightMargin = right;
        }

        @Override
        public void setBottom(int bottom) {
            this.bottomMargin = bottom;
        }

        @Override
        public void setGravity(int gravity) {
            // Gravity is written to both the LinearLayout field and the node so the two never
            // disagree.
            this.gravity = gravity;
            paramsNode.gravity = gravity;
        }
    }
}
