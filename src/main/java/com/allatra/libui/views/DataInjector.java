package com.allatra.libui.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Applies a description (ViewData) to a view that is, or will be, a child of parent.
 */
public interface DataInjector {
    void injectData(ViewGroup parent, View view);
}
