package com.allatra.libui.views.percent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allatra.libui.views.coordinatorlayout.PercentCoordinatorLayout;
import com.allatra.libui.views.drawer.PercentNavigationView;
import com.allatra.libui.views.framelayout.PercentFrameLayout;
import com.allatra.libui.views.linearlayout.PercentLinearLayout;
import com.allatra.libui.views.text.PercentTextInputLayout;

/**
 * New percent params of the kind the parent lays out, for a view that has none yet. A parent of no
 * known kind gets frame params, which any FrameLayout accepts.
 */
public class PercentParamsFactory {

    public static PercentParams create(ViewGroup parent, View view) {
        if (parent instanceof PercentCoordinatorLayout) {
            return new PercentCoordinatorLayout.LayoutParams();
        } else if (parent instanceof PercentNavigationView) {
            return new PercentNavigationView.LayoutParams();
        } else if (parent instanceof PercentTextInputLayout) {
            return new PercentTextInputLayout.LayoutParams();
        } else if (parent instanceof LinearLayout) {
            return new PercentLinearLayout.LayoutParams();
        }
        return new PercentFrameLayout.LayoutParams();
    }
}
