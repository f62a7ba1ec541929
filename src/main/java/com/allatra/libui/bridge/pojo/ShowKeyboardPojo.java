package com.allatra.libui.bridge.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * target is the id of the field on the top screen that gets the focus and the keyboard.
 */
public class ShowKeyboardPojo extends CallbackPojo {
    @SerializedName("target")
    public String target;
}
