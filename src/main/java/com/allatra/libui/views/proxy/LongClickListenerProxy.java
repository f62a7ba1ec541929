package com.allatra.libui.views.proxy;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

/**
 * The one long click listener of a view, passing each long click on to any number of listeners;
 * it is consumed if any listener consumes it.
 */
public class LongClickListenerProxy implements View.OnLongClickListener {
    private final List<Func1<View, Boolean>> listeners = new ArrayList<>();

    public void addListener(Func1<View, Boolean> listener) {
        listeners.add(listener);
    }

    public void clear() {
        listeners.clear();
    }

    @Override
    public boolean onLongClick(View view) {
        boolean consumed = false;
        for (Func1<View, Boolean> listener : new ArrayList<>(listeners)) {
            consumed |= listener.call(view);
        }
        return consumed;
    }
}
