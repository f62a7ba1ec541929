/*
 * A percent coordinator layout that can be moved only by fractions of its own size. Direct
 * translation calls are ignored, and setXFraction or setYFraction turn a fraction into pixels. The
 * first measured size is recorded and copied into the layout's own percent params as pixel values.
 * That same size also replaces a later WRAP_CONTENT/WRAP_CONTENT layout request.
 */
package com.allatra.libui.views.coordinatorlayout;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.view.DimensionUnit;

public class AnimatorCoordinatorLayout extends PercentCoordinatorLayout {

    /**
     * Starts at (-1, -1), the value of MATCH_PARENT. Params set to WRAP_CONTENT in both directions
     * before the first size change therefore become MATCH_PARENT.
     */
    private Point size = new Point(-1, -1);

    public AnimatorCoordinatorLayout(Context context) {
        super(context);
        init();
    }

    public AnimatorCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimatorCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Left empty so that only setXFraction and setYFraction, which call the super method directly,
     * can translate this view.
     */
    @Override
    public void setTranslationX(float translationX) {
    }

    @Override
    public void setTranslationY(float translationY) {
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The replacement happens only when both dimensions are WRAP_CONTENT. A single
        // WRAP_CONTENT dimension is passed through unchanged.
        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.width = size.x;
            params.height = size.y;
        }
        super.setLayoutParams(params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Only the first layout, when the old width or height is 0, records a size. Later resizes
        // keep the original size.
        if (oldW != 0 && oldH != 0) {
            return;
        }
        size.x = w;
        size.y = h;

        if (getLayoutParams() == null) {
            return;
        }
        PercentParams layoutParams = (PercentParams) getLayoutParams();
        // Writes the size as "px" units, so percent recalculation keeps this view at its first
        // measured pixel size.
        layoutParams.percent().percent_width = new DimensionUnit(Float.valueOf(w), "px");
        layoutParams.percent().percent_height = new DimensionUnit(Float.valueOf(h), "px");
    }

    /**
     * Translation is width × fraction; for example, a width of 400 and a fraction of 0.5 move the
     * view 200 px. Before layout, when the width is 0, the actual screen width is used instead.
     */
    public void setXFraction(float xFraction) {

        final int width = getWidth();
        final int widthValue;
        if (width == 0) {
            widthValue = UIUtils.getActualScreenSize(getContext()).x;
        } else {
            widthValue = width;
        }
        super.setTranslationX(widthValue * xFraction);
    }

    public void setYFraction(float yFraction) {

        final int height = getHeight();
        final int heightValue;
        if (height == 0) {
            heightValue = UIUtils.getActualScreenSize(getContext()).y;
        } else {
            heightValue = height;
        }
        super.setTranslationY(heightValue * yFraction);
    }

    private void init() {
        // Focusability is set only on API levels below O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }
}
