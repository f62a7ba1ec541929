/*
 * FrameLayout whose children can carry percent-based layout values. Each child's LayoutParams
 * holds a PercentParamsNode filled from XML attributes. On every measure pass a PercentHelper
 * recalculates all children before FrameLayout measures them. The LayoutParams setters map the
 * PercentParams width, height and four edges onto FrameLayout's size and margin fields.
 */
package com.allatra.libui.views.framelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.percent.PercentLayout;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;

public class PercentFrameLayout extends FrameLayout implements PercentLayout {
   /**
    * One helper per layout, reused on every measure pass.
    */
   private PercentHelper helper = new PercentHelper();

   public PercentFrameLayout(Context context) {
      // All constructors chain down to the three-argument one, with null attributes and style 0 as
      // defaults.
      this(context, null);
   }

   public PercentFrameLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Percent values must be turned into concrete sizes before super.onMeasure reads the
      // children's params; in the reverse order children would be measured with stale values.
      helper.reCalculateAllChildren(this, widthMeasureSpec, heightMeasureSpec);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }

   @Override
   protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
      // Params are valid only if they are this class's LayoutParams and the helper also accepts
      // them; anything else is treated by ViewGroup as needing conversion.
      return p instanceof LayoutParams && helper.checkLayoutParams(p);
   }

   @Override
   protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
      // Children added without params get WRAP_CONTENT in both directions plus the node's default
      // gravity.
      return new LayoutParams();
   }

   @Override
   public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
      return new LayoutParams(getContext(), attrs);
   }

   public static class LayoutParams extends FrameLayout.LayoutParams implements PercentParams {
      /**
       * Each params object creates its own node, so percent state is never shared between
       * children.
       */
      private PercentParamsNode paramsNode = new PercentParamsNode();

      public LayoutParams() {
         super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
         paramsNode.setupDefaultGravity(this);
      }

      public LayoutParams(int width, int height) {
         super(width, height);
         paramsNode.setupDefaultGravity(this);
      }

      public LayoutParams(Context c, AttributeSet attrs) {
         super(c, attrs);
         paramsNode.setupDefaultGravity(this);
         // Default gravity is set first, then the percent attributes are parsed from the same
         // attribute set.
         percent().parse(c, attrs);
      }

      @Override
      public PercentParamsNode percent() {
         return paramsNode;
      }

      @Override
      public void setWidth(int width) {
         this.width = width;
      }

      @Override
      public void setHeight(int height) {
         this.height = height;
      }

      @Override
      public void setLeft(int left) {
         // Edges are stored as margins, so "left" here is leftMargin, not a view coordinate.
         leftMargin = left;
      }

      @Override
      public void setTop(int top) {
         topMargin = top;
      }

      @Override
      public void setRight(int right) {
         rightMargin = right;
      }

      @Override
      public void setBottom(int bottom) {
         this.bottomMargin = bottom;
      }

      @Override
      public void setGravity(int gravity) {
         // Gravity is written to both FrameLayout's field and the percent node so the two stay in
         // agreement.
         this.gravity = gravity;
         percent().gravity = gravity;
      }
   }

   @Override
   public PercentHelper getPercentParamsHelper() {
      return helper;
   }
}
