package com.allatra.libui.effects;

import android.view.View;

import com.allatra.libui.views.view.ViewData;

/**
 * A visual effect of a view (e.g. "ripple"), chosen by its JSON "type". prepare may take values
 * from the rest of the view's data before apply.
 */
public interface Effect {
    void prepare(ViewData viewData);

    void apply(View view);
}
