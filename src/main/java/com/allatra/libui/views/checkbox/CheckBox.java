package com.allatra.libui.views.checkbox;

import android.view.ViewGroup;

import com.allatra.libui.events.EventTumbler;
import com.allatra.libui.resproviders.ImageResource;
import com.allatra.libui.views.image.ResourceImageView;

import java.util.List;

import rx.functions.Action2;
import rx.functions.Func2;

/**
 * A view with a checked state. setChecked changes the state quietly; performChecked changes it as a
 * tap does: the will-change listener may refuse, and the did-change listeners hear of it unless
 * reporting is off.
 */
public interface CheckBox extends EventTumbler {

    /**
     * The state set of the image or colour at index i of a list: 0 unchecked, 1 checked, then the
     * default.
     */
    static int[] stateByIndex(int index) {
        switch (index) {
            case 0:
                return new int[]{-android.R.attr.state_checked};
            case 1:
                return new int[]{android.R.attr.state_checked};
            default:
                return new int[]{};
        }
    }

    void setChecked(boolean checked);

    boolean isChecked();

    void performChecked(boolean checked);

    /**
     * One image per state, in the order of stateByIndex.
     */
    void setStates(List<ImageResource> states);

    void addCheckDidChangeListener(Action2<CheckBox, Boolean> listener);

    void clearDidChangeListeners();

    /**
     * Asked before each change with the new value; false keeps the old one.
     */
    void setCheckWillChangeListener(Func2<CheckBox, Boolean, Boolean> listener);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    ViewGroup.LayoutParams getLayoutParams();

    /**
     * The view showing the state image, or null.
     */
    ResourceImageView getResourceImageView();

    void setTag(int key, Object tag);
}
