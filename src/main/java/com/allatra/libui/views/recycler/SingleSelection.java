package com.allatra.libui.views.recycler;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A group of check boxes in a list of which one at a time is checked: the box of id viewId in the
 * rows of the templates templateId. defaultSelection is the position {row, -1} checked first (none
 * when null).
 */
public class SingleSelection {
    @SerializedName("templateId")
    public List<String> templateId;
    @SerializedName("viewId")
    public String viewId;
    @SerializedName("defaultSelection")
    public List<Integer> defaultSelection;
    @SerializedName("allowDeselection")
    public boolean allowDeselection;
}
