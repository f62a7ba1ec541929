/*
 * Defines a sharing request: a cached file name plus either a MIME type or a type to derive one
 * from.
 */
package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

public class ShareFilePojo extends CallbackPojo {
    @SerializedName("type")
    public String type;

    @SerializedName("mimeType")
    public String mimeType;

    @SerializedName("fileName")
    public String fileName;

}
