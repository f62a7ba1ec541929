package com.allatra.libui.bridge.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Texts (key to text) to add to one screen; a null screenId means the top screen.
 */
public class AddTextResourcesPojo extends CallbackPojo {
    @SerializedName("screenId")
    public String screenId;
    @SerializedName("rawResources")
    public Map<String, String> rawResources;
}
