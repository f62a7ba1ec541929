package com.allatra.libui.views.background;

import android.view.View;

/**
 * A view's background, chosen by its JSON "type".
 */
public interface Background {
    void injectBackground(View view);
}
