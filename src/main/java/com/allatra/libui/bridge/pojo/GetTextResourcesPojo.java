package com.allatra.libui.bridge.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Asks for the texts of one screen; a null screenId means the top screen.
 */
public class GetTextResourcesPojo extends CallbackPojo {
    @SerializedName("screenId")
    public String screenId;
}
