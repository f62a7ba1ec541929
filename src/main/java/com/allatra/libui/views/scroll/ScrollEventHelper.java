package com.allatra.libui.views.scroll;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;

/**
 * The scroll start and end listeners of a Scrollable.
 */
public class ScrollEventHelper {
    private final List<Action0> startListeners = new ArrayList<>();
    private final List<Action0> endListeners = new ArrayList<>();

    public void addOnScrollStartListener(Action0 listener) {
        startListeners.add(listener);
    }

    public void addOnScrollEndListener(Action0 listener) {
        endListeners.add(listener);
    }

    public void clearScrollStartListeners() {
        startListeners.clear();
    }

    public void clearScrollEndListeners() {
        endListeners.clear();
    }

    public void notifyScrollStart() {
        for (Action0 listener : new ArrayList<>(startListeners)) listener.call();
    }

    public void notifyScrollEnd() {
        for (Action0 listener : new ArrayList<>(endListeners)) listener.call();
    }
}
