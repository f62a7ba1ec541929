package com.allatra.libui.views.recycler;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.statistics.PerformanceStatistics;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.uibuilder.HierarchyBuilder;
import com.allatra.libui.views.checkbox.CheckBox;
import com.allatra.libui.views.percent.PercentParams;
import com.allatra.libui.views.percent.PercentParamsNode;
import com.allatra.libui.views.recycler.statekeeper.StateKeeper;
import com.allatra.libui.views.view.ViewData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a PercentRecyclerView: each built from its item's template (with a registry of its
 * own, as the views of a row share their ids with the other rows) and given the item's view data.
 * Check boxes and scrolls keep their state per row through a StateKeeper.
 */
public class DataInjectorAdapter extends RecyclerView.Adapter<DataInjectorAdapter.Holder> {
    private final List<RecyclerItem> data = new ArrayList<>();
    private final Map<String, ViewData> templates = new LinkedHashMap<>();
    /**
     * The view data of each template by view id, to put back what a row's previous item changed.
     */
    private final Map<String, Map<String, ViewData>> templateViews = new HashMap<>();
    private final List<String> templateIds = new ArrayList<>();
    private final StateKeeper stateKeeper = new StateKeeper(this);
    private RecyclerView recyclerView;

    public List<RecyclerItem> getData() {
        return data;
    }

    public void setItems(List<RecyclerItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Adds or replaces templates, by id.
     */
    public void setTemplates(Map<String, ViewData> newTemplates) {
        for (Map.Entry<String, ViewData> entry : newTemplates.entrySet()) {
            if (!templateIds.contains(entry.getKey())) templateIds.add(entry.getKey());
            templates.put(entry.getKey(), entry.getValue());
            Map<String, ViewData> views = new HashMap<>();
            collectViews(entry.getValue(), views);
            templateViews.put(entry.getKey(), views);
        }
    }

    public StateKeeper getStateKeeper() {
        return stateKeeper;
    }

    /**
     * Rebinds the row at relativePosition {row, -1}.
     */
    public void notifyItemChanged(int[] relativePosition) {
        notifyItemChanged(relativePosition[0]);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return templateIds.indexOf(getTemplateId(data.get(position)));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewRegistry registry = new ViewRegistry();
        Screen screen = (Screen) parent.getTag(R.integer.screen);
        // The list does not take children directly, so the row is built in a frame and moved.
        FrameLayout frame = new FrameLayout(parent.getContext());
        String templateId = viewType < 0 ? null : templateIds.get(viewType);
        ViewData template = templateId == null ? null : templates.get(templateId);
        View row = template == null ? null : HierarchyBuilder.buildView(frame, template, screen, registry);
        if (Assertions.assertNonNull(row, "No template %s for the list!", templateId)) {
            row = new View(parent.getContext());
            row.setLayoutParams(new PercentRecyclerView.LayoutParams(new PercentParamsNode()));
        } else {
            frame.removeView(row);
            row.setLayoutParams(new PercentRecyclerView.LayoutParams(((PercentParams) row.getLayoutParams()).percent()));
        }
        return new Holder(row, templateId, registry);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        long start = System.nanoTime();
        RecyclerItem item = data.get(position);
        int[] relativePosition = {position, -1};
        // The row's check boxes forget the position they were bound to before.
        for (View view : holder.registry.values()) {
            if (view instanceof CheckBox) ((CheckBox) view).setCheckWillChangeListener(null);
        }
        if (holder.item != null) {
            Map<String, ViewData> views = templateViews.get(holder.templateId);
            for (String id : holder.item.viewContent.keySet()) {
                if (views != null && views.containsKey(id) && !item.viewContent.containsKey(id)) {
                    inject(holder, id, views.get(id));
                }
            }
        }
        for (Map.Entry<String, ViewData> entry : item.viewContent.entrySet()) {
            inject(holder, entry.getKey(), entry.getValue());
        }
        holder.item = item;
        stateKeeper.restoreStates(holder.registry, holder.templateId, relativePosition);
        stateKeeper.setupListeners(holder.registry, holder.templateId, relativePosition);
        if (recyclerView instanceof PercentRecyclerView) {
            ((PercentRecyclerView) recyclerView).calculateItemParams(holder.itemView);
        }
        LibCommonsCore.getPerformanceCore().onStat(PerformanceStatistics.StatisticsType.StatisticsTypeRecyclerBind, System.nanoTime() - start);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private String getTemplateId(RecyclerItem item) {
        if (item.templateId != null) return item.templateId;
        return templateIds.isEmpty() ? null : templateIds.get(0);
    }

    private static void inject(Holder holder, String id, ViewData viewData) {
        View view = holder.registry.get(id);
        if (view == null || viewData == null) return;
        viewData.injectData(view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null, view);
    }

    private static void collectViews(ViewData viewData, Map<String, ViewData> views) {
        if (viewData == null) return;
        if (viewData.id != null) views.put(viewData.id, viewData);
        if (viewData.childViews == null) return;
        for (ViewData child : viewData.childViews) {
            collectViews(child, views);
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final String templateId;
        final ViewRegistry registry;
        RecyclerItem item;

        Holder(View row, String templateId, ViewRegistry registry) {
            super(row);
            this.templateId = templateId;
            this.registry = registry;
        }
    }
}
