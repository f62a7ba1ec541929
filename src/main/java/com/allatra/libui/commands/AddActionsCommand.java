/*
 * Merges a map of named Action objects into the actions manager of a screen's resource node, then
 * signals completion. When run directly it calls the given continuation. When run as a reaction it
 * finds the screen holding the event's view and calls the resultCallback JS function with no
 * arguments.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.actions.Action;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;

import java.util.Map;

import rx.functions.Action0;

public class AddActionsCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("actionsData")
    public Map<String, Action> actionsData;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        screen.getResourceNode().actionsManager.addActions(actionsData);
        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
