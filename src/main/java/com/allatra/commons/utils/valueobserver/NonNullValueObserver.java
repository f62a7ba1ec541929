package com.allatra.commons.utils.valueobserver;

import rx.functions.Action1;

public class NonNullValueObserver<T> extends ValueObserver<T> {

    @Override
    public void notifyListener(Action1<T> listener) {
        if (value != null) {
            super.notifyListener(listener);
        }
    }

    @Override
    protected void notifyListeners() {
        if (value != null) {
            super.notifyListeners();
        }
    }
}
