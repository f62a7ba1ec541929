/*
 * Copies deserialized check-box settings onto a TextCheckBox after the TextData base has applied
 * its text settings. injectData first checks the view's type, then applies the checked flag, the
 * per-state images and the per-state text colours, in that order.
 */
package com.allatra.libui.views.checkbox;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.text.TextData;
import com.allatra.libui.views.view.Shade;

import java.util.ArrayList;
import java.util.List;

public class TextCheckBoxData extends TextData {

    /**
     * Boxed so that a value absent from the JSON stays null, which leaves the view's current
     * checked state untouched.
     */
    @SerializedName("isChecked")
    public Boolean isChecked;
    @SerializedName("imageSources")
    public List<ImageResource> stateResources = new ArrayList<>();
    @SerializedName("textColors")
    public List<Shade> textColors = new ArrayList<>();

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);
        // The cast below runs only when Assertions.assertInstanceOf returns false; when it returns
        // true, no check-box settings are applied.
        if (Assertions.assertInstanceOf(view, TextCheckBox.class)) {
            return;
        }
        TextCheckBox textCheckBox = (TextCheckBox) view;
        injectChecked(textCheckBox);
        injectCheckBoxStates(textCheckBox);
        injectColorStates(textCheckBox);
    }

    /**
     * Colour i is paired with the state set CheckBox.stateByIndex(i), so list order decides which
     * state each colour belongs to. For example, two shades give a two-entry ColorStateList. A
     * null or empty list leaves the text colour unchanged.
     */
    private void injectColorStates(TextCheckBox textCheckBox) {
        if (textColors != null && !textColors.isEmpty()) {
            int[][] states = new int[textColors.size()][];
            int[] integers = new int[textColors.size()];

            for (int i = 0; i < textColors.size(); i++) {
                states[i] = CheckBox.stateByIndex(i);
                integers[i] = textColors.get(i).getDec();
            }
            textCheckBox.setTextColor(new ColorStateList(states, integers));
        }
    }

    private void injectChecked(CheckBox textCheckBox) {
        if (isChecked == null) {
            return;
        }
        textCheckBox.setChecked(isChecked);
    }

    /**
     * Unlike the other two steps, this has no null or empty check, so the list is always passed to
     * setStates.
     */
    private void injectCheckBoxStates(CheckBox textCheckBox) {
        textCheckBox.setStates(stateResources);
    }
}
