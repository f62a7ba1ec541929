/*
 * Reads the current text of an IEditText view and sends it as JSON to the resultCallback JS
 * function. When the field is empty, it sends the hint instead. If the view is missing or of the
 * wrong type, only onSuccess runs. On the normal path the JS function is called directly with the
 * JSON, and onSuccess then completes the command without calling it a second time.
 */
package com.allatra.libui.commands;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.pojo.TextCallbackPojo;
import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.text.IEditText;
import com.allatra.libui.views.text.PercentEditText;

import java.util.Map;

import rx.functions.Action0;

public class GetTextCommand extends AbsCallbackCommand implements DirectCommand, Reaction {
    @SerializedName("editTextId")
    public String editTextId;

    @Override
    public void perform(Screen screen, Action0 onSuccess) {
        View view = screen.getRegistry().get(editTextId);
        // Each guard ends the command but still runs onSuccess. As a reaction, that calls the JS
        // function with no arguments instead of with a JSON result.
        if (Assertions.assertNonNull(view,
                "Trying to get text from non-existing TextView with id %s!", editTextId)) {
            onSuccess.call();
            return;
        }

        if (Assertions.assertInstanceOf(view, IEditText.class,
                "Wrong view type %s!", view.getClass().getSimpleName())) {
            onSuccess.call();
            return;
        }

        TextCallbackPojo response = new TextCallbackPojo();
        PercentEditText textView = ((IEditText) view).getPercentEditText();
        Editable editable = textView.getText();
        // A null or empty Editable falls back to the hint, so an empty field whose hint is "Name"
        // reports "Name".
        if (editable != null && !TextUtils.isEmpty(editable.toString())) {
            response.text = editable.toString();
        } else {
            response.text = (String) textView.getHint();
        }

        LibCommonsCore.getJSEngineCore().callJSFunc(function, StorageUtils.toJson(response));
        // The callback has had the result, so completion must not call it again without one.
        String callback = function;
        function = null;
        onSuccess.call();
        function = callback;
    }

    @Override
    public void onViewEvent(View view, String eventType, Map<String, Object> params) {
        // Event type and params are ignored; the screen is found by walking up from the event
        // view.
        perform(UIUtils.getScreenRecursively(view), () -> {
            LibCommonsCore.getJSEngineCore().callJSFunc(function);
        });
    }
}
