package com.allatra.libui.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * The whole numbers from "from" to "to", both included.
 */
public class IntRange {
    @SerializedName("from")
    public int from;
    @SerializedName("to")
    public int to;
}
