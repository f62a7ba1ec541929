/*
 * A ViewPager whose children can use percent-based layout parameters and which acts as a selector,
 * reporting each page change to its listeners. Before each measure pass the percent helper resizes
 * children from the parent's measure specs. Children must carry this class's LayoutParams to be
 * accepted. Touch handling is turned off while the view is disabled.
 */
package com.allatra.libui.views.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;
import com.allatra.libui.views.selectors.OnSelectionChangedListener;
import com.allatra.libui.views.selectors.Selector;
import com.allatra.libui.views.selectors.SelectorHelper;

public class PercentViewPager extends ViewPager implements PercentLayout, Selector {

    private PercentHelper helper = new PercentHelper();
    private SelectorHelper selectorHelper = new SelectorHelper();

    public PercentViewPager(Context context) {
        super(context);
        init();
    }

    public PercentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled this returns false without calling super, so swipes are neither
        // intercepted nor handled and the user cannot change pages by touch.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }

    /**
     * Child sizes are recalculated from the incoming specs and stored in their layout params
     * before super measures the children, so the pager uses the percent-derived sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before super.onMeasure()
        helper.reCalculateAllChildren(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && helper.checkLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public PercentHelper getPercentParamsHelper() {
        return helper;
    }

    @Override
    public void addSelectionListener(OnSelectionChangedListener listener) {
        selectorHelper.addSelectionListener(listener);
    }

    @Override
    public void removeSelectionListener(OnSelectionChangedListener listener) {
        selectorHelper.removeSelectionListener(listener);
    }

    @Override
    public void clearListeners() {
        selectorHelper.clearListeners();
    }

    private void selectionChanged(int position) {
        // The label is the 1-based page number, so position 0 reports "1" and position 2 reports
        // "3".
        selectorHelper.notifyListeners(position, String.valueOf(position + 1));
    }

    private void init() {
        addOnPageChangeListener(new PageChangedListener(position -> selectionChanged((int) position)));
    }

    /**
     * Pairs ViewPager's params with a percent node that the helper reads while measuring; the
     * width and height setters write the real params.
     */
    public static class LayoutParams extends ViewPager.LayoutParams implements PercentParams {

        private PercentParamsNode paramsNode = new PercentParamsNode();

        public LayoutParams() {
            paramsNode.setupDefaultGravity(this);
        }

        /**
         * The percent node gets its default gravity and then parses its own attributes from the
         * same XML attribute set the base class read.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            paramsNode.setupDefaultGravity(this);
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

        @Override
        public void setLeft(int left) {

        }

        @Override
        public void setTop(int top) {

        }

        @Override
        public void setRight(int right) {

        }

        @Override
        public void setBottom(int bottom) {

        }

        /**
         * Gravity is stored both in the pager params and in the percent node so the two agree.
         */
        @Override
        public void setGravity(int gravity) {
            this.gravity = gravity;
            percent().gravity = gravity;
        }
    }
}
