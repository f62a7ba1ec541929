package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * Create/load request of an audio player; the keys are those of javaBridge's audio options.
 * Callbacks are JavaScript callback ids.
 */
public class AudioPojo {
    @SerializedName("url")
    public String url;
    @SerializedName("initCallback")
    public Integer initCallback;
    @SerializedName("loadFinishCallback")
    public Integer loadFinishCallback;
    @SerializedName("finishCallback")
    public Integer finishCallback;
    @SerializedName("progressCallback")
    public Integer progressCallback;
    @SerializedName("progressInterval")
    public Integer progressInterval;
}
