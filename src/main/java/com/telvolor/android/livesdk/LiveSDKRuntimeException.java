package com.telvolor.android.livesdk;

/**
 * Unchecked errors of the SDK: misuse that a caller can avoid, such as calling it before
 * LiveSDK.initialize.
 */
public class LiveSDKRuntimeException extends RuntimeException {

    LiveSDKRuntimeException(String message) {
        super(message);
    }

    public static class NotInitializedException extends LiveSDKRuntimeException {
        public NotInitializedException(String message) {
            super(message);
        }
    }
}
