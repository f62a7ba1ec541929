/*
 * Share request payload mapped by Gson; WeChatApi decodes the "image" field as Base64 bitmap bytes
 * and treats a null shareToTimeline as false.
 */
package com.allatra.libsocial.pojo;

import com.google.gson.annotations.SerializedName;

public class SharePojo extends SocialPojo {
    @SerializedName("link")
    public String link;
    @SerializedName("message")
    public String message;
    @SerializedName("image")
    public String bmpData;
    @SerializedName("shareToTimeline")
    public Boolean shareToTimeline;
}
