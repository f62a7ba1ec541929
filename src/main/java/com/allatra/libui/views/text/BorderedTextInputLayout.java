/*
 * Extends the Material text-input layout with a border drawn by a BorderHelper: the border paths
 * are rebuilt on every size change, and child drawing is routed through the helper.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;
import com.allatra.libui.views.border.BorderHelper;
import com.allatra.libui.views.border.Bordered;

public class BorderedTextInputLayout extends TextInputLayout implements Bordered {

    protected BorderHelper borderHelper = new BorderHelper(this);

    public BorderedTextInputLayout(Context context) {
        super(context);
    }

    public BorderedTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderedTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        borderHelper.updatePaths(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The helper receives the superclass draw as a callback, so it controls when children are
        // drawn relative to the border.
        borderHelper.dispatchDraw(canvas, super::dispatchDraw);
    }

    @Override
    public BorderHelper getBorderHelper() {
        return borderHelper;
    }
}
