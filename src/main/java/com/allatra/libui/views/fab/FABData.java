/*
 * Describes a floating action button and applies that data to a FloatingActionButton. After the
 * base ViewData injection, it sets the size, icon, background tint from bgColor and ripple color,
 * skipping each one whose field is unset. The base background is suppressed and the percent size
 * is overwritten.
 */
package com.allatra.libui.views.fab;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.utils.ResourceUtils;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;

public class FABData extends ViewData {

    /**
     * Empty keeps the button's current size. Recognised values are "normal", "mini" and "auto";
     * anything else is ignored.
     */
    @SerializedName("size")
    public String size = "";
    @SerializedName("icon")
    public ImageResource icon;
    @SerializedName("rippleColor")
    public Shade rippleColor;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);
        // The cast below runs only when the assertion helper returns false.
        if (Assertions.assertInstanceOf(view, FloatingActionButton.class)) return;

        FloatingActionButton fab = (FloatingActionButton) view;
        injectSize(fab);
        injectIcon(fab);
        injectButtonColor(fab);
        injectRippleColor(fab);
    }

    @Override
    protected void injectPercentParams(ViewGroup parent, View view) {
        super.injectPercentParams(parent, view);
        PercentParams params = (PercentParams) view.getLayoutParams();
        // Overwrites whatever size the base class set, so data width and height never size the
        // button through percent params.
        params.percent().percent_width = new DimensionUnit(-2.0F, "px");
        params.percent().percent_height = new DimensionUnit(-2.0F, "px");
    }

    @Override
    public void injectBackground(View view) {
        //disable for FAB
    }

    private void injectRippleColor(FloatingActionButton view) {
        if (rippleColor == null) return;
        view.setRippleColor(rippleColor.getDec());
    }

    private void injectButtonColor(FloatingActionButton view) {
        if (bgColor == null) return;
        // bgColor becomes a tint here instead of a background, since injectBackground applies
        // nothing.
        view.setBackgroundTintList(ColorStateList.valueOf(bgColor.getDec()));
    }

    private void injectIcon(FloatingActionButton view) {
        if (icon == null) return;
        ResourceUtils.load(view, icon, view::setImageDrawable);
    }

    private void injectSize(FloatingActionButton view) {
        if (size.equals("")) return;
        switch (size) {
            case "normal":
                view.setSize(FloatingActionButton.SIZE_NORMAL);
                break;
            case "mini":
                view.setSize(FloatingActionButton.SIZE_MINI);
                break;
            case "auto":
                view.setSize(FloatingActionButton.SIZE_AUTO);
                break;
        }
    }
}
