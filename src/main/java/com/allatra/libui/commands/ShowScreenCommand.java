package com.allatra.libui.commands;

import android.view.View;

import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.LibUICore;
import com.allatra.libui.actions.Action;
import com.allatra.libui.bridge.pojo.StatusBarPojo;
import com.allatra.libui.screen.DrawerPojo;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ScreenPojo;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import rx.functions.Action0;

/**
 * Type "showScreen": shows the screen screenId, from the cache or built anew. The JSON keys are not
 * in the sources; they are the names ScreenPojo reads. The views come from screenData, or from
 * screenStr (JSON, or a file or asset holding it); the actions likewise from actionsData or
 * actionsStr. Texts and images left out are taken from the screen below or the global resources.
 */
public class ShowScreenCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("screenId")
    public String screenId;
    @SerializedName("transition")
    public String transition;
    @SerializedName("leaveTransition")
    public String leaveTransition;
    @SerializedName("statusBarPojo")
    public StatusBarPojo statusBarPojo;
    @SerializedName("locale")
    public String locale;
    @SerializedName("localeDirectories")
    public List<String> localeDirectories;
    @SerializedName("localesData")
    public Map<String, String> localesData;
    @SerializedName("imageDirectories")
    public List<String> imageDirectories;
    @SerializedName("imageData")
    public Map<String, String> imageData;
    @SerializedName("inheritDrawer")
    public boolean inheritDrawer;
    @SerializedName("drawerPojo")
    public DrawerPojo drawerPojo;
    @SerializedName("screenData")
    public List<ViewData> screenData;
    @SerializedName("screenStr")
    public String screenStr;
    @SerializedName("actionsData")
    public Map<String, Action> actionsData;
    @SerializedName("actionsStr")
    public String actionsStr;
    @SerializedName("backReactions")
    public List<Reaction> backReactions;
    @SerializedName("rootColor")
    public Shade rootColor;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        LibUICore.getScreenManagerObserver().addListener(manager -> manager.show(new ScreenPojo(this, onSuccess)));
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> LibCommonsCore.getJSEngineCore().callJSFunc(function));
    }
}
