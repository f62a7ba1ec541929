/*
 * Login request payload: the inherited service fields plus a Gson-mapped list of Facebook
 * permission names.
 */
package com.allatra.libsocial.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginPojo extends SocialPojo {
    @SerializedName("facebookPermissions")
    public List<String> facebookPermissions;
}
