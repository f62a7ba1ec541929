package com.allatra.libui.views.border;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.allatra.libui.drawables.PercentRoundRectShape;
import com.allatra.libui.views.view.Shade;

import rx.functions.Action1;

/**
 * Gives a view a rounded background with an optional stroke, and clips the view's children to the
 * rounded shape. The background is a GradientDrawable set on the view once a border or a background
 * colour is given.
 */
public class BorderHelper {
    private final View view;
    private Border border;
    private Shade backgroundColor;
    private final Path clipPath = new Path();
    private float[] radii;

    public BorderHelper(View view) {
        this.view = view;
    }

    public Border getBorder() {
        return border;
    }

    /**
     * null removes the border (and keeps the background colour).
     */
    public void setBorder(Border border) {
        this.border = border;
        apply();
    }

    public void setBackgroundColor(Shade color) {
        this.backgroundColor = color;
        apply();
    }

    public void updatePaths(int w, int h) {
        radii = border == null ? null : PercentRoundRectShape.radii(view.getContext(), border.radius, w, h);
        clipPath.reset();
        if (radii != null) {
            clipPath.addRoundRect(new RectF(0, 0, w, h), radii, Path.Direction.CW);
        }
        if (view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground()).setCornerRadii(radii);
        }
    }

    /**
     * Children are drawn clipped to the rounded shape when the border has radii.
     */
    public void dispatchDraw(Canvas canvas, Action1<Canvas> drawChildren) {
        if (radii == null || clipPath.isEmpty()) {
            drawChildren.call(canvas);
            return;
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        drawChildren.call(canvas);
        canvas.restoreToCount(save);
    }

    private void apply() {
        if (border == null && backgroundColor == null && !(view.getBackground() instanceof GradientDrawable)) return;
        GradientDrawable drawable = view.getBackground() instanceof GradientDrawable
                ? (GradientDrawable) view.getBackground() : new GradientDrawable();
        drawable.setColor(backgroundColor != null ? backgroundColor.getDec() : Color.TRANSPARENT);
        if (border != null && border.width != null && border.color != null) {
            drawable.setStroke(Math.round(border.width.getSizeInPixel(view.getContext(), 0)), border.color.getDec());
        } else {
            drawable.setStroke(0, Color.TRANSPARENT);
        }
        view.setBackground(drawable);
        updatePaths(view.getWidth(), view.getHeight());
        view.invalidate();
    }
}
