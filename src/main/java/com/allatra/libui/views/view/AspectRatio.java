package com.allatra.libui.views.view;

import com.google.gson.annotations.SerializedName;

/**
 * Width / height of a view with a "byAspect" side, as a ratio or as x : y. The JSON keys are not
 * in the sources; they are the field names.
 */
public class AspectRatio {
    @SerializedName("ratio")
    public Float ratio;
    @SerializedName("x")
    public Float x;
    @SerializedName("y")
    public Float y;
}
