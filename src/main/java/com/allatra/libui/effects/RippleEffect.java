/*
 * Gives a view a touch ripple from JSON-mapped settings. prepare copies the view's border corner
 * radii when no radius was configured. apply then builds a pressed/enabled color list, adds a
 * rounded-rect mask unless the ripple is borderless, installs the RippleDrawable and makes the
 * view clickable and focusable. Call prepare before apply if border radii should be inherited.
 */
package com.allatra.libui.effects;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.CollectionUtils;
import com.allatra.libui.R;
import com.allatra.libui.drawables.PercentRoundRectShape;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;

import java.util.ArrayList;
import java.util.List;

public class RippleEffect implements Effect {
    @SerializedName("type")
    public String type = "ripple";

    @SerializedName("downColor")
    public Shade downColor;

    @SerializedName("upColor")
    public Shade upColor;

    @SerializedName("borderless")
    public Boolean borderless;

    @SerializedName("radius")
    public List<DimensionUnit> radius = new ArrayList<>();

    @Override
    public void prepare(ViewData viewData) {
        // An explicitly configured radius wins; border radii are copied only into an empty list.
        if (!CollectionUtils.isEmpty(radius)) {
            return;
        }

        if (viewData.border != null && !CollectionUtils.isEmpty(viewData.border.radius)) {
            radius.addAll(viewData.border.radius);
        }
    }

    @Override
    public void apply(View view) {
        // RippleDrawable needs Lollipop, so older devices get no effect at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // The default color is resolved once and stored in the field, so later calls to apply
        // reuse it.
        if (upColor == null) {
            upColor = new Shade(ContextCompat.getColor(view.getContext(), R.color.rippleDefaultColor));
        }

        // ColorStateList takes the first matching spec: pressed uses downColor, or upColor when
        // downColor is null; otherwise an enabled view uses upColor.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{downColor == null ? upColor.getDec() : downColor.getDec(), upColor.getDec()}
        );

        ShapeDrawable shapeDrawable = null;
        // A null borderless is treated as false, so the masked, rounded ripple is the default.
        if (!(borderless != null && borderless)) {
            UIUtils.normalizeCornerRadius(radius);

            shapeDrawable = new ShapeDrawable(new PercentRoundRectShape(radius));
            // RippleDrawable uses the mask only for its coverage, so an opaque paint is needed and
            // its hue is never shown.
            shapeDrawable.getPaint().setColor(Color.BLACK);
        }

        UIUtils.setViewEffect(view, new RippleDrawable(colorStateList, null, shapeDrawable));
        view.setClickable(true);
        view.setFocusable(true);
    }
}
