/*
 * JSON result passed to WeChat callbacks: a mapped error code plus, for logins, the authorization
 * code.
 */
package com.allatra.libsocial.wechat;

import com.google.gson.annotations.SerializedName;

public class WeChatResultPojo {
    @SerializedName("errorCode")
    public Integer errorCode;
    @SerializedName("code")
    public String code;
}
