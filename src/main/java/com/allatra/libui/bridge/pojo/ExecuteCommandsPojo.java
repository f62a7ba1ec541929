package com.allatra.libui.bridge.pojo;

import com.allatra.libui.commands.DirectCommand;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of commands; callback is called after the last one has completed.
 */
public class ExecuteCommandsPojo extends CallbackPojo {
    @SerializedName("commands")
    public List<DirectCommand> commands = new ArrayList<>();
}
