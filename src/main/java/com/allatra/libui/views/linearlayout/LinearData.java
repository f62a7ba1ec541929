/*
 * Gson-mapped layout settings applied to an existing view. injectData first applies the base
 * ViewData settings. Then, only for a PercentLinearLayout, it sets orientation, spacing and
 * gravity in that order. A null field skips its step and leaves the view's current value in place,
 * so a partial description only changes what it names.
 */
package com.allatra.libui.views.linearlayout;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.ViewData;

public class LinearData extends ViewData {
    @SerializedName("spacing")
    public DimensionUnit spacing;

    @SerializedName("orientation")
    public String orientation;

    @SerializedName("alignment")
    public String alignment;

    @Override
    public void injectData(ViewGroup parent, View current) {
        super.injectData(parent, current);

        // The cast below is reached only when assertInstanceOf returned false; a true result ends
        // the method before any layout-specific setting is applied.
        if (Assertions.assertInstanceOf(current, PercentLinearLayout.class)) return;

        PercentLinearLayout linearLayout = (PercentLinearLayout) current;

        injectOrientation(linearLayout);
        injectSpacing(linearLayout);
        injectAlignment(linearLayout);
    }

    private void injectOrientation(PercentLinearLayout linearLayout) {
        if (orientation == null) return;

        if (orientation.equals("horizontal")) {
            // Only the exact string "horizontal" gives orientation 0 (horizontal). Any other
            // non-null value, including "vertical" or a misspelling, gives 1 (vertical).
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    private void injectSpacing(PercentLinearLayout linearLayout) {
        if (spacing == null) return;

        linearLayout.setSpacing(spacing);
    }

    private void injectAlignment(PercentLinearLayout linearLayout) {
        //Reverse Logic of UI to Android Gravity
        if (alignment == null) return;

        // Tokens are found by substring and OR-ed together. "top-right" gives TOP|RIGHT, "start"
        // gives LEFT|TOP, and "end" gives RIGHT|BOTTOM. A string with no known token leaves
        // gravity at 0.
        int gravity = 0;

        if (alignment.contains("center")) {
            gravity = Gravity.CENTER;
        }

        if (alignment.contains("left") || alignment.contains("start")) {
            gravity |= Gravity.LEFT;
        }

        if (alignment.contains("top") || alignment.contains("start")) {
            gravity |= Gravity.TOP;
        }

        if (alignment.contains("right") || alignment.contains("end")) {
            gravity |= Gravity.RIGHT;
        }

        if (alignment.contains("bottom") || alignment.contains("end")) {
            gravity |= Gravity.BOTTOM;
        }

        linearLayout.setGravity(gravity);
    }
}
