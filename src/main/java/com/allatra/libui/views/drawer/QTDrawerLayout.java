/*
 * Hosts one drawer container and switches it between drawer definitions keyed by id. buildWith
 * stores each new pojo in the map and hands it to the first Container child, and getLast looks up
 * the container's current id in that map. A modify flag, set at construction, turns lock, unlock,
 * open and close into no-ops until lockForModify(false) is called.
 */
package com.allatra.libui.views.drawer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allatra.libui.screen.DrawerPojo;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Action0;

public class QTDrawerLayout extends DrawerLayout implements Drawer {

    /**
     * Keeps every pojo built so far; a repeated id replaces its earlier entry.
     */
    private Map<String, DrawerPojo> drawers = new HashMap<>();
    private boolean isLockedToModify;

    public QTDrawerLayout(Context context) {
        super(context);
        init();
    }

    public QTDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QTDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public String getDrawerId() {
        return getContainer().getDrawerId();
    }

    @Override
    public DrawerPojo getLast() {
        if (TextUtils.isEmpty(getDrawerId())) {
            return null;
        }
        return drawers.get(getDrawerId());
    }

    @Override
    public int getGravity() {
        return getContainer().getGravity();
    }

    @Override
    public void buildWith(DrawerPojo pojo, Action0 finishAction) {
        // Skips empty ids and the id already shown, so rebuilding the same drawer does nothing; it
        // still finishes.
        if (TextUtils.isEmpty(pojo.drawerId) || pojo.drawerId.equals(getDrawerId())) {
            finishAction.call();
            return;
        }
        drawers.put(pojo.drawerId, pojo);
        getContainer().buildWith(pojo, finishAction);
    }

    @Override
    public void lockForModify(boolean isLockedToModify) {
        this.isLockedToModify = isLockedToModify;
    }

    @Override
    public void lock() {
        if (isLockedToModify) {
            return;
        }

        if (isOpened()) {
            setDrawerLockMode(LOCK_MODE_LOCKED_OPEN);
        } else {
            setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void unlock() {
        if (isLockedToModify) {
            return;
        }
        setDrawerLockMode(LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean isOpened() {
        return isDrawerOpen(Gravity.LEFT) || isDrawerOpen(Gravity.RIGHT);
    }

    @Override
    public void close() {
        if (isLockedToModify) {
            return;
        }
        closeDrawer(getGravity());
    }

    @Override
    public void open() {
        if (isLockedToModify) {
            return;
        }
        openDrawer(getGravity());
    }

    private Container getContainer() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Container) {
                return (Container) getChildAt(i);
            }
        }
        // Without a Container child, a new ContainerImpl is returned on every call, so nothing is
        // kept between calls.
        return new ContainerImpl();
    }

    private void init() {
        // lock runs while the flag is still false and locks the drawer closed, since none is open
        // yet. Setting the flag first would make lock return early.
        lock();
        lockForModify(true);
    }
}
