/*
 * Stand-in for the video-meeting SDK's breakout-room helper (com.belrozo.videobox.confapp.bo),
 * which can't be had. The stand-in's meetings have no breakout rooms.
 */
package com.belrozo.videobox.confapp.bo;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.ZoomSDK;

public class BOUtil {

    /**
     * Ends the breakout room the learner is in.
     *
     * @return false, as there is never a breakout room to end.
     */
    public static boolean endBO(int reason) {
        return false;
    }

    /** Leaves the breakout room, and so the meeting, which is the only room there is. */
    public static void leaveBO() {
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService != null) {
            meetingService.leaveCurrentMeeting(false);
        }
    }
}
