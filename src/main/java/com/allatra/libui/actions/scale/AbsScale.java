package com.allatra.libui.actions.scale;

import com.allatra.libui.actions.BaseAction;
import com.google.gson.annotations.SerializedName;

/**
 * The pivot of a scale action, as fractions of the view's size; null takes the view's own pivot.
 */
public abstract class AbsScale extends BaseAction {
    @SerializedName("px")
    public Float px;
    @SerializedName("py")
    public Float py;
}
