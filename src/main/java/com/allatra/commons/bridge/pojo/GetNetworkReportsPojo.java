/*
 * Defines the request for network reports. report has no serialized name and is filled in by the
 * bridge.
 */
package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

public class GetNetworkReportsPojo extends CallbackPojo {
    @SerializedName("rawOperations")
    public boolean rawOperations = false;

    public String report;
}
