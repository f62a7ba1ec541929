/*
 * Names the flow event that a subscribe or unsubscribe request targets.
 */
package com.allatra.commons.bridge.pojo;

import com.google.gson.annotations.SerializedName;

public class SubscribeForEventPojo extends CallbackPojo {
    @SerializedName("event")
    public String event;
}
