package com.allatra.libui.views.background;

import android.view.View;

import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.border.Bordered;
import com.allatra.libui.views.view.Shade;
import com.google.gson.annotations.SerializedName;

/**
 * Type "color": a plain colour, drawn inside the border of a bordered view.
 */
public class ColorBackground implements Background {
    @SerializedName("type")
    public String type = "color";
    @SerializedName("color")
    public Shade color;

    @Override
    public void injectBackground(View view) {
        if (color == null) return;
        if (view instanceof Bordered) {
            ((Bordered) view).getBorderHelper().setBackgroundColor(color);
        } else {
            UIUtils.setBackgroundColor(view, color);
        }
    }
}
