/*
 * Outcome of a Facebook login or share, serialized to JSON for the page; code holds a ResponseCode
 * value.
 */
package com.allatra.libsocial.facebook;

import com.google.gson.annotations.SerializedName;

public class FBLoginResponsePojo {
    @SerializedName("code")
    public Integer code;

    @SerializedName("token")
    public FBTokenPojo token;

    @SerializedName("userName")
    public String userName;

    @SerializedName("errorMessage")
    public String errorMessage;
}
