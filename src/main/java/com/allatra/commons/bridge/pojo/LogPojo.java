/*
 * Defines a log request parsed from JSON. channel starts as the debug code, and tag may be left
 * null.
 */
package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

public class LogPojo extends CallbackPojo {
    @SerializedName("channel")
    public @ChannelType
    String channel = ChannelType.ChannelTypeDebug;

    @SerializedName("tag")
    public String tag;

    @SerializedName("message")
    public String message;

}
