package com.allatra.libui.views.recycler;

import com.allatra.libui.utils.DataUtils;
import com.allatra.libui.views.view.ViewData;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a list: the template it is built from (the list's first when null) and the data given
 * to the template's views, by view id, over what the template gives them.
 */
public class RecyclerItem {
    @SerializedName("templateId")
    public String templateId;
    @SerializedName("viewContent")
    public Map<String, ViewData> viewContent = new HashMap<>();

    /**
     * Takes the other item's template, if it names one, and its view data: merged into the data
     * this item has for the same view (when of the same kind), else added.
     */
    public void merge(RecyclerItem item) {
        if (item == null) return;
        if (item.templateId != null) templateId = item.templateId;
        if (item.viewContent == null) return;
        for (Map.Entry<String, ViewData> entry : item.viewContent.entrySet()) {
            ViewData current = viewContent.get(entry.getKey());
            if (current != null && entry.getValue() != null && current.getClass() == entry.getValue().getClass()) {
                DataUtils.merge(current, entry.getValue());
            } else {
                viewContent.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
