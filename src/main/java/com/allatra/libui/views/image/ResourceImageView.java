/*
 * Image view that sizes and places its drawable relative to a container view. Scale mode, anchors,
 * viewport and an in-parent scale factor are stored here. They are passed to
 * UIUtils.repositionView on every measure and whenever a new drawable arrives, provided a usable
 * drawable exists. Images come in through setResource, which either loads a new file through
 * ResourceUtils or updates the current CommandBatchDrawable in place.
 */
package com.allatra.libui.views.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.statistics.PerformanceStatistics;
import com.allatra.libui.LibUICore;
import com.allatra.libui.drawables.vector.CommandBatchDrawable;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.utils.DataUtils;
import com.allatra.libui.utils.ResourceUtils;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.percent.PercentHelper;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.ViewPort;

public class ResourceImageView extends AppCompatImageView {
   /**
    * Set by the owning container after inflation; onMeasure dereferences it, so it must be set
    * before the first measure pass.
    */
   @Nullable
   private View container;
   /**
    * The empty string means no named mode; setViewport resets the mode to this value.
    */
   private String scaleMode = "";
   private ViewPort viewport;

   private PercentHelper helper = new PercentHelper();

   /**
    * Defaults of 50f for each anchor and 100f for the scale factor apply until a caller sets them.
    */
   private DimensionUnit scaleAnchorX = new DimensionUnit(50f);
   private DimensionUnit scaleAnchorY = new DimensionUnit(50f);
   private float inParentScaleFactor = 100f;

   /**
    * Collects merged resource settings across setResource calls until a resource with a file
    * replaces it.
    */
   private ImageResource imageResource = new ImageResource();

   public ResourceImageView(Context context) {
      super(context);
   }

   public ResourceImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Runs on every measure pass but does nothing until a container and a drawable with positive
      // intrinsic size are both present.
      requestReposition();

      // adapt our percent params to the container's size
      helper.calculateChildParams(container.getLayoutParams().width, container.getLayoutParams().height, this);

      // measure exactly with the sizes from our (possibly recalculated) params
      super.onMeasure(
            MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY));
   }

   @Override
   public void setImageDrawable(@Nullable Drawable drawable) {
      super.setImageDrawable(drawable);

      // reposition the image whenever a new drawable is set
      if (drawable != null) requestReposition();
   }

   public void setContainer(@Nullable View container) {
      this.container = container;
   }

   public void setScaleParamsSafe(String scaleMode, DimensionUnit scaleAnchorX, DimensionUnit scaleAnchorY) {
      // Empty mode and null anchors keep the current values, so partial data never clears them;
      // setScaleMode, by contrast, stores whatever it receives.
      if (!TextUtils.isEmpty(scaleMode)) setScaleMode(scaleMode);
      if (scaleAnchorX != null) setScaleAnchorX(scaleAnchorX);
      if (scaleAnchorY != null) setScaleAnchorY(scaleAnchorY);
   }

   public void setScaleMode(String scaleMode) {
      this.scaleMode = scaleMode;
   }

   public void setScaleAnchorX(DimensionUnit scaleAnchorX) {
      this.scaleAnchorX = scaleAnchorX;
   }

   public void setScaleAnchorY(DimensionUnit scaleAnchorY) {
      this.scaleAnchorY = scaleAnchorY;
   }

   public void setViewport(ViewPort viewport) {
      this.viewport = viewport;
      // Setting a viewport clears the scale mode and repositions the image immediately with the
      // new viewport.
      this.scaleMode = "";
      requestReposition();
   }

   public void setInParentScaleFactor(float inParentScaleFactor) {
      this.inParentScaleFactor = inParentScaleFactor;
   }

   public void setResource(@Nullable ImageResource resource) {
      // A null resource clears the drawable instead of keeping the previous one.
      if (resource == null) {
         setImageDrawable(null);
         return;
      }

      // When isWithFile is true, merging starts from a fresh ImageResource so settings from the
      // earlier image are not carried over; otherwise the new values are merged onto the existing
      // state.
      if (resource.isWithFile())
         imageResource = new ImageResource();

      DataUtils.merge(imageResource, resource, false);

      if (resource.isWithFile()) {
         // setImageDrawable is the load callback, so the loaded drawable goes through the same
         // repositioning path as any other.
         ResourceUtils.load(this, imageResource, this::setImageDrawable);
      } else if (getDrawable() instanceof CommandBatchDrawable) {
         CommandBatchDrawable drawable = ((CommandBatchDrawable)getDrawable());
         if (resource.replaceColors != null)
             drawable.replaceColors(resource.replaceColors);
         if (resource.renderingMultiplier != null)
             drawable.setRenderingMultiplier(resource.renderingMultiplier);
      }
   }

   private void requestReposition() {
      // Intrinsic sizes of 0 or -1, as reported by drawables without a fixed size, are skipped
      // because repositioning needs both dimensions.
      if (container != null && getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0) {
         UIUtils.repositionView(this, container, scaleMode, scaleAnchorX, scaleAnchorY, viewport, inParentScaleFactor, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
      }
   }

   @SuppressWarnings("unused")
   private void setRasterImage(String filename) {
      Glide.with(getContext())
           .load(ResourceUtils.getValidImageUri(filename))
           .apply(new RequestOptions().override(Integer.MIN_VALUE, Integer.MIN_VALUE))
           .into(this);
   }

   @SuppressWarnings("unused")
   private void setVectorImage(String filename) {
      long t1 = System.nanoTime();
      LibUICore.getBatchStorage().load(filename, batch -> {
         this.setImageDrawable(new CommandBatchDrawable(batch, this.imageResource));
         LibCommonsCore.getPerformanceCore().onStat(PerformanceStatistics.StatisticsType.StatisticsTypeBatchLoad, System.nanoTime() - t1);
      });
   }
}
