package com.allatra.libui.views.percent;

/**
 * A layout whose children's PercentParams its PercentHelper turns into pixels.
 */
public interface PercentLayout {
    PercentHelper getPercentParamsHelper();

    int getMeasuredWidth();

    int getMeasuredHeight();
}
