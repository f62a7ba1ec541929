package com.telvolor.android.livesdk;

/**
 * Answer of POST v1/auth/partnerUser: the bearer token for later requests.
 */
class LiveAPIAuthResponseBody {
    String token;
}
