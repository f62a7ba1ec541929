package com.allatra.libui.views.checkbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.utils.ResourceUtils;
import com.allatra.libui.views.image.ResourceImageView;
import com.allatra.libui.views.text.PercentTextView;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action2;
import rx.functions.Func2;

/**
 * A text with a check box: a tap toggles it, and the image of its state shows before the text.
 */
public class TextCheckBox extends PercentTextView implements CheckBox {
    private static final int[] CHECKED = {android.R.attr.state_checked};

    private boolean checked;
    private boolean isReporting = true;
    private final List<Action2<CheckBox, Boolean>> didChangeListeners = new ArrayList<>();
    private Func2<CheckBox, Boolean, Boolean> willChangeListener;

    public TextCheckBox(Context context) {
        super(context);
    }

    public TextCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        performChecked(!checked);
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked) return;
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void performChecked(boolean checked) {
        if (checked == this.checked) return;
        if (willChangeListener != null && !willChangeListener.call(this, checked)) return;
        setChecked(checked);
        if (!isReporting) return;
        for (Action2<CheckBox, Boolean> listener : new ArrayList<>(didChangeListeners)) {
            listener.call(this, checked);
        }
    }

    /**
     * The images load one by one; each takes its place in the state list as it arrives.
     */
    @Override
    public void setStates(List<ImageResource> states) {
        if (states == null || states.isEmpty()) return;
        Drawable[] loaded = new Drawable[states.size()];
        for (int i = 0; i < states.size(); i++) {
            int index = i;
            ResourceUtils.load(this, states.get(i), drawable -> {
                loaded[index] = drawable;
                StateListDrawable list = new StateListDrawable();
                for (int j = 0; j < loaded.length; j++) {
                    if (loaded[j] != null) list.addState(CheckBox.stateByIndex(j), loaded[j]);
                }
                setCompoundDrawablesWithIntrinsicBounds(list, null, null, null);
            });
        }
    }

    @Override
    public void addCheckDidChangeListener(Action2<CheckBox, Boolean> listener) {
        didChangeListeners.add(listener);
    }

    @Override
    public void clearDidChangeListeners() {
        didChangeListeners.clear();
    }

    @Override
    public void setCheckWillChangeListener(Func2<CheckBox, Boolean, Boolean> listener) {
        willChangeListener = listener;
    }

    @Override
    public ResourceImageView getResourceImageView() {
        return null;
    }

    @Override
    public void disableReporting() {
        isReporting = false;
    }

    @Override
    public void enableReporting() {
        isReporting = true;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) mergeDrawableStates(state, CHECKED);
        return state;
    }
}
