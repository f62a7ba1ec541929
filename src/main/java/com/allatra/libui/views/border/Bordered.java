package com.allatra.libui.views.border;

/**
 * A view that draws its border and background through a BorderHelper.
 */
public interface Bordered {
    BorderHelper getBorderHelper();
}
