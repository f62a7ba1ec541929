package com.allatra.libui.views.selectors;

/**
 * Hears the index and value of the item a Selector selects.
 */
public interface OnSelectionChangedListener {
    void onSelectionChanged(int index, String value);
}
