package com.allatra.libui.views.percent;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allatra.libui.R;
import com.allatra.libui.views.view.DimensionUnit;

/**
 * The percent values of one child. Sizes and margins are DimensionUnits ("50%", "12dp", "auto"...):
 * widths, left and right margins are relative to the parent's content width, heights, top and bottom
 * margins to its content height; paddings to the child's own size. A negative "px" size passes
 * through as MATCH_PARENT (-1) or WRAP_CONTENT (-2). Every field has its own default instance,
 * since animations change them in place.
 */
public class PercentParamsNode {
    public DimensionUnit percent_width = new DimensionUnit("auto");
    public DimensionUnit percent_height = new DimensionUnit("auto");
    /**
     * A min or max of a negative size means no limit.
     */
    public DimensionUnit min_width = new DimensionUnit(-1f, "px");
    public DimensionUnit min_height = new DimensionUnit(-1f, "px");
    public DimensionUnit max_width = new DimensionUnit(-1f, "px");
    public DimensionUnit max_height = new DimensionUnit(-1f, "px");
    public DimensionUnit margin_left = new DimensionUnit(0f, "px");
    public DimensionUnit margin_top = new DimensionUnit(0f, "px");
    public DimensionUnit margin_right = new DimensionUnit(0f, "px");
    public DimensionUnit margin_bottom = new DimensionUnit(0f, "px");
    /**
     * A padding of a negative size is not set: the child keeps its own.
     */
    public DimensionUnit padding_left = new DimensionUnit(-1f, "px");
    public DimensionUnit padding_top = new DimensionUnit(-1f, "px");
    public DimensionUnit padding_right = new DimensionUnit(-1f, "px");
    public DimensionUnit padding_bottom = new DimensionUnit(-1f, "px");
    public DimensionUnit translate_x = new DimensionUnit(0f, "px");
    public DimensionUnit translate_y = new DimensionUnit(0f, "px");
    /**
     * Fractions of the child's size; 0.5 is its centre.
     */
    public Float pivot_x = 0.5f;
    public Float pivot_y = 0.5f;
    /**
     * Width / height for "byAspect" sizes; 0 means unset. aspect_ratio wins over x : y.
     */
    public float aspect_ratio;
    public float aspect_ratio_x;
    public float aspect_ratio_y;
    public int gravity = Gravity.TOP | Gravity.LEFT;

    /**
     * A frame-like parent places a child top-left; a linear layout's child keeps no gravity of its
     * own, so the layout's alignment applies to it.
     */
    public void setupDefaultGravity(ViewGroup.LayoutParams params) {
        int defaultGravity = params instanceof LinearLayout.LayoutParams ? -1 : Gravity.TOP | Gravity.LEFT;
        if (params instanceof PercentParams) {
            ((PercentParams) params).setGravity(defaultGravity);
        } else {
            gravity = defaultGravity;
        }
    }

    /**
     * Reads the size of a child from a layout: app:percent_width / percent_height, else
     * android:layout_width / layout_height in pixels.
     */
    public void parse(Context context, AttributeSet attrs) {
        TypedArray percent = context.obtainStyledAttributes(attrs, R.styleable.PercentParams);
        TypedArray layout = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        String width = percent.getString(R.styleable.PercentParams_percent_width);
        String height = percent.getString(R.styleable.PercentParams_percent_height);
        percent_width = width != null ? new DimensionUnit(width)
                : new DimensionUnit((float) layout.getLayoutDimension(0, ViewGroup.LayoutParams.WRAP_CONTENT), "px");
        percent_height = height != null ? new DimensionUnit(height)
                : new DimensionUnit((float) layout.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT), "px");
        percent.recycle();
        layout.recycle();
    }
}
