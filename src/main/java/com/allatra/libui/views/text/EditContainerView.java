/*
 * A bordered frame that inflates an edit-text layout and forwards every IEditText call to the
 * PercentEditText inside it. Data classes can therefore configure the container and a bare
 * PercentEditText the same way. The inner field gets zero padding and a transparent background, so
 * spacing and border come from the frame alone.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.allatra.libui.R;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.framelayout.BorderedFrameLayout;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;

public class EditContainerView extends BorderedFrameLayout implements IEditText {

    /**
     * Assigned in init, which every constructor calls; all forwarding methods depend on it being
     * set.
     */
    private PercentEditText editText;

    public EditContainerView(Context context) {
        super(context);
        init();
    }

    public EditContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public PercentEditText getPercentEditText() {
        return editText;
    }

    @Override
    public void setHintResource(TextResource resource) {
        editText.setHintResource(resource);
    }

    @Override
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    @Override
    public void setTextColor(int value) {
        editText.setTextColor(value);
    }

    @Override
    public int getCurrentTextColor() {
        return editText.getCurrentTextColor();
    }

    @Override
    public void setTextSize(DimensionUnit size) {
        editText.setTextSize(size);
    }

    @Override
    public void setShrinkMode(String value) {
        editText.setShrinkMode(value);
    }

    @Override
    public void setSingleLine(boolean value) {
        editText.setSingleLine(value);
    }

    /**
     * Applies gravity to the inner field's text, not to the frame's own layout gravity.
     */
    @Override
    public void setTextGravity(int gravity) {
        editText.setGravity(gravity);
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        editText.setTypeface(typeface, style);
    }

    @Override
    public TextResource getTextResource() {
        return editText.getTextResource();
    }

    @Override
    public void linkify() {

    }

    @Override
    public void notifyLinkClicked(String value) {

    }

    @Override
    public void setHintTextColor(int value) {
        editText.setHintTextColor(value);
    }

    @Override
    public void setMaxRowsAndCols(Integer rows, Integer cols) {
        editText.setMaxRowsAndCols(rows, cols);
    }

    @Override
    public void setInputTypeStr(String typeStr) {
        editText.setInputTypeStr(typeStr);
    }

    @Override
    public void setTransformationMethod(TransformationMethod method) {
        editText.setTransformationMethod(method);
    }

    @Override
    public void setSelection(int start) {
        editText.setSelection(start);
    }

    @Override
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    private void init() {
        // The layout is inflated with this view as root and attached, so the inner field becomes a
        // child and can be found by id on the next line.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_text, this, true);
        editText = findViewById(R.id.edit_text);
        // Padding is cleared so the text sits directly inside the frame's padding and border.
        editText.setPadding(0, 0, 0, 0);
        UIUtils.setBackgroundColor(editText, new Shade(Color.TRANSPARENT));
    }
}
