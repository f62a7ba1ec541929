package com.allatra.libui.views.proxy;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The one focus listener of a view, passing each change on to any number of listeners.
 */
public class FocusListenerProxy implements View.OnFocusChangeListener {
    private final List<View.OnFocusChangeListener> listeners = new ArrayList<>();

    public void addListener(View.OnFocusChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(View.OnFocusChangeListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        for (View.OnFocusChangeListener listener : new ArrayList<>(listeners)) {
            listener.onFocusChange(view, hasFocus);
        }
    }
}
