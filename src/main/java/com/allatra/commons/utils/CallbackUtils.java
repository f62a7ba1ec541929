/*
 * Shared do-nothing RxJava actions for callers that must pass some callback.
 */
package com.allatra.commons.utils;

import rx.functions.Action0;
import rx.functions.Action1;

public class CallbackUtils {
    public static final Action0 EMPTY_CALLBACK = () -> {
    };

    public static final Action1<Float> EMPTY_ACTION1_FLOAT = (f) -> {
    };
}
