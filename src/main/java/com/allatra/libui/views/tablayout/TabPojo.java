package com.allatra.libui.views.tablayout;

import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.text.TextResource;
import com.google.gson.annotations.SerializedName;

/**
 * One tab: its text and icon, each optional.
 */
public class TabPojo {
    @SerializedName("text")
    public TextResource textSource;
    @SerializedName("image")
    public ImageResource image;
}
