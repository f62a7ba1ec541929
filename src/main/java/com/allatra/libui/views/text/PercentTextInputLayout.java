/*
 * Makes a TextInputLayout whose children use percent layout parameters. Before each measure pass,
 * PercentHelper recalculates every child's concrete size from its PercentParamsNode, and then the
 * normal TextInputLayout measure runs with those values. The nested LayoutParams extends
 * LinearLayout's params, reads percent attributes from XML, and its PercentParams setters write
 * directly into the standard width, height, margin and gravity fields.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;

public class PercentTextInputLayout extends TextInputLayout {
    private PercentHelper helper = new PercentHelper();

    public PercentTextInputLayout(Context context) {
        super(context);
    }

    public PercentTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run before super, so that children are measured with the freshly computed sizes.
        helper.reCalculateAllChildren(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected PercentTextInputLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public PercentTextInputLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams implements PercentParams {
        /**
         * Each params instance owns its own node, so children never share percent settings.
         */
        private PercentParamsNode paramsNode = new PercentParamsNode();

        public LayoutParams() {
            super(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only this XML constructor parses percent attributes; the other constructors start
            // with an empty node.
            percent().parse(context, attrs);
        }

        @Override
        public PercentParamsNode percent() {
            return paramsNode;
        }

        @Override
        public void setWidth(int w) {
            this.width = w;
        }

        @Override
        public void setHeight(int h) {
            this.height = h;
        }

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
            this.gravity = gravity;
            // Gravity is stored both in the LinearLayout field and in the percent node, keeping
            // the two consistent.
            percent().gravity = gravity;
        }
    }
}
