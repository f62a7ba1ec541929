package com.allatra.libui.views.navigation;

import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.text.TextResource;
import com.google.gson.annotations.SerializedName;

/**
 * One item of the bottom bar: its title and icon, each optional.
 */
public class MenuItemPojo {
    @SerializedName("text")
    public TextResource textSource;
    @SerializedName("image")
    public ImageResource image;
}
