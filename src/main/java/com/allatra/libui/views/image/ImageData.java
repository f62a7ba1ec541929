/*
 * Gson-read description of an image view. After the base ViewData injection, it copies its scale
 * settings, viewport, size factor and image source onto the ResourceImageView of a
 * ResourceImageContainer. Null fields leave the view's current values as they are, so partial data
 * changes only what it names.
 */
package com.allatra.libui.views.image;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;
import com.allatra.libui.views.view.ViewPort;

import java.util.Map;

public class ImageData extends ViewData {
   @SerializedName("source")
   public ImageResource imageRes;

   @Deprecated
   @SerializedName("replaceColors")
   public Map<Shade, Shade> replaceColors;

   @SerializedName("scaleMode")
   public String scaleMode;

   @SerializedName("scaleAnchorX")
   public DimensionUnit scaleAnchorX;

   @SerializedName("scaleAnchorY")
   public DimensionUnit scaleAnchorY;

   @SerializedName("viewport")
   public ViewPort viewport;

   /**
    * Scale factor of the image inside its parent, passed to the image view.
    */
   @SerializedName("imageSize")
   public Float imageSize;

   @Override
   public void injectData(ViewGroup parent, View v) {
      super.injectData(parent, v);
      // If the assertion helper returns true, injection stops after the base data and the cast
      // below is never reached.
      if (Assertions.assertInstanceOf(v, ResourceImageContainer.class)) return;
      injectImageDataOnly((ResourceImageContainer)v);
   }

   /**
    * The resource goes last, so scale mode, viewport and size factor are already set when the
    * drawable is loaded and repositioned. Legacy colors are merged into imageRes just before it is
    * handed over.
    */
   public void injectImageDataOnly(ResourceImageContainer v) {
      injectImageScale(v);
      injectViewPort(v);
      injectImageSize(v);
      injectLegacyReplaceColors();
      injectResource(v);
   }

   @Deprecated
   private void injectLegacyReplaceColors() {
      // The top-level map is used only when the resource has no replaceColors of its own; the
      // resource's value wins.
      if (imageRes == null || imageRes.replaceColors != null) return;
      imageRes.replaceColors = replaceColors;
   }

   private void injectResource(ResourceImageContainer v) {
      if (imageRes == null) return;

      // With no image type given, getType is called with the target view before the resource is
      // set.
      if (TextUtils.isEmpty(imageRes.imageType))
         imageRes.getType(v.getResourceImageView());

      v.getResourceImageView().setResource(imageRes);
   }

   private void injectImageScale(ResourceImageContainer v) {
      // Empty mode and null anchors are ignored by the safe setter, so only the values provided
      // change.
      v.getResourceImageView().setScaleParamsSafe(
            scaleMode,
            scaleAnchorX,
            scaleAnchorY);
   }

   private void injectViewPort(ResourceImageContainer v) {
      if (viewport == null) return;
      v.getResourceImageView().setViewport(viewport);
   }

   private void injectImageSize(ResourceImageContainer v) {
      if (imageSize == null) return;
      v.getResourceImageView().setInParentScaleFactor(imageSize);
   }
}
