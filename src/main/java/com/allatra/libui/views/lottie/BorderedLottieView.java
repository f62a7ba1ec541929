/*
 * Lottie view that draws a border through a BorderHelper. Size changes hand the new width and
 * height to the helper to rebuild its paths. Child drawing runs through the helper with a callback
 * to the normal dispatch, and the helper is exposed for configuration through Bordered.
 */
package com.allatra.libui.views.lottie;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.allatra.libui.views.border.BorderHelper;
import com.allatra.libui.views.border.Bordered;

public class BorderedLottieView extends LottieView implements Bordered {

	private BorderHelper borderHelper = new BorderHelper(this);

	public BorderedLottieView(Context context) {
		super(context);
	}

	public BorderedLottieView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderedLottieView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		borderHelper.updatePaths(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// super.dispatchDraw runs inside the helper's callback, so the border logic wraps the
		// animation's child drawing.
		borderHelper.dispatchDraw(canvas, c -> super.dispatchDraw(c));
	}

	public BorderHelper getBorderHelper() {
		return borderHelper;
	}
}
