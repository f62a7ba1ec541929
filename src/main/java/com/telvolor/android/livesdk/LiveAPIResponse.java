package com.telvolor.android.livesdk;

/**
 * The envelope of every server answer: {"data": ...}.
 */
class LiveAPIResponse<T> {
    T data;
}
