package com.allatra.libui.drawables.vector;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.storage.batch.Batch;
import com.allatra.libui.views.view.Shade;

import java.util.Map;

/**
 * Draws a vector image. Compile-only until libui part 2, which reads the vector format: it keeps
 * its settings and draws nothing.
 */
public class CommandBatchDrawable extends Drawable {
    private final Batch batch;
    private Map<Shade, Shade> replaceColors;
    private float renderingMultiplier = 1f;
    private int sizeMultiplier = 1;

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
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
