/*
 * Builds a new view subtree from deserialized ViewData and attaches it under a parent view found
 * by id in the screen's ViewRegistry. The continuation runs after the build and also when the
 * parent lookup fails.
 */
package com.allatra.libui.commands;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.uibuilder.HierarchyBuilder;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.view.ViewData;

import java.util.Map;

import rx.functions.Action0;

public class AddCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("parentId")
    public String parentId;
    @SerializedName("data")
    public ViewData viewData;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        ViewRegistry registry = screen.getRegistry();
        View parent = registry.get(parentId);

        if (TextUtils.isEmpty(parentId)) {
            parent = registry.get("root");
        }

        // The Assertions helpers act as guards in this package: a true result ends the command
        // early, and onSuccess still runs.
        if (Assertions.assertNonNull(parent, "Can't find view with id %s!", parentId)) {
            onSuccess.call();
            return;
        }

        // The parent is cast to ViewGroup, so parentId must name a container view or the cast
        // throws ClassCastException.
        HierarchyBuilder.buildView((ViewGroup) parent, viewData, screen, registry);
        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
