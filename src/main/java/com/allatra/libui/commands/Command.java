package com.allatra.libui.commands;

/**
 * Anything parsed from JSON by its "type" string (see CommandType).
 */
public interface Command {
    String getType();
}
