/*
 * Adds edit-specific settings from JSON to TextData. injectData applies the base text settings
 * first and checks that the view is an IEditText. It then applies placeholder, placeholder colour,
 * input filters and input type, then copy/paste menus, then previous and next field ids. A null
 * field leaves its setting on the view unchanged.
 */
package com.allatra.libui.views.text;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.annotations.SerializedName;
import com.allatra.commons.utils.assertions.Assertions;
import com.allatra.libui.views.text.mask.MaskPojo;
import com.allatra.libui.views.view.Shade;

public class EditTextData extends TextData {

    @SerializedName("placeholder")
    public TextResource placeholder;

    @SerializedName("placeholderColor")
    public Shade placeholderColor;

    @SerializedName("mask")
    public MaskPojo mask;

    @SerializedName("prevID")
    public String prevID;

    @SerializedName("nextID")
    public String nextID;

    @SerializedName("disablePaste")
    public Boolean disablePaste;

    @Override
    public void injectData(ViewGroup parent, View view) {
        super.injectData(parent, view);

        // Returns early when assertInstanceOf reports true; the cast below relies on this check.
        if (Assertions.assertInstanceOf(view, IEditText.class)) return;
        final IEditText text = (IEditText) view;

        injectPlaceholder(text);
        injectPlaceholderColor(text);
        injectInputFilters(text);
        // Runs after the filters: setMask and setMaxRowsAndCols reapply PercentEditText's
        // stored type string, which is the type set last.
        injectInputType(text);

        injectActionMode(text);

        injectPrev(text);
        injectNext(text);
    }

    private void injectNext(IEditText text) {
        if (nextID == null) return;
        text.getPercentEditText().setNextID(nextID);
    }

    private void injectPrev(IEditText text) {
        if (prevID == null) return;
        text.getPercentEditText().setPrevID(prevID);
    }

    private void injectActionMode(IEditText text) {
        if (disablePaste == null) return;

        // When true, ActionCallbackPlug is installed for the selection menu. When false, any
        // custom callback is removed, which restores the default menu.
        if (disablePaste) {
            text.getPercentEditText().setCustomSelectionActionModeCallback(new ActionCallbackPlug());
        } else {
            text.getPercentEditText().setCustomSelectionActionModeCallback(null);
        }

        // The insertion action-mode callback exists only from API 23, so older devices get only
        // the selection callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (disablePaste) {
                text.getPercentEditText().setCustomInsertionActionModeCallback(new ActionCallbackPlug());
            } else {
                text.getPercentEditText().setCustomInsertionActionModeCallback(null);
            }
        }
    }

    private void injectPlaceholderColor(IEditText text) {
        if (placeholderColor == null) return;
        text.setHintTextColor(placeholderColor.getDec());
    }

    private void injectPlaceholder(IEditText text) {
        if (placeholder == null) return;
        text.setHintResource(placeholder);
    }

    private void injectInputFilters(IEditText text) {
        // A mask takes precedence: rows and columns limits are applied only when there is no mask
        // and at least one limit is present.
        if (mask != null) {
            text.getPercentEditText().setMask(mask);
        } else if (params != null && (params.rows != null || params.cols != null)) {
            text.setMaxRowsAndCols(params.rows, params.cols);
        }
    }

    private void injectInputType(IEditText editText) {
        // params comes from the superclass; a missing params or inputType keeps the current type.
        if (params == null || params.inputType == null) return;
        editText.setInputTypeStr(params.inputType);
    }
}
