/*
 * Turns off back navigation on the screen manager once the screen manager observer delivers it,
 * then calls onSuccess. As a reaction it does the same for the event view's screen and then calls
 * the resultCallback JS function with no arguments.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.LibUICore;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;

import java.util.Map;

import rx.functions.Action0;

public class DisableBackCommand extends AbsCallbackCommand implements DirectCommand, Reaction {

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        // onSuccess is called inside the listener, so completion comes only after the listener has
        // run.
        LibUICore.getScreenManagerObserver().addListener(it -> {
            it.setBackEnabled(false);
            onSuccess.call();
        });
    }

    @Override
    public void onViewEvent(View view, String eventType,
                            Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
