package com.allatra.libui.views.view;

import com.google.gson.annotations.SerializedName;

/**
 * Rotation (degrees), scale, pivot (fractions of the view's size) and translation of a view. The
 * JSON keys are not in the sources; they are the field names.
 */
public class TransformationMatrix {
    @SerializedName("rotation")
    public Float rotation;
    @SerializedName("scaleX")
    public Float scaleX;
    @SerializedName("scaleY")
    public Float scaleY;
    @SerializedName("pivotX")
    public Float pivotX;
    @SerializedName("pivotY")
    public Float pivotY;
    @SerializedName("translationX")
    public DimensionUnit translationX;
    @SerializedName("translationY")
    public DimensionUnit translationY;
}
