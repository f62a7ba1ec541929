package com.telvolor.android.livesdk;

/**
 * Receives the outcome of one LiveSDK call on the thread that initialized the SDK. Exactly one of
 * the two methods is called.
 */
public interface LiveSDKResultListener<T> {
    void onSuccess(T data);

    void onFailure(LiveSDKException exception);
}
