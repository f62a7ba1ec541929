/*
 * Builds the screen manager's drawer from this object's own drawer description, which it inherits
 * from DrawerPojo. Java allows only one superclass, so it cannot extend AbsCallbackCommand. It
 * therefore repeats that class's resultCallback field and accessors itself.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.LibUICore;
import com.allatra.libui.screen.DrawerPojo;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;

import java.util.Map;

import rx.functions.Action0;

public class CreateDrawerCommand extends DrawerPojo implements DirectCommand, Reaction {
    @SerializedName("resultCallback")
    public String function;
    @SerializedName("type")
    public String type;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        // The drawer is built inside a listener on the screen manager observer. onSuccess is
        // handed to buildWith, which decides when completion is signalled.
        LibUICore.getScreenManagerObserver().addListener(it -> {
            it.getDrawer().buildWith(this, onSuccess);
        });
    }

    @Override
    public String getCallback() {
        return this.function;
    }

    @Override
    public void setCallback(String function) {
        this.function = function;
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
