package com.allatra.libui.views.view;

import com.google.gson.annotations.SerializedName;

/**
 * The part of an image to show, in the image's pixels: left, top, width and height.
 */
public class ViewPort {
    @SerializedName("x")
    public float x;
    @SerializedName("y")
    public float y;
    @SerializedName("w")
    public float w;
    @SerializedName("h")
    public float h;

    public ViewPort(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
