/*
 * Records a MagnetScroll's X and Y offsets and writes them back onto a rebound view; updates
 * arriving while paused are dropped, so the last unpaused offsets win.
 */
package com.allatra.libui.views.recycler.statekeeper;

import com.allatra.libui.views.scroll.MagnetScroll;

public class ScrollState extends ViewState<MagnetScroll> {

    private int scrollX;
    private int scrollY;

    @Override
    void onStateChanged(MagnetScroll view) {
        if (isPaused) {
            return;
        }
        scrollX = view.getScrollX();
        scrollY = view.getScrollY();
    }

    @Override
    void restoreState(MagnetScroll view) {
        view.setScrollX(scrollX);
        view.setScrollY(scrollY);
    }
}
