package com.telvolor.android.livesdk;

/**
 * Answer of GET v1/sessionRequests/testSessionConfig: a test meeting, the display name, and the
 * meeting SDK's key and secret, each encrypted (hex) under the key string clientId.
 */
class LiveAPITestSessionConfigResponseBody {
    String sessionStartId;
    String sessionStartCode;
    String meetingId;
    String name;
}
