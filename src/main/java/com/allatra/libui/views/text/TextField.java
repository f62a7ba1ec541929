/*
 * Wraps a PercentEditText inside a bordered TextInputLayout and adds an optional action icon at
 * the right edge. Most text calls are delegated to the inner edit text, while hint and error text
 * go through merged TextResources that compile into TextInputLayout's setHint and setError. Some
 * private TextInputLayout fields are set or read by name through DataUtils. The action icon starts
 * as a plain CheckBoxImpl placeholder and is inflated into the input frame the first time it is
 * used.
 */
package com.allatra.libui.views.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.allatra.libui.R;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.utils.DataUtils;
import com.allatra.libui.utils.UIUtils;
import com.allatra.libui.views.checkbox.CheckBox;
import com.allatra.libui.views.checkbox.CheckBoxImpl;
import com.allatra.libui.views.view.DimensionUnit;

import java.util.List;

public class TextField extends BorderedTextInputLayout implements IEditText {

    /**
     * Fraction of the field's height given to the edit zone and to the square action icon; for
     * example, 100px gives 60px.
     */
    private static final float EDIT_ZONE_H = 0.6f;

    private PercentEditText editText;

    /**
     * Each new resource is merged into these, so values from earlier calls are kept.
     */
    private TextResource hintResource = new TextResource();
    private TextResource errorResource = new TextResource();

    /**
     * Stays 0 until setMaxRowsAndCols sets a limit.
     */
    private int maxCounterLength;

    /**
     * While this is still a CheckBoxImpl, no icon has been inflated; the instanceof checks rely on
     * that.
     */
    private CheckBox actionCheckBox = new CheckBoxImpl();

    /**
     * The edit text's original background, captured once in init so that setUnderline can restore
     * it.
     */
    private Drawable underline;

    public TextField(Context context) {
        super(context);
        init();
    }

