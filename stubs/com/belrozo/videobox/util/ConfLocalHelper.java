/*
 * Stand-in for the video-meeting SDK's call helper (com.belrozo.videobox.util), which can't be
 * had.
 */
package com.belrozo.videobox.util;

import android.app.Activity;

import us.zoom.sdk.MeetingActivity;

public class ConfLocalHelper {

    /** Leaves the call shown by the given meeting screen. */
    public static void leaveCall(Activity activity) {
        if (activity instanceof MeetingActivity) {
            ((MeetingActivity) activity).onClickLeave();
        }
    }
}
