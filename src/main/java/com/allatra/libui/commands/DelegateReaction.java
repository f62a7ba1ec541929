/*
 * Forwards a click or long click from the event view to another view, which it finds by target in
 * the registry tagged on the event view.
 */
package com.allatra.libui.commands;

import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.R;
import com.allatra.libui.screen.ViewRegistry;

import java.util.Map;

public class DelegateReaction extends AbsCallbackCommand implements Reaction {
    @SerializedName("target")
    public String target;

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        View destView = ((ViewRegistry) view.getTag(R.integer.registry)).get(target);
        if (Assertions.assertNonNull(destView)) {
            return;
        }

        switch (eventType) {
            case "onClick":
                destView.performClick();
                break;
            case "onLongClick":
                destView.performLongClick();
                break;
            // Only onClick and onLongClick are forwarded. Any other event type goes to
            // Assertions.fail and nothing is performed on the target.
            default:
                Assertions.fail("Unknown event type %s!", eventType);
        }
    }
}
