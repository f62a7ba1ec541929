package com.allatra.libui.drawables.vector;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.statistics.PerformanceStatistics;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.storage.batch.Batch;
import com.allatra.libui.views.view.Shade;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Draws a vector image by playing its batch of canvas commands, stretched to the drawable's bounds:
 * 1 save, 2 restore, 3 draw path [path, paint], 4 concat [matrix], 5 save a layer, 6 save a layer
 * with alpha [value 0..255], 7 clip [path]. Paths are built at renderingMultiplier times their size;
 * the size the drawable asks for is the image's size times sizeMultiplier. A paint whose colour is
 * a key of replaceColors draws in that key's value.
 */
public class CommandBatchDrawable extends Drawable {
    private final Batch batch;
    private Map<Shade, Shade> replaceColors;
    private float renderingMultiplier = 1f;
    private int sizeMultiplier = 1;
    private int alpha = 255;
    private ColorFilter colorFilter;
    /**
     * The paths at the rendering multiplier they were built at, by index.
     */
    private final Map<Integer, Path> paths = new HashMap<>();
    private float pathsMultiplier;

    public CommandBatchDrawable(Batch batch, ImageResource resource) {
        this.batch = batch;
        this.replaceColors = resource.replaceColors;
        if (resource.renderingMultiplier != null) renderingMultiplier = resource.renderingMultiplier;
    }

    public void replaceColors(Map<Shade, Shade> replaceColors) {
        this.replaceColors = replaceColors;
        invalidateSelf();
    }

    public void setRenderingMultiplier(float renderingMultiplier) {
        this.renderingMultiplier = renderingMultiplier;
        invalidateSelf();
    }

    public void setSizeMultiplier(int sizeMultiplier) {
        this.sizeMultiplier = sizeMultiplier;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(batch.width * sizeMultiplier);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(batch.height * sizeMultiplier);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (batch.width <= 0 || batch.height <= 0 || bounds.isEmpty()) return;
        long start = System.nanoTime();
        float m = renderingMultiplier > 0 ? renderingMultiplier : 1f;
        if (pathsMultiplier != m) {
            paths.clear();
            pathsMultiplier = m;
        }
        int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (batch.width * m), bounds.height() / (batch.height * m));
        if (alpha < 255) canvas.saveLayerAlpha(null, alpha);
        int base = canvas.getSaveCount();
        for (VectorCommand command : batch.commands) {
            play(canvas, command, m, base);
        }
        canvas.restoreToCount(count);
        LibCommonsCore.getPerformanceCore().onStat(PerformanceStatistics.StatisticsType.StatisticsTypeBatchDraw, System.nanoTime() - start);
    }

    private void play(Canvas canvas, VectorCommand command, float m, int base) {
        int[] args = command.argumentsIndexes;
        switch (command.method) {
            case 1:
                canvas.save();
                break;
            case 2:
                if (canvas.getSaveCount() > base) canvas.restore();
                break;
            case 3:
                canvas.drawPath(path(args[0], m), paint(batch.paints.get(args[1])));
                break;
            case 4: {
                // The matrix is in the image's units; the canvas is in units of m.
                Matrix matrix = new Matrix();
                matrix.setScale(1 / m, 1 / m);
                matrix.postConcat(batch.matrices.get(args[0]));
                matrix.postScale(m, m);
                canvas.concat(matrix);
                break;
            }
            case 5:
                canvas.saveLayer(null, null);
                break;
            case 6:
                canvas.saveLayerAlpha(null, Math.round(batch.values.get(args[0])));
                break;
            case 7:
                canvas.clipPath(path(args[0], m));
                break;
            default:
                Timber.w("Unknown vector command %s!", command.method);
        }
    }

    private Path path(int index, float m) {
        Path path = paths.get(index);
        if (path == null) {
            path = batch.paths.get(index).createPath(null, m, m);
            paths.put(index, path);
        }
        return path;
    }

    private Paint paint(Paint source) {
        Paint paint = new Paint(source);
        if (replaceColors != null) {
            for (Map.Entry<Shade, Shade> entry : replaceColors.entrySet()) {
                if (entry.getKey().getDec() == source.getColor()) {
                    paint.setColor(entry.getValue().getDec());
                    break;
                }
            }
        }
        if (colorFilter != null) paint.setColorFilter(colorFilter);
        return paint;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
