package com.allatra.libui.screen;

import com.allatra.libui.commands.Reaction;

import java.util.List;

/**
 * Something views are built into: a screen fragment or the drawer. It owns the registry of its views
 * by id and its resources.
 */
public interface Screen {
    ViewRegistry getRegistry();

    ResourceNode getResourceNode();

    /**
     * Reactions run on the back key instead of closing the screen.
     */
    void setOnBackCallback(List<Reaction> reactions);
}
