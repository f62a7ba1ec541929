/*
 * Gson-mapped holder pairing an IntRange and an array of indexes with one RecyclerItem, read from
 * matching JSON keys.
 */
package com.allatra.libui.views.recycler.pojo;

import com.google.gson.annotations.SerializedName;
import com.allatra.libui.pojo.IntRange;
import com.allatra.libui.views.recycler.RecyclerItem;

public class MassModifyGroup {

    @SerializedName("range")
    public IntRange range;

    @SerializedName("indexes")
    public Integer[] indexes;

    @SerializedName("data")
    public RecyclerItem data;
}
