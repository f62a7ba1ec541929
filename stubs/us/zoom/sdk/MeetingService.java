/*
 * Stand-in for the video-meeting SDK's meeting service (us.zoom.sdk), which can't be had.
 * Joining opens the app's meeting screen: the activity declared in the manifest that extends
 * MeetingActivity. Leaving closes it through MeetingActivity.finish(boolean).
 */
package us.zoom.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Modifier;

public class MeetingService {

    static final int MEETING_ERROR_SUCCESS = 0;
    static final int MEETING_ERROR_INVALID_ARGUMENTS = 1;
    /** The app declares no meeting screen. */
    static final int MEETING_ERROR_NO_MEETING_SCREEN = 8;

    static final String EXTRA_MEETING_NO = "meetingNo";
    static final String EXTRA_DISPLAY_NAME = "displayName";

    private MeetingActivity meetingScreen;

    MeetingService() {
    }

    /**
     * @return 0 once the meeting screen is started, else an error code.
     */
    public int joinMeeting(Context context, String meetingNo, String displayName,
                           JoinMeetingOptions options) {
        if (meetingNo == null || meetingNo.isEmpty() || displayName == null || displayName.isEmpty()) {
            return MEETING_ERROR_INVALID_ARGUMENTS;
        }
        Class<?> screen = findMeetingScreen(context);
        if (screen == null) {
            return MEETING_ERROR_NO_MEETING_SCREEN;
        }
        Intent intent = new Intent(context, screen)
                .putExtra(EXTRA_MEETING_NO, meetingNo)
                .putExtra(EXTRA_DISPLAY_NAME, displayName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return MEETING_ERROR_SUCCESS;
    }

    /** Closes the meeting screen, if one is open. */
    public void leaveCurrentMeeting(boolean endMeeting) {
        MeetingActivity screen = meetingScreen;
        if (screen != null && !screen.isFinishing()) {
            screen.finish(false);
        }
    }

    void onMeetingScreenCreated(MeetingActivity screen) {
        meetingScreen = screen;
    }

    void onMeetingScreenDestroyed(MeetingActivity screen) {
        if (meetingScreen == screen) {
            meetingScreen = null;
        }
    }

    private static Class<?> findMeetingScreen(Context context) {
        try {
            ActivityInfo[] activities = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities == null) {
                return null;
            }
            for (ActivityInfo info : activities) {
                Class<?> cls = Class.forName(info.name, false, context.getClassLoader());
                if (MeetingActivity.class.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
                    return cls;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
        return null;
    }
}
