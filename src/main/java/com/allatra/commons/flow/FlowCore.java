/*
 * Dispatches named events to callbacks. The constructor creates an empty list for each name in
 * FlowEventType.all, addListener and removeListener edit those lists, and onEvent calls each
 * listener of a name in the order it was added.
 */
package com.allatra.commons.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class FlowCore {
    private Map<String, List<Action1<Map<String, Object>>>> eventListeners = new HashMap<>();

    public FlowCore() {
        for (String eventName : FlowEventType.all) {
            eventListeners.put(eventName, new ArrayList<>());
        }
    }

    /**
     * Only names from FlowEventType.all have a list, so for any other name this throws
     * NullPointerException. Adding the same listener twice makes it fire twice.
     */
    public void addListener(String eventName, Action1<Map<String, Object>> listener) {
        List<Action1<Map<String, Object>>> actions = eventListeners.get(eventName);
        actions.add(listener);
    }

    public void removeListener(String eventName, Action1<Map<String, Object>> listener) {
        List<Action1<Map<String, Object>>> actions = eventListeners.get(eventName);
        // Removes only the first matching entry.
        actions.remove(listener);
    }

    public void onEvent(String eventName) {
        onEvent(eventName, null);
    }

    public void onEvent(String eventName, Map<String, Object> params) {
        // Params are null when fired through the one-argument overload. A copy is iterated, so a
        // callback may add or remove listeners.
        for (Action1<Map<String, Object>> action : new ArrayList<>(eventListeners.get(eventName))) {
            action.call(params);
        }
    }
}
