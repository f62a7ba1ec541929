package com.allatra.libui.screen;

import com.allatra.libui.actions.ActionsManager;
import com.allatra.libui.bridge.pojo.StatusBarPojo;
import com.allatra.libui.resproviders.ImageProvider;
import com.allatra.libui.resproviders.TextProvider;

/**
 * The resources of a screen (or the global ones): texts, images, named actions and the status bar.
 */
public class ResourceNode {
    public final TextProvider textProvider = new TextProvider();
    public final ImageProvider imageProvider = new ImageProvider();
    public final ActionsManager actionsManager = new ActionsManager();
    public StatusBarPojo statusBarPojo;
}
