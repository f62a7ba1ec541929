/*
 * Holds the deserialized description of a text view. After ViewData's common injection, it merges
 * source into the view's TextResource, compiles that resource so the result reaches setText, and
 * then applies the optional params.
 */
package com.allatra.libui.views.text;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.view.ViewData;

public class TextData extends ViewData {
    @SerializedName("source")
    public TextResource source;

    @SerializedName("params")
    public TextParams params;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);
        // Stops when assertInstanceOf returns true; the cast below relies on the view implementing
        // IText.
        if (Assertions.assertInstanceOf(view, IText.class)) return;
        IText textView = (IText) view;
        injectSource(textView);
        // Compiling the merged resource delivers the resulting text to the view's setText.
        textView.getTextResource().compile(view, textView::setText);
        if (params == null) return;
        params.injectTextParams(textView);
    }

    private void injectSource(IText textView) {
        textView.getTextResource().merge(source);
    }
}
