package com.allatra.libui.views.text.mask;

import com.google.gson.annotations.SerializedName;

/**
 * An input mask: pattern holds '#' for each digit the user types and any other character as is,
 * e.g. "+7 (###) ###-##-##"; placeholder is the one character shown for an empty digit.
 */
public class MaskPojo {
    @SerializedName("pattern")
    public String pattern;
    @SerializedName("placeholder")
    public String placeholder;
}
