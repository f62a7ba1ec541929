/*
 * Gson-mapped holder for one nullable "isLoggedIn" flag.
 */
package com.allatra.libsocial.pojo;

import com.google.gson.annotations.SerializedName;

public class IsLoggedInPojo {
    @SerializedName("isLoggedIn")
    public Boolean isLoggedIn;
}
