package com.allatra.libui.commands;

import android.view.View;

import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.loader.GlobalLoader;

import java.util.Map;

import rx.functions.Action0;

/**
 * Type "hideLoader": fades out the loader of the screen.
 */
public class HideLoaderCommand extends AbsCallbackCommand implements DirectCommand, Reaction {

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        GlobalLoader loader = ShowLoaderCommand.findLoader(screen);
        if (loader != null) {
            loader.hide();
        }
        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> LibCommonsCore.getJSEngineCore().callJSFunc(function));
    }
}
