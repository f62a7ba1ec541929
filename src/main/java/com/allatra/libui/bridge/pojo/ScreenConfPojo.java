package com.allatra.libui.bridge.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to getScreenConfig: the screen size in pixels, the density scale and the dpi.
 */
public class ScreenConfPojo extends CallbackPojo {
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("scale")
    public float scale;
    @SerializedName("dpi")
    public int dpi;
}
