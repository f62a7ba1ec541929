/*
 * Inserts new items into the list behind a PercentRecyclerView, first at given positions, then at
 * the start, then at the end. It works on a copy of the adapter's data and hands the finished list
 * back with setItems in one step. Because byIndex is applied first, its positions refer to the
 * list as it stood before this command.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.recycler.DataInjectorAdapter;
import com.allatra.libui.views.recycler.PercentRecyclerView;
import com.allatra.libui.views.recycler.RecyclerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rx.functions.Action0;

public class AddToListCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("id")
    public String targetId;
    @SerializedName("byIndex")
    public Map<String, RecyclerItem> byIndex;
    @SerializedName("toStart")
    public List<RecyclerItem> toStart;
    @SerializedName("toEnd")
    public List<RecyclerItem> toEnd;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        // targetId must name a PercentRecyclerView whose adapter is a DataInjectorAdapter, or
        // these casts throw.
        PercentRecyclerView recyclerView = (PercentRecyclerView) screen.getRegistry().get(targetId);
        DataInjectorAdapter adapter = (DataInjectorAdapter) recyclerView.getAdapter();
        List<RecyclerItem> dataCache = new ArrayList<>(adapter.getData());

        if (byIndex != null) {
            // we need to sort index map to be sure, that we will not
            // mix up items positions (descending sort).
            TreeMap<Integer, RecyclerItem> sortedIndexes = new TreeMap<>(Collections.reverseOrder());
            // Keys must parse as ints, or parseInt throws NumberFormatException. Keys that parse
            // to the same number collapse to one entry.
            for (Map.Entry<String, RecyclerItem> entry : byIndex.entrySet()) {
                sortedIndexes.put(Integer.parseInt(entry.getKey()), entry.getValue());
            }

            // Descending order makes each key a position in the original list. With [A,B,C,D] and
            // keys 1→X, 3→Y, Y goes in at 3 to give [A,B,C,Y,D], then X goes in at 1 to give
            // [A,X,B,C,Y,D]. A key beyond the list size makes add throw.
            for (Map.Entry<Integer, RecyclerItem> entry : sortedIndexes.entrySet()) {
                // Each inserted item is a fresh RecyclerItem merged from the given one, not the
                // deserialized object itself.
                RecyclerItem newItem = new RecyclerItem();
                newItem.merge(entry.getValue());
                dataCache.add(entry.getKey(), newItem);
            }
        }

        if (toStart != null) {
            // Reversing and then inserting each item at 0 keeps the given order: [P,Q] becomes
            // [Q,P], Q goes in, then P lands in front of it. The second reverse restores the
            // toStart field.
            Collections.reverse(toStart);
            for (RecyclerItem item : toStart) {
                RecyclerItem newItem = new RecyclerItem();
                newItem.merge(item);
                dataCache.add(0, newItem);
            }
            Collections.reverse(toStart);
        }

        if (toEnd != null) {
            for (RecyclerItem item : toEnd) {
                RecyclerItem newItem = new RecyclerItem();
                newItem.merge(item);
                dataCache.add(newItem);
            }
        }

        adapter.setItems(dataCache);
        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
