package com.allatra.platformapi.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * javaBridge.requestPermissions: the permission types asked for and the JavaScript function that
 * gets the result, a JSON map of each type to whether it is granted.
 */
public class RequestPermissionsPojo {
    @SerializedName("permissions")
    public List<String> permissions;
    @SerializedName("function")
    public String function;
    public transient String resultJson;
}
