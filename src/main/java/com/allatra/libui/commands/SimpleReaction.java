package com.allatra.libui.commands;

import android.view.View;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.libui.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type "simple": calls the resultCallback JavaScript function with the event. The argument is a
 * JSON object holding "eventName", the view's "id" and the event's params, flat, as DateToJSReaction
 * sends its data (the shape JavaScript expects is not in the sources).
 */
public class SimpleReaction extends AbsCallbackCommand implements Reaction {

    public SimpleReaction() {
        type = CommandType.ReactionTypeSimple;
    }

    public SimpleReaction(String callback) {
        this();
        function = callback;
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("eventName", eventType);
        Object id = view == null ? null : view.getTag(R.integer.view_id);
        if (id != null) {
            event.put("id", id.toString());
        }
        if (params != null) {
            event.putAll(params);
        }
        LibCommonsCore.getJSEngineCore().callJSFunc(function, StorageUtils.toJsonGeneric(event));
    }
}
