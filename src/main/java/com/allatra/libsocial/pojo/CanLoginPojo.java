/*
 * Gson-mapped holder for one nullable "canLogin" flag.
 */
package com.allatra.libsocial.pojo;

import com.google.gson.annotations.SerializedName;

public class CanLoginPojo {
    @SerializedName("canLogin")
    public Boolean canLogin;
}
