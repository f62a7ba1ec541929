/*
 * Adds border drawing to the percent-aware linear layout by handing it to a BorderHelper built
 * around this view. Each size change gives the helper the new width and height so it can rebuild
 * its paths. Child drawing goes through the helper's dispatchDraw, which receives a callback that
 * runs the normal LinearLayout child dispatch. The helper is exposed through the Bordered
 * interface so other code can configure it.
 */
package com.allatra.libui.views.linearlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.allatra.libui.views.border.BorderHelper;
import com.allatra.libui.views.border.Bordered;

/**
 * LinearLayout with Borders.
 */

public class BorderedLinearLayout extends PercentLinearLayout implements Bordered {
    protected BorderHelper borderHelper = new BorderHelper(this);

    public BorderedLinearLayout(Context context) {
        super(context);
    }

    public BorderedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BorderHelper getBorderHelper() {
        return borderHelper;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        borderHelper.updatePaths(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The lambda calls super.dispatchDraw, so the helper decides when the children are drawn,
        // and on which canvas.
        borderHelper.dispatchDraw(canvas, c -> super.dispatchDraw(c));
    }
}
