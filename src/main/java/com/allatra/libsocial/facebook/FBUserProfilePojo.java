/*
 * Holds the id and name fields of the Graph "me" response that FacebookApi requests.
 */
package com.allatra.libsocial.facebook;

import com.google.gson.annotations.SerializedName;

public class FBUserProfilePojo {

    @SerializedName("id")
    public String userID;

    @SerializedName("name")
    public String name;
}
