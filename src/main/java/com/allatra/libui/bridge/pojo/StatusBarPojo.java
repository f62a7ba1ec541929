package com.allatra.libui.bridge.pojo;

import com.allatra.libui.views.view.Shade;
import com.google.gson.annotations.SerializedName;

/**
 * Status bar settings. The JSON keys are not in the sources; they are the field names. A null
 * field leaves that setting as it is.
 */
public class StatusBarPojo extends CallbackPojo {
    /**
     * Colour of the bar.
     */
    @SerializedName("color")
    public Shade color;
    /**
     * True for a light bar, drawn with dark icons.
     */
    @SerializedName("isLight")
    public Boolean isLight;
    /**
     * True hides the bar.
     */
    @SerializedName("isHidden")
    public Boolean isHidden;
}
