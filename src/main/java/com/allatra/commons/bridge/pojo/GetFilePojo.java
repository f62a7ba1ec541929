/*
 * Defines a download request parsed from JSON: a url, a task id, callback names, an engine name
 * defaulting to "HttpURLConnection" and a skipCached flag defaulting to false.
 */
package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.network.CacheFileWriter;

public class GetFilePojo extends CallbackPojo {
    @SerializedName("url")
    public String url;

    @SerializedName("taskId")
    public Integer taskId;

    @SerializedName("androidEngine")
    public String engine = "HttpURLConnection";

    @SerializedName("skipCached")
    public boolean skipCached = false;

    @SerializedName("progressCallback")
    public String progressCallback;

    @SerializedName("detailedProgressCallback")
    public String detailedProgressCallback;

    /**
     * Gson skips transient fields, so these fields never come from or go into JSON. They hold
     * state that code fills in after parsing.
     */
    public transient String etag;
    public transient String filePath;
    public transient long contentLength;
    public transient CacheFileWriter fileWriter;
    public transient int monitorId;

    public transient long totalBytesRead;
    public transient long serverProcessingTime;
    public transient long bytesPerSecond;
}
