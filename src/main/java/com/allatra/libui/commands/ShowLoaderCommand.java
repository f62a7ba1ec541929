package com.allatra.libui.commands;

import android.view.View;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.loader.GlobalLoader;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import rx.functions.Action0;

/**
 * Type "showLoader": fades in the loader of the screen (the JSON keys are the field names
 * GlobalLoader reads). loaderType is "native", "sprite" or "lottie"; viewData is injected into the
 * chosen indicator.
 */
public class ShowLoaderCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("loaderType")
    public String loaderType;
    @SerializedName("color")
    public Shade color;
    @SerializedName("isTransparentForTap")
    public Boolean isTransparentForTap;
    @SerializedName("viewData")
    public ViewData viewData;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        GlobalLoader loader = findLoader(screen);
        if (loader != null) {
            loader.show(screen, this);
        }
        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> LibCommonsCore.getJSEngineCore().callJSFunc(function));
    }

    /**
     * The loader lies in the screen's root view; a screen without one (the drawer) has none.
     */
    static GlobalLoader findLoader(Screen screen) {
        View root = screen.getRegistry().get("root");
        GlobalLoader loader = root == null ? null : root.findViewById(R.id.global_loader);
        Assertions.assertNonNull(loader, "The screen has no loader!");
        return loader;
    }
}
