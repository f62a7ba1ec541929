package com.allatra.libui.views.selectors;

/**
 * A view that selects one of its items (pager, tabs, bottom navigation).
 */
public interface Selector {
    void addSelectionListener(OnSelectionChangedListener listener);

    void removeSelectionListener(OnSelectionChangedListener listener);

    void clearListeners();
}
