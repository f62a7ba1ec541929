/*
 * Adds percent-based child sizing to a NavigationView. Each child carries a LayoutParams that also
 * holds a PercentParamsNode. Before each measure pass, the shared PercentHelper recomputes all
 * children from this view's width and the screen height. The nested LayoutParams keeps the frame
 * gravity and the node's gravity in step and exposes its size and margin fields through setters.
 */
package com.allatra.libui.views.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.navigation.NavigationView;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;

public class PercentNavigationView extends NavigationView implements PercentLayout {

    private PercentHelper helper = new PercentHelper();

    public PercentNavigationView(Context context) {
        super(context);
    }

    public PercentNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A first super.onMeasure settles this view's width for this pass; the params are then
        // recomputed from it and children measured again. It uses the full screen height rather
        // than this view's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        helper.reCalculateAllChildrenWithSize(this, getMeasuredWidth(), UIUtils.getActualScreenSize(getContext()).y);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Only this class's LayoutParams pass the check, which keeps every child's params castable
        // to PercentParams.
        return layoutParams instanceof PercentNavigationView.LayoutParams;
    }

    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentNavigationView.LayoutParams(this.getContext(), attrs);
    }

    public PercentHelper getPercentParamsHelper() {
        return this.helper;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams implements PercentParams {

        private PercentParamsNode paramsNode = new PercentParamsNode();

        public LayoutParams() {
            super(WRAP_CONTENT, WRAP_CONTENT);
            // Every constructor sets the node's default gravity right after super, before the XML
            // constructor parses percent attributes.
            paramsNode.setupDefaultGravity(this);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            paramsNode.setupDefaultGravity(this);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            paramsNode.setupDefaultGravity(this);
            percent().parse(context, attrs);
        }


        @Override
        public PercentParamsNode percent() {
            return paramsNode;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        /**
         * Left, top, right and bottom set the frame margins, not a position.
         */
        public void setLeft(int left) {
            this.leftMargin = left;
        }

        public void setTop(int top) {
            this.topMargin = top;
        }

        public void setRight(int right) {
            this.rightMargin = right;
        }

        public void setBottom(int bottom) {
            this.bottomMargin = bottom;
        }

        @Override
        public void setGravity(int gravity) {
            // Both copies are written so that, when set through this method, the frame gravity and
            // the node's gravity always agree.
            this.gravity = gravity;
            percent().gravity = gravity;
        }
    }
}
