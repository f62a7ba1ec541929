package com.allatra.commons.utils.valueobserver;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class ValueObserver<T> {

    protected T value;
    protected List<Action1<T>> listeners = new ArrayList<>();

    public void setValue(T newValue) {
        if (value != null && newValue != null && value.equals(newValue)) {
            return;
        }

        value = newValue;
        notifyListeners();
    }

    public T getValue() {
        return value;
    }

    public void addListener(Action1<T> listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeListener(Action1<T> listener) {
        listeners.remove(listener);
    }

    public void notifyListener(Action1<T> listener) {
        listener.call(value);
    }

    protected void notifyListeners() {
        for (Action1<T> listener : new ArrayList<>(listeners)) {
            listener.call(value);
        }
    }
}
