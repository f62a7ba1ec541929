package com.allatra.libui.views.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.view.ViewData;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list: the templates its rows are built from, by id, its rows, its orientation ("vertical" or
 * "horizontal") and its groups of single selection.
 */
public class RecyclerData extends ViewData {
    @SerializedName("templates")
    public Map<String, ViewData> templates;
    @SerializedName("items")
    public List<RecyclerItem> items;
    @SerializedName("orientation")
    public String orientation;
    @SerializedName("singleSelection")
    public List<SingleSelection> singleSelection;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);
        if (Assertions.assertInstanceOf(view, PercentRecyclerView.class)) {
            return;
        }
        PercentRecyclerView recyclerView = (PercentRecyclerView) view;
        injectOrientation(recyclerView);
        DataInjectorAdapter adapter = getAdapter(recyclerView);
        if (templates != null) {
            adapter.setTemplates(templates);
        }
        if (singleSelection != null) {
            adapter.getStateKeeper().setSingleSelectionControls(singleSelection);
        }
        if (items != null) {
            adapter.setItems(new ArrayList<>(items));
        }
        onModifyCompleted(adapter);
    }

    /**
     * The list's adapter, made on the first injection.
     */
    protected DataInjectorAdapter getAdapter(PercentRecyclerView recyclerView) {
        if (recyclerView.getAdapter() != null) {
            return (DataInjectorAdapter) recyclerView.getAdapter();
        }
        DataInjectorAdapter adapter = new DataInjectorAdapter();
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    /**
     * Binds the rows again with what the injection changed.
     */
    protected void onModifyCompleted(DataInjectorAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    private void injectOrientation(PercentRecyclerView recyclerView) {
        if (orientation == null || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setOrientation(
                "horizontal".equals(orientation) ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL);
    }
}
