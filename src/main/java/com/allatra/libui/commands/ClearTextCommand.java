/*
 * Empties the text of the view registered under target in the screen's registry. It can be used
 * directly or as a reaction.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.text.IText;

import java.util.Map;

import rx.functions.Action0;

public class ClearTextCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("target")
    public String target;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        View view = screen.getRegistry().get(target);
        // Both assertion guards must return false before the view is cast to IText and cleared.
        // Otherwise nothing changes.
        if (!Assertions.assertNonNull(view) && !Assertions.assertInstanceOf(view, IText.class)) {
            IText textView = (IText) view;
            textView.setText("");
        }
        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
