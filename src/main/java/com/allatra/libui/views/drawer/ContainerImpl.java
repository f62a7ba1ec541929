package com.allatra.libui.views.drawer;

import android.view.Gravity;

import com.allatra.libui.screen.DrawerPojo;

import rx.functions.Action0;

/**
 * The container of a drawer that has none: it builds nothing and finishes at once.
 */
public class ContainerImpl implements Container {
    @Override
    public String getDrawerId() {
        return null;
    }

    @Override
    public int getGravity() {
        return Gravity.LEFT;
    }

    @Override
    public void buildWith(DrawerPojo pojo, Action0 finishAction) {
        finishAction.call();
    }

    @Override
    public DrawerPojo getLast() {
        return null;
    }
}
