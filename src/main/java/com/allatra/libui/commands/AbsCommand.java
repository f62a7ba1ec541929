package com.allatra.libui.commands;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the "type" string the command was parsed by.
 */
public abstract class AbsCommand implements Command {
    @SerializedName("type")
    public String type;

    @Override
    public String getType() {
        return type;
    }
}
