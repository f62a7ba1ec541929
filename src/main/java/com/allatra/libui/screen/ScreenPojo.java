package com.allatra.libui.screen;

import com.allatra.libui.actions.Action;
import com.allatra.libui.bridge.pojo.StatusBarPojo;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.commands.ShowScreenCommand;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;

import java.util.List;
import java.util.Map;

import rx.functions.Action0;

/**
 * The screen manager's own copy of a showScreen command, which it completes (inherited resources,
 * loaded data) before it builds the screen. onShown runs once the screen is shown.
 */
public class ScreenPojo {
    public String screenId;
    public long creationTime;
    public String transition;
    public String leaveTransition;
    public Action0 onShown;
    public StatusBarPojo statusBarPojo;
    public String locale;
    public List<String> localeDirectories;
    public Map<String, String> localesData;
    public List<String> imageDirectories;
    public Map<String, String> imageData;
    public boolean inheritDrawer;
    public DrawerPojo drawerPojo;
    public List<ViewData> screenData;
    public String screenStr;
    public Map<String, Action> actionsData;
    public String actionsStr;
    public List<Reaction> backReactions;
    public Shade rootColor;

    public ScreenPojo(ShowScreenCommand command, Action0 onShown) {
        this.onShown = onShown;
        screenId = command.screenId;
        transition = command.transition;
        leaveTransition = command.leaveTransition;
        statusBarPojo = command.statusBarPojo;
        locale = command.locale;
        localeDirectories = command.localeDirectories;
        localesData = command.localesData;
        imageDirectories = command.imageDirectories;
        imageData = command.imageData;
        inheritDrawer = command.inheritDrawer;
        drawerPojo = command.drawerPojo;
        screenData = command.screenData;
        screenStr = command.screenStr;
        actionsData = command.actionsData;
        actionsStr = command.actionsStr;
        backReactions = command.backReactions;
        rootColor = command.rootColor;
    }
}
