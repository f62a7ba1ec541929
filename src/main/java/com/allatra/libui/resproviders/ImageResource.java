package com.allatra.libui.resproviders;

import android.text.TextUtils;
import android.view.View;

import com.allatra.libui.views.view.Shade;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * An image: fileName is an image name of the screen's images, or a file, asset or link. The JSON
 * keys are not in the sources; they are the field names. replaceColors and renderingMultiplier apply
 * to vector images only.
 */
public class ImageResource {
    public static final String TYPE_RASTER = "raster";

    @SerializedName("fileName")
    public String fileName;
    @SerializedName("imageType")
    public String imageType;
    @SerializedName("replaceColors")
    public Map<Shade, Shade> replaceColors;
    @SerializedName("renderingMultiplier")
    public Float renderingMultiplier;

    public boolean isWithFile() {
        return !TextUtils.isEmpty(fileName);
    }

    /**
     * Finds the kind of the image and keeps it in imageType. The vector format is not in the
     * sources, so every image is raster.
     */
    public String getType(View view) {
        if (TextUtils.isEmpty(imageType)) {
            imageType = TYPE_RASTER;
        }
        return imageType;
    }
}
