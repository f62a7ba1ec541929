package com.allatra.libui.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Picked dates sent to JavaScript by the dateToJS reaction, each formatted with format.
 */
public class DateCallbackPojo {
    @SerializedName("eventName")
    public String eventName;
    @SerializedName("id")
    public String id;
    @SerializedName("format")
    public String format;
    @SerializedName("dates")
    public List<String> dates;
}
