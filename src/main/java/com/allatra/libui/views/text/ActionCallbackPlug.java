package com.allatra.libui.views.text;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * An action mode callback that never starts its mode, so no copy / paste menu shows.
 */
public class ActionCallbackPlug implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
