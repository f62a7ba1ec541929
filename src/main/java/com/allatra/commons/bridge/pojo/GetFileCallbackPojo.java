/*
 * Defines the JSON fields of a report: task id, progress, byte counts, buffer length and error
 * code. Every field is boxed, so unset values stay null.
 */
package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

public class GetFileCallbackPojo {
    @SerializedName("taskId")
    public Integer taskId;

    @SerializedName("progress")
    public Float progress;

    @SerializedName("bytesRead")
    public Long bytesRead;

    @SerializedName("fileSize")
    public Long fileSize;

    @SerializedName("bufferLength")
    public Long bufferLength;

    @SerializedName("errorCode")
    public Integer errorCode;
}
