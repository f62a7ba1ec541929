/*
 * Touch listener that forwards every event to a SwipeGestureProxy created for the given view;
 * getSwipe exposes that proxy so callers can register swipe listeners.
 */
package com.allatra.libui.views.gestures;

import android.view.MotionEvent;
import android.view.View;

public class GestureProxy implements View.OnTouchListener {
   private final SwipeGestureProxy swipeListener;

   public GestureProxy(View view) {
      swipeListener = new SwipeGestureProxy(view);
   }

   @Override
   public boolean onTouch(View view, MotionEvent motionEvent) {
      return swipeListener.onTouch(view, motionEvent);
   }

   public SwipeGestureProxy getSwipe() {
      return swipeListener;
   }
}
