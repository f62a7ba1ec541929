package com.allatra.platformapi.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * javaBridge.trackEvent: an analytics event's name and parameters.
 */
public class TrackEventPojo {
    @SerializedName("name")
    public String name;
    @SerializedName("params")
    public Map<String, String> params;
}
