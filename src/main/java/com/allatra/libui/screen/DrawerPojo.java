package com.allatra.libui.screen;

import com.allatra.libui.actions.Action;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * A drawer's content and resources. The JSON keys are not in the sources; they are the field names
 * (never "type" or "resultCallback", which CreateDrawerCommand adds). The views come from drawerData
 * or drawerStr, the actions from actionsData or actionsStr; gravity is "left" or "right".
 */
public class DrawerPojo {
    @SerializedName("drawerId")
    public String drawerId;
    @SerializedName("drawerStr")
    public String drawerStr;
    @SerializedName("drawerData")
    public List<ViewData> drawerData;
    @SerializedName("actionsStr")
    public String actionsStr;
    @SerializedName("actionsData")
    public Map<String, Action> actionsData;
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
    @SerializedName("rootColor")
    public Shade rootColor;
    @SerializedName("gravity")
    public String gravity;

    public DrawerPojo() {
    }

    /**
     * The loaded parts of a drawer, as DrawerContainer zips them.
     */
    public DrawerPojo(List<ViewData> drawerData, Map<String, Action> actionsData,
                      Map<String, String> localesData, Map<String, String> imageData) {
        this.drawerData = drawerData;
        this.actionsData = actionsData;
        this.localesData = localesData;
        this.imageData = imageData;
    }
}
