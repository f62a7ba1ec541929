package com.allatra.libui.bridge.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * A request that names only the JavaScript function to call when it is done.
 */
public class CallbackPojo {
    @SerializedName("callback")
    public String callback;
}
