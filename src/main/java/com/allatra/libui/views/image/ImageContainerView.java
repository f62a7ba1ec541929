/*
 * Frame layout that inflates a single ResourceImageView and configures it from XML. The image
 * file, scale mode and scale anchors are read from the QTImage styleable and pushed to the inner
 * view. The inner view is given this container as its reference, and it uses that reference when
 * sizing and positioning the image.
 */
package com.allatra.libui.views.image;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.allatra.commons.utils.LogUtils;
import com.allatra.libui.R;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.framelayout.BorderedFrameLayout;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.ViewPort;

import timber.log.Timber;

public class ImageContainerView extends BorderedFrameLayout implements ResourceImageContainer {
   /**
    * Found by id after inflation; never null once initUI has run.
    */
   protected ResourceImageView batchView;

   public ImageContainerView(Context context) {
      super(context);
      // Without attributes there is nothing to apply, so only the layout is inflated.
      initUI();
   }

   public ImageContainerView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initUI();
      applyAttrs(attrs);
   }

   public ImageContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      initUI();
      applyAttrs(attrs);
   }

   @Override
   public ResourceImageView getResourceImageView() {
      return batchView;
   }

   public void setViewport(ViewPort viewport) {
      getResourceImageView().setViewport(viewport);
   }

   protected void initUI() {
      // The third argument true adds the inflated content as children of this view, so the image
      // view is then looked up by id and linked back to its container.
      LayoutInflater.from(getContext()).inflate(R.layout.image, this, true);
      batchView = findViewById(R.id.command_batch);
      batchView.setContainer(this);
   }

   private void applyAttrs(AttributeSet attrs) {
      Timber.d("applyAttrs(%s)", LogUtils.attrsToReadable(attrs));
      // The TypedArray is recycled at the end once all values are read.
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.QTImage);
      // A missing scaleMode reads as 0, which parseScaleMode turns into the empty string.
      int scaleMode = a.getInt(R.styleable.QTImage_scaleMode, 0);
      String scaleAnchorX = a.getString(R.styleable.QTImage_scaleAnchorX);
      String scaleAnchorY = a.getString(R.styleable.QTImage_scaleAnchorY);
      String source = a.getString(R.styleable.QTImage_resource);

      if (source != null) {
         ImageResource resource = new ImageResource();
         resource.fileName = source;
         getResourceImageView().setResource(resource);
      }

      // The mode is always set, so a missing attribute stores the empty string rather than keeping
      // an earlier mode.
      getResourceImageView().setScaleMode(parseScaleMode(scaleMode));

      if (scaleAnchorX != null) {
         // Anchor strings are parsed by DimensionUnit; when absent, the image view keeps its own
         // default anchors.
         getResourceImageView().setScaleAnchorX(new DimensionUnit(scaleAnchorX));
      }

      if (scaleAnchorY != null) {
         getResourceImageView().setScaleAnchorY(new DimensionUnit(scaleAnchorY));
      }

      a.recycle();
   }

   /**
    * Maps the XML integer to the mode names used by the image view: 3 becomes clipToFit, while 0
    * or any unknown value gives the empty string.
    */
   private String parseScaleMode(int scaleMode) {
      switch (scaleMode) {
         case 1:
            return "center";
         case 2:
            return "noScale";
         case 3:
            return "clipToFit";
         default:
            return "";
      }
   }
}
