package com.allatra.libui.views.percent;

/**
 * Layout params that carry percent values (percent()) and take the pixel results: width, height,
 * the four margins and gravity. Every implementation is a ViewGroup.LayoutParams.
 */
public interface PercentParams {
    PercentParamsNode percent();

    void setWidth(int width);

    void setHeight(int height);

    void setLeft(int left);

    void setTop(int top);

    void setRight(int right);

    void setBottom(int bottom);

    void setGravity(int gravity);
}
