package com.allatra.libui.views.drawer;

import com.allatra.libui.screen.DrawerPojo;

import rx.functions.Action0;

/**
 * The view inside a drawer that its content is built into.
 */
public interface Container {
    String getDrawerId();

    int getGravity();

    void buildWith(DrawerPojo pojo, Action0 finishAction);

    DrawerPojo getLast();
}
