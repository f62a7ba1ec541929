package com.allatra.view;

import android.content.Context;
import android.util.AttributeSet;

import com.allatra.libui.views.framelayout.PercentFrameLayout;

/**
 * The activity's root: holds the web view, and the players and screens laid out by percent params.
 */
public class RootResizeLayout extends PercentFrameLayout {

    public RootResizeLayout(Context context) {
        super(context);
    }

    public RootResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
