/*
 * Keeps checkbox and scroll state for recycler slots apart from the recycled views themselves.
 * Each state lives in a map under a key built from slot position, template id and view id. When a
 * slot is bound, setupListeners wires change listeners that write into those states and
 * restoreStates pushes stored values back onto the views. For single-selection groups, the keeper
 * tracks the currently checked state per template and view id. It unchecks the previous state and
 * asks the adapter to redraw both slots.
 */
package com.allatra.libui.views.recycler.statekeeper;

import android.view.View;

import com.allatra.libui.screen.ViewRegistry;
import com.allatra.libui.views.checkbox.CheckBox;
import com.allatra.libui.views.recycler.DataInjectorAdapter;
import com.allatra.libui.views.recycler.SingleSelection;
import com.allatra.libui.views.scroll.MagnetScroll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateKeeper {

    /**
     * State per slot key; entries are reused across binds, which is how a value outlives a
     * recycled view.
     */
    private Map<String, ViewState> states = new HashMap<>();
    /**
     * Single-selection rules; only the first one whose template list contains a template id is
     * applied.
     */
    private List<SingleSelection> singles = new ArrayList<>();
    /**
     * Currently checked CheckBoxState per template id joined directly to view id, with no
     * separator.
     */
    private Map<String, ViewState> selected = new HashMap<>();
    private final DataInjectorAdapter adapter;

    public StateKeeper(DataInjectorAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * While paused, states ignore change callbacks but can still be restored.
     */
    public void pause() {
        for (ViewState state : states.values()) {
            state.pause();
        }
    }

    public void resume() {
        for (ViewState state : states.values()) {
            state.resume();
        }
    }

    /**
     * Gets or creates the state for each registered CheckBox or MagnetScroll and points its
     * position at this bind's slot; other view types are skipped.
     */
    public void setupListeners(ViewRegistry registry, String templateId, int[] relativePosition) {
        for (Map.Entry<String, View> entry : registry.entrySet()) {
            String key = getKeyForView(relativePosition, templateId, entry.getKey());
            if (entry.getValue() instanceof CheckBox) {
                registerCheckBox(key, templateId, (CheckBox) entry.getValue(), relativePosition);
            } else if (MagnetScroll.class.isAssignableFrom(entry.getValue().getClass())) {
                registerScroll(key, (MagnetScroll) entry.getValue(), relativePosition);
            }
        }
    }

    /**
     * Views with no stored state are left untouched.
     */
    public void restoreStates(ViewRegistry registry, String templateId, int[] relativePosition) {
        for (Map.Entry<String, View> entry : registry.entrySet()) {
            if (entry.getValue() instanceof CheckBox || MagnetScroll.class.isAssignableFrom(entry.getValue().getClass())) {
                String key = getKeyForView(relativePosition, templateId, entry.getKey());
                if (states.containsKey(key)) {
                    states.get(key).restoreState(entry.getValue());
                }
            }
        }
    }

    /**
     * Replaces the rules, but a template and view pair already in selected keeps its existing
     * choice rather than taking the default.
     */
    public void setSingleSelectionControls(List<SingleSelection> selections) {
        singles.clear();
        singles.addAll(selections);
        for (SingleSelection selection : selections) {
            for (String tid : selection.templateId) {
                String selectedKey = tid + selection.viewId;
                if (selected.containsKey(selectedKey)) {
                    continue;
                }
                if (selection.defaultSelection == null) {
                    continue;
                }
                // A missing default index keeps 0 for the first value and -1 for the second; for
                // example defaultSelection [4] gives position {4, -1}.
                int[] defaultPosition = new int[]{0, -1};
                if (selection.defaultSelection.size() >= 1) {
                    defaultPosition[0] = selection.defaultSelection.get(0);
                }
                if (selection.defaultSelection.size() >= 2) {
                    defaultPosition[1] = selection.defaultSelection.get(1);
                }
                String stateKey = getKeyForView(defaultPosition, tid, selection.viewId);
                // Marks the default slot as checked before any view for it exists, so the next
                // restoreStates applies it.
                CheckBoxState state = (CheckBoxState) getStateFor(stateKey, CheckBox.class);
                state.isChecked = true;
                state.relativePosition = defaultPosition;
                selected.put(selectedKey, state);
            }
        }
    }

    private void registerScroll(String key, MagnetScroll view, int[] relativePosition) {
        ScrollState state = (ScrollState) getStateFor(key, view.getClass());
        state.relativePosition = relativePosition;
        // The lambda captures this state object, so later scroll changes update the same map
        // entry.
        view.getHelper().getEventHelper().setPositionChangedListener(() -> state.onStateChanged(view));
    }

    private void registerCheckBox(String key, String tid, CheckBox view, int[] relativePosition) {
        CheckBoxState state = (CheckBoxState) getStateFor(key, CheckBox.class);
        state.relativePosition = relativePosition;
        SingleSelection selection = getSelection(tid);
        if (selection == null) {
            // Without a single-selection rule, every check change is accepted and recorded.
            view.setCheckWillChangeListener((v, isChecked) -> onSelected(v, state));
        } else {
            view.setCheckWillChangeListener((v, isChecked) -> onSelectedSingle(v, state, selection, tid, isChecked));
        }
    }

    /**
     * Returns false to refuse the change and true to accept it.
     */
    private boolean onSelectedSingle(CheckBox view, CheckBoxState state, SingleSelection selection, String tid, boolean changedValue) {
        // Unchecking is refused unless the rule allows deselection.
        if (!selection.allowDeselection && !changedValue) {
            return false;
        }
        String selectedKey = tid + selection.viewId;
        CheckBoxState previousChecked = (CheckBoxState) selected.get(selectedKey);
        // The new state is recorded as selected before the previous one is cleared.
        selected.put(selectedKey, state);
        state.onStateChanged(view);
        if (previousChecked != null) {
            previousChecked.isChecked = false;
            // Both slots are redrawn, so restoreStates shows the old one unchecked and the new one
            // with its recorded flag.
            adapter.notifyItemChanged(previousChecked.relativePosition);
        }
        adapter.notifyItemChanged(state.relativePosition);
        return true;
    }

    /**
     * Creates a state through StateFactory on first use of a key and returns the same instance
     * afterwards.
     */
    private ViewState getStateFor(String key, Class clazz) {
        ViewState state;
        if (states.containsKey(key)) {
            state = states.get(key);
        } else {
            state = StateFactory.create(clazz);
            states.put(key, state);
        }
        return state;
    }

    private boolean onSelected(CheckBox view, CheckBoxState state) {
        state.onStateChanged(view);
        return true;
    }

    /**
     * Position {3, -1}, template "row", view "check" gives "3--1_row_check".
     */
    private String getKeyForView(int[] relativePosition, String tid, String viewId) {
        return String.format("%s-%s_%s_%s", relativePosition[0], relativePosition[1], tid, viewId);
    }

    private SingleSelection getSelection(String tid) {
        for (SingleSelection selection : singles) {
            if (!selection.templateId.contains(tid)) {
                continue;
            }
            return selection;
        }
        return null;
    }
}
