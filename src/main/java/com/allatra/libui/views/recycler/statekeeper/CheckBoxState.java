/*
 * Remembers one recycler slot's CheckBox checked flag and reapplies it when that slot is bound to
 * a view again.
 */
package com.allatra.libui.views.recycler.statekeeper;

import com.allatra.libui.views.checkbox.CheckBox;

public class CheckBoxState extends ViewState<CheckBox> {

    boolean isChecked;

    @Override
    void onStateChanged(CheckBox view) {
        if (isPaused) {
            return;
        }
        // Stores the opposite of the view's current flag; StateKeeper calls this from the
        // check-will-change listener.
        isChecked = !view.isChecked();
    }

    @Override
    void restoreState(CheckBox view) {
        boolean isEnabled = view.isEnabled();
        view.setEnabled(true);
        view.disableReporting();
        view.performChecked(isChecked);
        view.enableReporting();
        // The view ends with the enabled flag it had before the restore.
        view.setEnabled(isEnabled);
    }
}
