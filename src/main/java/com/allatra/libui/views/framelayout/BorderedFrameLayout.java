/*
 * Percent frame layout that draws a border through a BorderHelper. The border paths are rebuilt on
 * every size change, and child drawing is routed through the helper.
 */
package com.allatra.libui.views.framelayout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.allatra.libui.views.border.BorderHelper;
import com.allatra.libui.views.border.Bordered;

public class BorderedFrameLayout extends PercentFrameLayout implements Bordered {
   protected BorderHelper borderHelper = new BorderHelper(this);

   public BorderedFrameLayout(Context context) {
      super(context);
   }

   public BorderedFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public BorderedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   public BorderHelper getBorderHelper() {
      return borderHelper;
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // The paths depend on the final size, so they are refreshed only after the superclass has
      // recorded it.
      borderHelper.updatePaths(w, h);
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {
      // The helper gets the canvas plus a callback to the normal child drawing, so it controls how
      // border and children are combined.
      borderHelper.dispatchDraw(canvas, (c) -> super.dispatchDraw(c));
   }
}
