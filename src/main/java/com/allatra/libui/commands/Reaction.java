package com.allatra.libui.commands;

import android.view.View;

import java.util.Map;

/**
 * Runs when an event (see EventType) happens on a view; params carry the event's data and may be
 * null.
 */
public interface Reaction {
    void onViewEvent(View view, String eventType, Map<String, Object> params);
}