    public TextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        editText.getLayoutParams().height = (int) (getHeight() * EDIT_ZONE_H);
        // Once a real icon exists, it is sized as a square and the right padding reserves its
        // width so text does not run under it.
        if (!(actionCheckBox instanceof CheckBoxImpl)) {
            actionCheckBox.getLayoutParams().width = (int) (getHeight() * EDIT_ZONE_H);
            actionCheckBox.getLayoutParams().height = (int) (getHeight() * EDIT_ZONE_H);
            editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), actionCheckBox.getLayoutParams().width, editText.getPaddingBottom());
        }
        // Posted so the layout request runs after the current size-change pass has finished.
        new Handler().post(() -> editText.requestLayout());
    }

    @Override
    public PercentEditText getPercentEditText() {
        return editText;
    }

    @Override
    public void setHintResource(TextResource resource) {
        hintResource.merge(resource);
        hintResource.compile(this, this::setHint);
    }

    @Override
    public void setHintTextColor(int color) {
        // Writes TextInputLayout's private field by name, so this depends on that field existing
        // in the Material library.
        DataUtils.setPrivateFieldQuietly(TextInputLayout.class, this, "defaultHintTextColor", ColorStateList.valueOf(color));
        editText.setHintTextColor(color);
    }

    public void setHintActivatedColor(int color) {
        DataUtils.setPrivateFieldQuietly(TextInputLayout.class, this, "focusedTextColor", ColorStateList.valueOf(color));
    }

    @Override
    public void setMaxRowsAndCols(Integer maxRows, Integer maxCols) {
        editText.setMaxRowsAndCols(maxRows, maxCols);
        // When both values are null, the edit text still receives them but the counter limit is
        // left unchanged.
        if (maxRows == null && maxCols == null) return;
        // The limit is the product of the given bounds: 3 rows by 20 columns gives 60.
        maxCounterLength = 1;
        if (maxCols != null) maxCounterLength *= maxCols;
        if (maxRows != null) maxCounterLength *= maxRows;
        setCounterMaxLength(maxCounterLength);
    }

    @Override
    public void setInputTypeStr(String type) {
        editText.setInputTypeStr(type);
    }

    @Override
    public void setTransformationMethod(TransformationMethod transformationMethod) {
        editText.setTransformationMethod(transformationMethod);
    }

    @Override
    public void setSelection(int length) {
        editText.setSelection(length);
    }

    @Override
    public int getSelectionEnd() {
        return editText.getSelectionEnd();
    }

    @Override
    public void setText(CharSequence text) {
        editText.setText(text);
    }

    @Override
    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    @Override
    public int getCurrentTextColor() {
        return editText.getCurrentTextColor();
    }

    @Override
    public void setTextSize(DimensionUnit textSize) {
        editText.setTextSize(textSize);
    }

    @Override
    public void setShrinkMode(String shrinkMode) {
        editText.setShrinkMode(shrinkMode);
    }

    @Override
    public void setSingleLine(boolean isSingleLine) {
        editText.setSingleLine(isSingleLine);
    }

    @Override
    public void setTextGravity(int gravity) {
        editText.setTextGravity(gravity);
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
    public void setCounterEnabled(boolean enabled) {
        super.setCounterEnabled(enabled);
        // Re-applies the stored limit whenever the counter is turned on.
        if (enabled) setCounterMaxLength(maxCounterLength);
    }

    public void setError(TextResource errorTextResource) {
        errorResource.merge(errorTextResource);
        // The compiled text goes to TextInputLayout's setError(CharSequence), not to this
        // overload.
        errorResource.compile(this, this::setError);
    }

    @Override
    public void linkify() {
    }

    @Override
    public void notifyLinkClicked(String params) {
    }

    public void setActionSize(float s) {
        // Does nothing when the action icon has no image view.
        if (getActionCheckBox().getResourceImageView() == null) return;
        getActionCheckBox().getResourceImageView().setInParentScaleFactor(s);
    }

    public void setActionIcons(List<ImageResource> iconRes) {
        // A single icon is duplicated so both states show it; this adds to the caller's list, so
        // an unmodifiable list would throw UnsupportedOperationException.
        if (iconRes.size() == 1) iconRes.add(iconRes.get(0));
        getActionCheckBox().setStates(iconRes);
    }

    public void setActionReaction(Reaction reaction) {
        getActionCheckBox().setCheckWillChangeListener((checkBox, isChecked) -> {
            // Each change is forwarded as an "onCheckChanged" event with no extra data.
            reaction.onViewEvent((View) checkBox, "onCheckChanged", null);
            return true;
        });
    }

    private CheckBox getActionCheckBox() {
        if (actionCheckBox instanceof CheckBoxImpl) {
            // If TextInputLayout's input frame cannot be read, the placeholder is returned and no
            // icon appears.
            ViewGroup parentView = DataUtils.getPrivateFieldQuietly(TextInputLayout.class, this, "inputFrame", ViewGroup.class);
            if (parentView == null) return actionCheckBox;
            actionCheckBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.text_field_action_icon, parentView, false);
            // Copies this field's registry tag to the icon.
            actionCheckBox.setTag(R.integer.registry, getTag(R.integer.registry));
            parentView.addView((View) actionCheckBox);
        }
        return actionCheckBox;
    }

    public void setUnderline(boolean isEnable) {
        // Restores the background captured in init, so underline can be turned back on after being
        // removed.
        if (isEnable) UIUtils.setBackgroundDrawable(editText, underline);
        else UIUtils.removeBackground(editText);
    }

    private void setupUnderline() {
        if (underline == null) {
            underline = editText.getBackground();
        }
    }

    private void init() {
        // The inflated layout must contain a view with id edit_text, because the next line looks
        // it up.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_text, this, true);
        editText = findViewById(R.id.edit_text);
        // Must run before anything can remove the background, so that the original underline is
        // captured.
        setupUnderline();
        setGravity(Gravity.CENTER);
    }
}
