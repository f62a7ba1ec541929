package com.allatra.commons.utils.valueobserver;

import rx.functions.Action1;

public class OneTimeListener<T> implements Action1<T> {

    private final ValueObserver<T> observer;

    public OneTimeListener(ValueObserver<T> observer) {
        this.observer = observer;
    }

    @Override
    public void call(T t) {
        this.observer.removeListener(this);
    }
}
