package com.allatra.libui.views.selectors;

import java.util.ArrayList;
import java.util.List;

/**
 * The selection listeners of a Selector.
 */
public class SelectorHelper {
    private final List<OnSelectionChangedListener> listeners = new ArrayList<>();

    public void addSelectionListener(OnSelectionChangedListener listener) {
        listeners.add(listener);
    }

    public void removeSelectionListener(OnSelectionChangedListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void notifyListeners(int index, String value) {
        for (OnSelectionChangedListener listener : new ArrayList<>(listeners)) {
            listener.onSelectionChanged(index, value);
        }
    }
}
