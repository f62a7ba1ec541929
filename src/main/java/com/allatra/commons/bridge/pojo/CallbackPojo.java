package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the bridge requests: the JavaScript function to call with the result.
 */
public class CallbackPojo {
    @SerializedName("callback")
    public String callback;
}
