package com.telvolor.android.livesdk;

import java.util.Date;

/**
 * A SessionRequest as read from the server, with the server's clock at answer time, so times
 * can be moved onto this device's clock.
 */
class RawSessionRequest extends SessionRequest {
    /** The server's time of the answer, epoch ms. */
    long currentTime;
    /** This device's clock minus the server's, ms; set when the answer is read. */
    long timeDifference;

    /**
     * The scheduled end on this device's clock.
     */
    @Override
    public Date getSessionEndAt() {
        Date endAtOnServer = super.getSessionEndAt();
        if (endAtOnServer == null) {
            return null;
        }
        return new Date(endAtOnServer.getTime() + timeDifference);
    }
}
