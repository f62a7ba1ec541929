package com.telvolor.android.livesdk;

/**
 * Body of POST v1/auth/partnerUser.
 */
class LiveAPIAuthPartnerRequestBody {
    final String clientId;
    final String learnerId;
    final String hmac;

    LiveAPIAuthPartnerRequestBody(String clientId, String learnerId, String hmac) {
        this.clientId = clientId;
        this.learnerId = learnerId;
        this.hmac = hmac;
    }
}
