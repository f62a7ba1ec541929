/*
 * Holds the name of the callback function, read from the "resultCallback" JSON key, that
 * subclasses pass to the JS engine when they finish.
 */
package com.allatra.libui.commands;

import com.google.gson.annotations.SerializedName;

public abstract class AbsCallbackCommand extends AbsCommand {
    @SerializedName("resultCallback")
    public String function;

    public String getCallback() {
        return this.function;
    }

    public void setCallback(String function) {
        this.function = function;
    }

}
