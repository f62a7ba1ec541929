package com.allatra.libui.views.drawer;

import com.allatra.libui.screen.DrawerPojo;

import rx.functions.Action0;

/**
 * The navigation drawer of the host. While locked for modification, lock, unlock, open and close
 * do nothing.
 */
public interface Drawer {
    String getDrawerId();

    /**
     * The description of the drawer now built, or null.
     */
    DrawerPojo getLast();

    int getGravity();

    void buildWith(DrawerPojo pojo, Action0 finishAction);

    void lockForModify(boolean isLockedToModify);

    void lock();

    void unlock();

    boolean isOpened();

    void close();

    void open();
}
