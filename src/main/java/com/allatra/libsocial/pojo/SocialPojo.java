/*
 * Base payload for social requests, adding a Gson-mapped service name to the fields inherited from
 * CallbackPojo.
 */
package com.allatra.libsocial.pojo;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.bridge.pojo.CallbackPojo;

public class SocialPojo extends CallbackPojo {
    @SerializedName("service")
    public String service;
}
