package com.allatra.libui.bridge.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The global resources every new screen starts from. The JSON keys are not in the sources; they
 * are the field names. Directories win over the inline maps: texts are read from
 * "&lt;dir&gt;/&lt;locale&gt;.json" and images are every file of the image directories.
 */
public class ResourcesPojo extends CallbackPojo {
    @SerializedName("locale")
    public String locale;
    @SerializedName("localeDirectories")
    public List<String> localeDirectories;
    @SerializedName("localesData")
    public Map<String, String> localesData;
    @SerializedName("imageDirectories")
    public List<String> imageDirectories;
    @SerializedName("imageData")
    public Map<String, String> imageData;
    @SerializedName("statusBarPojo")
    public StatusBarPojo statusBarPojo;
}
