/*
 * Turns raw touch events on a view into taps, long presses and named swipes. onTouch feeds a
 * GestureDetector that calls back into this class. Taps and long presses are replayed as the
 * view's own click actions. Qualifying flings are reported as a direction string to every
 * registered listener, in the order they were added.
 */
package com.allatra.libui.views.gestures;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class SwipeGestureProxy extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

   /**
    * Distances are in pixels and velocities in pixels per second, both compared as absolute
    * values.
    */
   private static final int SWIPE_MIN_DISTANCE = 100;
   private static final int SWIPE_MAX_DISTANCE = 1000;
   private static final int SWIPE_MIN_VELOCITY = 100;

   private final GestureDetector gestureDetector;
   private final View view;
   private List<Action1<String>> listeners = new ArrayList<>();

   public SwipeGestureProxy(View view) {
      gestureDetector = new GestureDetector(view.getContext(), this);
      this.view = view;
   }

   @Override
   public boolean onTouch(View view, MotionEvent motionEvent) {
      return gestureDetector.onTouchEvent(motionEvent);
   }

   @Override
   public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
      view.performClick();
      // The click has already been delivered through performClick; returning false leaves the tap
      // event unconsumed.
      return false;
   }

   @Override
   public void onLongPress(MotionEvent motionEvent) {
      // The positional overload exists only from API 24; older devices get the plain long click.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {      //from API level 24:
         view.performLongClick(motionEvent.getX(), motionEvent.getY());
      } else {
         view.performLongClick();
      }
   }

   @Override
   public boolean onDown(MotionEvent event) { // Return true so that onFling gets called
      return true;
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean consumed = false;

      float xDistance = Math.abs(e1.getX() - e2.getX());
      float yDistance = Math.abs(e1.getY() - e2.getY());

      // Flings longer than 1000px on either axis are dropped outright, whatever their speed.
      if (xDistance > SWIPE_MAX_DISTANCE || yDistance > SWIPE_MAX_DISTANCE) {
         return false;
      }

      velocityX = Math.abs(velocityX);
      velocityY = Math.abs(velocityY);

      // The axis with the larger distance decides the direction, and equal distances count as
      // vertical. Example: dx=250, dy=80 at velocityX 600 is horizontal, passes both 100
      // thresholds and fires one callback.
      if (xDistance > yDistance) {
         if (velocityX > SWIPE_MIN_VELOCITY && xDistance > SWIPE_MIN_DISTANCE) {
            if (e1.getX() > e2.getX()) { // right to left
               onSwipe("toLeft");
            } else { // left to right
               onSwipe("toRight");
            }
            consumed = true;
         }
      } else if (velocityY > SWIPE_MIN_VELOCITY && yDistance > SWIPE_MIN_DISTANCE) {
         if (e1.getY() > e2.getY()) { // bottom to top
            onSwipe("toTop");
         } else {
            onSwipe("toBottom");
         }
         consumed = true;
      }
      return consumed;
   }

   public void addListener(Action1<String> listener) {
      listeners.add(listener);
   }

   public void clearListeners() {
      listeners.clear();
   }

   /**
    * The list is iterated directly, so a listener must not add or clear listeners from inside its
    * callback.
    */
   private void onSwipe(String direction) {
      for (Action1<String> listener : listeners) {
         listener.call(direction);
      }
   }
}
