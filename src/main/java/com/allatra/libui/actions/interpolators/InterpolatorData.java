package com.allatra.libui.actions.interpolators;

import com.google.gson.annotations.SerializedName;

/**
 * An action's interpolator by name (see Action.InterpolatorType); JSON gives it as the name alone
 * or as an object with "type".
 */
public class InterpolatorData {
    @SerializedName("type")
    public String type;

    public InterpolatorData(String type) {
        this.type = type;
    }
}
