package com.allatra.libui.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.views.view.DimensionUnit;

import java.util.List;

/**
 * A rounded rectangle whose four corner radii are DimensionUnits, resolved at each resize ("%" is
 * of the shorter side).
 */
public class PercentRoundRectShape extends Shape {
    private final List<DimensionUnit> radius;
    private final Path path = new Path();

    public PercentRoundRectShape(List<DimensionUnit> radius) {
        this.radius = radius;
    }

    @Override
    protected void onResize(float width, float height) {
        path.reset();
        float[] radii = radii(LibCommonsCore.getGlobalContext(), radius, width, height);
        path.addRoundRect(new RectF(0, 0, width, height), radii != null ? radii : new float[8], Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawPath(path, paint);
    }

    /**
     * The 8 radii (x and y of each corner from the top left, clockwise) of 1 to 4 corner sizes,
     * taken as CSS takes them; null for none.
     */
    public static float[] radii(Context context, List<DimensionUnit> radius, float width, float height) {
        if (radius == null || radius.isEmpty()) return null;
        float shorter = Math.min(width, height);
        float[] result = new float[8];
        for (int corner = 0; corner < 4; corner++) {
            DimensionUnit unit = radius.get(cssIndex(radius.size(), corner));
            float px = Math.max(0, unit.getSizeInPixel(context, shorter));
            result[corner * 2] = px;
            result[corner * 2 + 1] = px;
        }
        return result;
    }

    /**
     * Which of n given radii a corner (0 top left, 1 top right, 2 bottom right, 3 bottom left) takes.
     */
    public static int cssIndex(int n, int corner) {
        switch (Math.min(n, 4)) {
            case 1:
                return 0;
            case 2:
                return corner % 2;
            case 3:
                return corner == 3 ? 1 : corner;
            default:
                return corner;
        }
    }
}
