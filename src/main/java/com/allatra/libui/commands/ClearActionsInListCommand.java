/*
 * Removes the action name and action data from the views inside items of a PercentRecyclerView's
 * list, either every item or only those at given positions. Unlike the adding commands, it edits
 * the RecyclerItem objects returned by adapter.getData() and passes no new list back to the
 * adapter.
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
import com.allatra.libui.views.view.ViewData;

import java.util.List;
import java.util.Map;

import rx.functions.Action0;

public class ClearActionsInListCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("id")
    public String targetId;
    @SerializedName("indexes")
    public List<Integer> indexes;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        PercentRecyclerView recyclerView = (PercentRecyclerView) screen.getRegistry().get(targetId);
        DataInjectorAdapter adapter = (DataInjectorAdapter) recyclerView.getAdapter();
        List<RecyclerItem> dataCache = adapter.getData();

        // A missing indexes list means every item is cleared.
        if (indexes == null) {
            for (RecyclerItem item : dataCache) {
                clearItem(item);
            }
        } else {
            // Each index must lie within the data list, or get throws IndexOutOfBoundsException. A
            // repeated index clears the same item twice, which is harmless.
            for (Integer index : indexes) {
                clearItem(dataCache.get(index));
            }
        }

        onSuccess.call();
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }

    /**
     * Clears actionData and actionName on every ViewData in the item's viewContent map and leaves
     * the rest of each view description as it is.
     */
    private void clearItem(RecyclerItem item) {
        for (ViewData viewData : item.viewContent.values()) {
            viewData.actionData = null;
            viewData.actionName = null;
        }
    }
}
