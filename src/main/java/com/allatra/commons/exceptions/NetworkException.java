/*
 * Defines an unchecked exception that carries an int errorCode, with or without a cause. RxJava's
 * Exceptions.propagate throws a RuntimeException at once, so both helpers throw the new exception
 * and never return normally. Their return type lets callers write throw before the call. The
 * one-argument helper uses NETWORK_ERROR_UNKNOWN.
 */
package com.allatra.commons.exceptions;

import com.allatra.commons.utils.NetworkUtils;

import rx.exceptions.Exceptions;

public class NetworkException extends RuntimeException {
    public final int errorCode;

    public static RuntimeException propagate(Throwable throwable, int errorCode) {
        return Exceptions.propagate(new NetworkException(throwable, errorCode));
    }

    public static RuntimeException propagate(Throwable throwable) {
        return Exceptions.propagate(new NetworkException(throwable, NetworkUtils.NETWORK_ERROR_UNKNOWN));
    }

    public NetworkException(int errorCode) {
        this.errorCode = errorCode;
    }

    public NetworkException(Throwable throwable, int errorCode) {
        super(throwable);
        this.errorCode = errorCode;
    }
}
