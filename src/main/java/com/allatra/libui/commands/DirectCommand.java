/*
 * Contract for commands run against a Screen that report completion through onSuccess and name a
 * JS callback.
 */
package com.allatra.libui.commands;

import com.allatra.libui.screen.Screen;

import rx.functions.Action0;

public interface DirectCommand extends Command {
    void perform(Screen screen, Action0 onSuccess);

    String getCallback();

    void setCallback(String function);
}
