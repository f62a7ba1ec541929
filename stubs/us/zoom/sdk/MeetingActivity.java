/*
 * Stand-in for the video-meeting SDK's meeting screen (us.zoom.sdk.MeetingActivity), which can't
 * be had. A subclass gives the layout; this class shows it, connects at once (no video or audio
 * streams), and keeps the learner's own audio mute and video state.
 */
package us.zoom.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

public abstract class MeetingActivity extends FragmentActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Audio joins muted and video stopped, until the learner turns them on. */
    private boolean audioMuted = true;
    private boolean videoStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAlwaysFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(getLayout());
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService != null) {
            meetingService.onMeetingScreenCreated(this);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                onMeetingConnected();
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        if (meetingService != null) {
            meetingService.onMeetingScreenDestroyed(this);
        }
        super.onDestroy();
    }

    /** The screen's layout. */
    protected abstract int getLayout();

    protected boolean isAlwaysFullScreen() {
        return true;
    }

    /** Called once the meeting is joined. */
    protected void onMeetingConnected() {
    }

    protected void onAudioStatusChanged() {
    }

    protected void onMyVideoStatusChanged() {
    }

    public boolean isAudioMuted() {
        return audioMuted;
    }

    public void muteAudio(boolean mute) {
        if (audioMuted != mute) {
            audioMuted = mute;
            onAudioStatusChanged();
        }
    }

    public boolean getIsVideoStarted() {
        return videoStarted;
    }

    public void muteVideo(boolean mute) {
        if (videoStarted == mute) {
            videoStarted = !mute;
            onMyVideoStatusChanged();
        }
    }

    /** Leaves the meeting, closing this screen. */
    public void onClickLeave() {
        finish(false);
    }

    /** Closes the meeting screen; byKeyback tells whether the back key asked for it. */
    public void finish(boolean byKeyback) {
        finish();
    }
}
