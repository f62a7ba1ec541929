/*
 * A CoordinatorLayout whose children can be sized and placed from percent values. Each pass of
 * onMeasure first lets the shared PercentHelper rewrite the children's params, and only then runs
 * the normal coordinator measure. The nested LayoutParams connect the two systems. They carry a
 * PercentParamsNode and expose setters through which computed sizes, margins and gravity reach the
 * underlying CoordinatorLayout fields.
 */
package com.allatra.libui.views.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;

public class PercentCoordinatorLayout extends CoordinatorLayout implements PercentLayout {

    /**
     * One helper per layout instance, returned by getPercentParamsHelper and reused on every
     * measure pass.
     */
    private PercentHelper helper = new PercentHelper();

    public PercentCoordinatorLayout(Context context) {
        super(context);
    }

    public PercentCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public PercentHelper getPercentParamsHelper() {
        return helper;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Must run before super.onMeasure. Otherwise the children would be measured with the sizes
        // and margins from the previous pass.
        helper.reCalculateAllChildren(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected CoordinatorLayout.LayoutParams generateDefaultLayoutParams() {
        // Children added without explicit params get WRAP_CONTENT params that also carry a percent
        // node.
        return new PercentCoordinatorLayout.LayoutParams();
    }

    public static class LayoutParams extends CoordinatorLayout.LayoutParams implements PercentParams {

        private PercentParamsNode paramsNode = new PercentParamsNode();

        @Override
        public PercentParamsNode percent() {
            return paramsNode;
        }

        @Override
        public void setWidth(int width) {
            super.width = width;
        }

        @Override
        public void setHeight(int height) {
            super.height = height;
        }

        /**
         * The four edge setters write margins, not positions. A computed left value therefore
         * becomes leftMargin.
         */
        @Override
        public void setLeft(int left) {
            super.leftMargin = left;
        }

        @Override
        public void setTop(int top) {
            super.topMargin = top;
        }

        @Override
        public void setRight(int right) {
            super.rightMargin = right;
        }

        @Override
        public void setBottom(int bottom) {
            super.bottomMargin = bottom;
        }

        @Override
        public void setGravity(int gravity) {
            // Gravity is written to both the coordinator field and the percent node, so the two
            // never disagree after this call.
            super.gravity = gravity;
            percent().gravity = gravity;
        }

        public LayoutParams() {
            super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Runs after super so the node can read the already-set width and height when choosing
            // its default gravity.
            paramsNode.setupDefaultGravity(this);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            paramsNode.setupDefaultGravity(this);
        }
    }
}
