package com.allatra.libui.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The text of a field, sent to JavaScript by getCurrentText.
 */
public class TextCallbackPojo {
    @SerializedName("text")
    public String text;
}
