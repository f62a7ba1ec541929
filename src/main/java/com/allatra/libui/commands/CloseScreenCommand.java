package com.allatra.libui.commands;

import android.view.View;

import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.LibUICore;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import rx.functions.Action0;

/**
 * Type "closeScreen": closes the screen screenId with the given transition (the JSON keys are the
 * field names the screen manager reads).
 */
public class CloseScreenCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("screenId")
    public String screenId;
    @SerializedName("transition")
    public String transition;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        LibUICore.getScreenManagerObserver().addListener(manager -> manager.close(screenId, transition, onSuccess));
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> LibCommonsCore.getJSEngineCore().callJSFunc(function));
    }
}
