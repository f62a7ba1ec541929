package com.allatra.libui.views.border;

import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A view's outline: stroke colour and width, and corner radii (one for all corners, or two to four
 * in CSS order from the top left; "%" is of the shorter side).
 */
public class Border {
    @SerializedName("color")
    public Shade color;
    @SerializedName("width")
    public DimensionUnit width;
    @SerializedName("radius")
    public List<DimensionUnit> radius;
}
