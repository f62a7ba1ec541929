package com.allatra.libui.actions.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The rectangle of one frame in a sprite sheet, in the sheet's pixels.
 */
public class FrameViewPort {
    @SerializedName("x")
    public float x;
    @SerializedName("y")
    public float y;
    @SerializedName("w")
    public float w;
    @SerializedName("h")
    public float h;
}
