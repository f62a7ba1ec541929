/*
 * Shifts this frame layout by a fraction of its own size, with setters an animator can target by
 * property name. Before the first layout, width or height is 0, so the screen size from UIUtils is
 * used instead.
 */
package com.allatra.libui.views.framelayout;

import android.content.Context;
import android.util.AttributeSet;

import com.allatra.libui.utils.UIUtils;

public class AnimatorFrameLayout extends PercentFrameLayout {
   public AnimatorFrameLayout(Context context) {
      super(context);
   }

   public AnimatorFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public AnimatorFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public void setXFraction(float xFraction) {
      int w = getWidth();
      // Example: xFraction -1 on a 400px-wide view gives translationX -400, moving it one full
      // width to the left; 0.5 gives +200.
      setTranslationX(xFraction * (w == 0 ? UIUtils.getActualScreenSize(getContext()).x : w));
   }

   public void setYFraction(float yFraction) {
      int h = getHeight();
      setTranslationY(yFraction * (h == 0 ? UIUtils.getActualScreenSize(getContext()).y : h));
   }
}
