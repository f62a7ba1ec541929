package com.allatra.libui.screenmanager;

import com.allatra.libui.actions.Action;
import com.allatra.libui.views.view.ViewData;

import java.util.List;
import java.util.Map;

/**
 * The loaded parts of a screen: its views, named actions, texts and images.
 */
public class ScreenDataPojo {
    public final List<ViewData> viewData;
    public final Map<String, Action> actionMap;
    public final Map<String, String> localeMap;
    public final Map<String, String> imageMap;

    public ScreenDataPojo(List<ViewData> viewData, Map<String, Action> actionMap,
                          Map<String, String> localeMap, Map<String, String> imageMap) {
        this.viewData = viewData;
        this.actionMap = actionMap;
        this.localeMap = localeMap;
        this.imageMap = imageMap;
    }
}
