package com.telvolor.android.livesdk;

/**
 * Answer of GET v1/sessionRequests/{id}/sessionConfig: the meeting SDK's key and secret,
 * each encrypted (hex) under the key string clientId + session request id.
 */
class LiveAPISessionConfigResponseBody {
    String sessionStartId;
    String sessionStartCode;
}
