/*
 * RelativeLayout that serves as a screen root and hands keyboard handling to a RootHelper. It
 * forwards attach and detach so the helper's global layout listener is added and removed with the
 * window.
 */
package com.allatra.libui.views.root;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RootRelativeLayout extends RelativeLayout {

    /**
     * The initializer runs after the superclass constructor, so the helper inflates its cover into
     * a fully built layout with an Activity context.
     */
    private final RootHelper helper = new RootHelper(this);

    public RootRelativeLayout(Context context) {
        super(context);
    }

    public RootRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RootRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        helper.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        helper.onDetachedFromWindow();
    }
}
