/*
 * AbsTint lets tint actions pick which color a view exposes: font, border or background.
 * getInitialColor reads that color's starting value, and getAction returns a setter that writes
 * new Shades back to the same place. Both switch on the serialized target string; the default
 * empty string and any unknown value mean background.
 */
package com.allatra.libui.actions.tint;

import android.graphics.Color;
import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.actions.BaseAction;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.border.Border;
import com.allatra.libui.views.border.Bordered;
import com.allatra.libui.views.text.IText;
import com.allatra.libui.views.view.Shade;

import rx.functions.Action1;

public abstract class AbsTint extends BaseAction {
    @SerializedName("target")
    public String target = "";

    protected Shade getInitialColor(View target) {
        // Here the parameter named target shadows the field, so the field is read through
        // this.target.
        switch (this.target) {
            case "font":
                if (Assertions.assertInstanceOf(target, IText.class)) {
                    // When the type check returns true, white is used as the start color instead
                    // of casting.
                    return new Shade(Color.WHITE);
                }

                return new Shade(((IText) target).getCurrentTextColor());
            case "border":
                if (Assertions.assertInstanceOf(target, Bordered.class)) {
                    return new Shade(Color.WHITE);
                }

                if (((Bordered) target).getBorderHelper().getBorder() == null || ((Bordered) target).getBorderHelper().getBorder().color == null) {
                    // A view with no border, or a border with no color, starts from transparent.
                    return new Shade(Color.TRANSPARENT);
                }

                // Returns the border's own Shade instance, not a copy.
                return ((Bordered) target).getBorderHelper().getBorder().color;
            case "background":
            default:
                return UIUtils.getBackgroundColor(target);
        }
    }

    protected Action1<Shade> getAction(View view) {
        switch (this.target) {
            case "font":
                if (Assertions.assertInstanceOf(view, IText.class)) {
                    // When the check fails, the returned setter does nothing, so the animation can
                    // still run without touching the view.
                    return (color) -> {
                    };
                }

                IText text = (IText) view;
                return (color) -> text.setTextColor(color.getDec());
            case "border":
                if (Assertions.assertInstanceOf(view, Bordered.class)) {
                    return (color) -> {
                    };
                }

                Bordered bordered = (Bordered) view;
                // The border is fetched again on each call and passed back to setBorder so the
                // helper applies the change. A view with no border is left as it is.
                return (color) -> {
                    Border border = bordered.getBorderHelper().getBorder();
                    if (border == null) return;
                    border.color = color;
                    bordered.getBorderHelper().setBorder(border);
                };
            case "background":
            default:
                // Bordered views get their background through their border helper. Other views go
                // through UIUtils.
                if (view instanceof Bordered) {
                    Bordered borderedView = (Bordered) view;
                    return (color) -> borderedView.getBorderHelper().setBackgroundColor(color);
                }
                return (color) -> UIUtils.setBackgroundColor(view, color);
        }
    }
}
