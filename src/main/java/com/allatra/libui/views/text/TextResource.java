package com.allatra.libui.views.text;

import android.view.View;

import com.allatra.libui.screen.Screen;
import com.allatra.libui.utils.UIUtils;
import com.google.gson.annotations.SerializedName;

import rx.functions.Action1;

/**
 * A text given by key, looked up in the texts of the view's screen, or given as it is. The JSON
 * keys are not in the sources; they are the field names. A key the screen has no text for shows
 * as the key itself.
 */
public class TextResource {
    @SerializedName("key")
    public String key;
    @SerializedName("text")
    public String text;

    /**
     * Starts as an empty text.
     */
    public void init() {
        key = null;
        text = "";
    }

    /**
     * A source that names a key or a text replaces this one's; null changes nothing.
     */
    public void merge(TextResource source) {
        if (source == null || (source.key == null && source.text == null)) return;
        key = source.key;
        text = source.text;
    }

    /**
     * Resolves the text for the screen the view is in and hands it to target.
     */
    public void compile(View view, Action1<String> target) {
        target.call(resolve(view));
    }

    private String resolve(View view) {
        if (key == null) return text;
        Screen screen = UIUtils.getScreenRecursively(view);
        String value = screen == null ? null : screen.getResourceNode().textProvider.getResources().get(key);
        return value != null ? value : key;
    }
}
