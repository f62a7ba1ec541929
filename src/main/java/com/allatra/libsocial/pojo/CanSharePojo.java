/*
 * Gson-mapped holder for one nullable "canShare" flag.
 */
package com.allatra.libsocial.pojo;

import com.google.gson.annotations.SerializedName;

public class CanSharePojo {
    @SerializedName("canShare")
    public Boolean canShare;
}
