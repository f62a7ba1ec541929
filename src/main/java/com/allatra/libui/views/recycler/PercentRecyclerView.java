package com.allatra.libui.views.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;

/**
 * A list whose rows take percent sizes of the list, as the children of the percent layouts do. It
 * starts as a vertical list.
 */
public class PercentRecyclerView extends GestureRecyclerView implements PercentLayout {

    private final PercentHelper helper = new PercentHelper();
    private int percentWidth;
    private int percentHeight;

    public PercentRecyclerView(Context context) {
        super(context);
        init();
    }

    public PercentRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        percentWidth = Math.max(MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight(), 0);
        percentHeight = Math.max(MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom(), 0);
        helper.reCalculateAllChildrenWithSize(this, percentWidth, percentHeight);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public PercentHelper getPercentParamsHelper() {
        return helper;
    }

    /**
     * Sizes a row before the list measures it (rows are bound while the list lays out).
     */
    public void calculateItemParams(View item) {
        helper.calculateChildParams(percentWidth, percentHeight, item);
    }

    protected void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
    }

    /**
     * A row's params: its percent values and the pixel size and margins they give.
     */
    public static class LayoutParams extends RecyclerView.LayoutParams implements PercentParams {
        private final PercentParamsNode paramsNode;

        public LayoutParams(PercentParamsNode paramsNode) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.paramsNode = paramsNode;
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
            leftMargin = left;
        }

        @Override
        public void setTop(int top) {
            topMargin = top;
        }

        @Override
        public void setRight(int right) {
            rightMargin = right;
        }

        @Override
        public void setBottom(int bottom) {
            bottomMargin = bottom;
        }

        /**
         * The list places its rows itself.
         */
        @Override
        public void setGravity(int gravity) {
            paramsNode.gravity = gravity;
        }
    }
}
