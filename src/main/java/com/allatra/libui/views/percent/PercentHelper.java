package com.allatra.libui.views.percent;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import com.allatra.libui.views.view.DimensionUnit;

/**
 * Turns the PercentParams of a layout's children into pixels before the layout measures them.
 */
public class PercentHelper {

    /**
     * Percentages are of the layout's content size: the measure spec's size minus its padding.
     */
    public void reCalculateAllChildren(ViewGroup layout, int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec) - layout.getPaddingLeft() - layout.getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - layout.getPaddingTop() - layout.getPaddingBottom();
        reCalculateAllChildrenWithSize(layout, Math.max(w, 0), Math.max(h, 0));
    }

    public void reCalculateAllChildrenWithSize(ViewGroup layout, int w, int h) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            calculateChildParams(w, h, layout.getChildAt(i));
        }
    }

    /**
     * Writes the child's pixel width, height and margins into its params, and its padding,
     * translation and pivot into the child, with w and h as the 100% sizes.
     */
    public void calculateChildParams(int w, int h, View child) {
        if (!(child.getLayoutParams() instanceof PercentParams)) return;
        PercentParams params = (PercentParams) child.getLayoutParams();
        PercentParamsNode node = params.percent();
        Context context = child.getContext();

        int width = limit(context, toPx(context, node.percent_width, w), node.min_width, node.max_width, w);
        int height = limit(context, toPx(context, node.percent_height, h), node.min_height, node.max_height, h);
        float ratio = node.aspect_ratio > 0 ? node.aspect_ratio
                : node.aspect_ratio_x > 0 && node.aspect_ratio_y > 0 ? node.aspect_ratio_x / node.aspect_ratio_y : 0;
        if (ratio > 0 && "byAspect".equals(node.percent_width.type) && height >= 0) {
            width = Math.round(height * ratio);
        } else if (ratio > 0 && "byAspect".equals(node.percent_height.type) && width >= 0) {
            height = Math.round(width / ratio);
        }
        params.setWidth(width);
        params.setHeight(height);
        params.setLeft(toPx(context, node.margin_left, w));
        params.setTop(toPx(context, node.margin_top, h));
        params.setRight(toPx(context, node.margin_right, w));
        params.setBottom(toPx(context, node.margin_bottom, h));

        int ownW = width >= 0 ? width : w;
        int ownH = height >= 0 ? height : h;
        int left = padding(context, node.padding_left, ownW, child.getPaddingLeft());
        int top = padding(context, node.padding_top, ownH, child.getPaddingTop());
        int right = padding(context, node.padding_right, ownW, child.getPaddingRight());
        int bottom = padding(context, node.padding_bottom, ownH, child.getPaddingBottom());
        if (left != child.getPaddingLeft() || top != child.getPaddingTop()
                || right != child.getPaddingRight() || bottom != child.getPaddingBottom()) {
            child.setPadding(left, top, right, bottom);
        }
        child.setTranslationX(node.translate_x.getSizeInPixel(context, w));
        child.setTranslationY(node.translate_y.getSizeInPixel(context, h));
        if (width > 0) child.setPivotX(node.pivot_x * width);
        if (height > 0) child.setPivotY(node.pivot_y * height);
    }

    public boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof PercentParams;
    }

    private static int toPx(Context context, DimensionUnit unit, int of) {
        return Math.round(unit.getSizeInPixel(context, of));
    }

    private static int padding(Context context, DimensionUnit unit, int of, int own) {
        return unit.size < 0 ? own : toPx(context, unit, of);
    }

    /**
     * Only a real size (not MATCH_PARENT or WRAP_CONTENT) is held within min and max.
     */
    private static int limit(Context context, int size, DimensionUnit min, DimensionUnit max, int of) {
        if (size < 0) return size;
        if (min.size >= 0) size = Math.max(size, toPx(context, min, of));
        if (max.size >= 0) size = Math.min(size, toPx(context, max, of));
        return size;
    }
}
