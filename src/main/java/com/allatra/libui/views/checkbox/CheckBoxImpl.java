package com.allatra.libui.views.checkbox;

import android.view.ViewGroup;

import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.image.ResourceImageView;

import java.util.List;

import rx.functions.Action2;
import rx.functions.Func2;

/**
 * A check box with no view, standing in until a real one exists: it keeps its state and
 * reports nothing.
 */
public class CheckBoxImpl implements CheckBox {
    private boolean checked;
    private boolean enabled = true;

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void performChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void setStates(List<ImageResource> states) {
    }

    @Override
    public void addCheckDidChangeListener(Action2<CheckBox, Boolean> listener) {
    }

    @Override
    public void clearDidChangeListeners() {
    }

    @Override
    public void setCheckWillChangeListener(Func2<CheckBox, Boolean, Boolean> listener) {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public ResourceImageView getResourceImageView() {
        return null;
    }

    @Override
    public void setTag(int key, Object tag) {
    }

    @Override
    public void disableReporting() {
    }

    @Override
    public void enableReporting() {
    }
}
