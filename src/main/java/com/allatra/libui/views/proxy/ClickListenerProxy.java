package com.allatra.libui.views.proxy;

import android.view.View;

import com.allatra.commons.utils.bounce.Bounce;
import com.allatra.libui.R;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * The one click listener of a view, passing each click on to any number of listeners through a
 * bounce that drops clicks coming too fast: the view's own (its click threshold) or else the given
 * one.
 */
public class ClickListenerProxy implements View.OnClickListener {
    private final List<Action1<View>> listeners = new ArrayList<>();
    private final Bounce bounce;

    public ClickListenerProxy(Bounce bounce) {
        this.bounce = bounce;
    }

    public void addListener(Action1<View> listener) {
        listeners.add(listener);
    }

    public void clear() {
        listeners.clear();
    }

    @Override
    public void onClick(View view) {
        Object own = view.getTag(R.integer.click_bounce);
        Bounce clickBounce = own instanceof Bounce ? (Bounce) own : bounce;
        clickBounce.call(() -> {
            for (Action1<View> listener : new ArrayList<>(listeners)) {
                listener.call(view);
            }
        });
    }
}
