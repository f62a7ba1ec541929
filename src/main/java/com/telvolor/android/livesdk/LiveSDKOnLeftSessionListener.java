package com.telvolor.android.livesdk;

/**
 * Told when the learner has left the meeting screen of a session.
 */
public interface LiveSDKOnLeftSessionListener {
    /**
     * @param initialTime Milliseconds that were left in the session when its countdown started,
     *                    or 0 if it never started.
     * @param timeRemaining Milliseconds that were left when the learner left, or 0 if unknown.
     * @param sessionRequestId The session request the meeting belonged to.
     */
    void onLeftSession(long initialTime, long timeRemaining, String sessionRequestId);
}
