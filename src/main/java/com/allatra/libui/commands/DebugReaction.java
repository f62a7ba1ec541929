/*
 * Logs each view event into a TextView on the same screen: the event type, the event view's id tag
 * and the params as JSON.
 */
package com.allatra.libui.commands;

import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.ViewRegistry;

import java.util.Map;

public class DebugReaction extends AbsCallbackCommand implements Reaction {
    @SerializedName("target")
    public String target;
    private final String format = "Event: %s, viewID: %s, params: %s";

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        View destView = ((ViewRegistry) view.getTag(R.integer.registry)).get(target);
        if (Assertions.assertNonNull(destView) || Assertions.assertInstanceOf(destView, TextView.class)) {
            return;
        }

        TextView debugView = (TextView) destView;
        // A view without an id tag shows as null in the output line.
        String output = String.format(format, eventType,
                view.getTag(R.integer.view_id), StorageUtils.toJsonGeneric(params));

        // Each new line is put before the old text, so the newest event shows at the top and the
        // text grows with every event.
        String currentText = debugView.getText().toString();
        debugView.setText(output + "\n" + currentText);
    }
}
