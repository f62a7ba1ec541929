/*
 * Hosts a live meeting screen that first asks the controller whether to run as a short audio and
 * video test or as a real session, then lays itself out for that mode. onCreate creates the
 * controller, finds the views and wires the buttons. The controller binds to the service and later
 * calls back onFetchedShouldOpenTestSession and onUpdatedLocale. Test mode shows the test panel
 * and an audio test fragment, and starts a one-minute countdown that ends or leaves the call. Real
 * mode shows a web fragment and the help button. Every orientation change reruns updateLayout, and
 * the isTestSession flag decides what the end-call button, the help button and onPause do.
 */
package com.telvolor.android.livesdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrozo.videobox.confapp.bo.BOUtil;
import com.belrozo.videobox.util.ConfLocalHelper;

import java.util.Date;
import java.util.Locale;

import us.zoom.sdk.MeetingActivity;

public class LiveSessionActivity extends MeetingActivity implements LiveSessionController.Listener {
    private final static String AUDIO_TEST_FRAGMENT = "audioTestFragment";
    /**
     * Used as the bottom content's size along the parent's current axis: its height in portrait
     * and its width in landscape.
     */
    private final static int FILL_LINEAR_LAYOUT_PARENT = 0;
    /**
     * 60,000 ms; layoutAsTestSession adds this to the current time to get the test deadline.
     */
    private final static long TIME_TO_END_TEST = 1000 * 60;//milliseconds
    private final static String WEB_FRAGMENT = "webFragment";
    /**
     * Both values are in dp and are converted with Utils.dpToPixels. They are applied to the
     * meeting container and to the video view alike.
     */
    private final static int VIDEO_HEIGHT_PORTRAIT = 250;
    private final static int VIDEO_WIDTH_LANDSCAPE = 400;
    private LinearLayout testingViewContent;
    private TextView countdownTestSessionEndTv;
    private Button unmuteAudioB, unmuteVideoB, endCallB;
    private Button helpB;
    private FrameLayout meetingLayout;
    private LinearLayout parentLayout;
    private LinearLayout bottomContent;
    private CountDownTimer countdownTimer;
    /**
     * Set only by onFetchedShouldOpenTestSession, so it stays false until the service answers.
     * Until then end-call does nothing, help opens the help screen and onPause does not end the
     * call.
     */
    private boolean isTestSession;

    /**
     * Called by the controller with the service's answer. On a failed query the controller passes
     * false, so the real-session layout is used.
     */
    @Override
    public void onFetchedShouldOpenTestSession(boolean testSession) {
        if (testSession) {
            isTestSession = true;
            layoutAsTestSession();
        } else {
            isTestSession = false;
            layoutAsRealSession();
        }
    }

    /**
     * Only re-reads the button texts from resources after the controller has applied the new
     * locale; the locale argument is not used here. audioTestFragment is null in a real session
     * that was not restored with one.
     */
    @Override
    public void onUpdatedLocale(Locale locale) {
        if (endCallB != null) {
            endCallB.setText(R.string.end_session_test);
        }
        if (unmuteAudioB != null) {
            unmuteAudioB.setText(R.string.zm_btn_unmute_audio);
        }
        if (unmuteVideoB != null) {
            unmuteVideoB.setText(R.string.zm_btn_start_video);
        }
        if (audioTestFragment != null) {
            audioTestFragment.resetTextViewText();
        }
    }

    private LiveAudioTestFragment audioTestFragment;
    private LiveWebFragment webFragment;
    private LiveSessionController controller;

    private void layoutAsTestSession() {
        testingViewContent.setVisibility(View.VISIBLE);
        //instantiate fragment if not instantiated yet
        if (audioTestFragment == null) {
            audioTestFragment = LiveAudioTestFragment.newInstance();
        }
        //display fragment
        if (!audioTestFragment.isAdded() && getSupportFragmentManager().findFragmentByTag(AUDIO_TEST_FRAGMENT) == null) {
            // commit() throws IllegalStateException if called after the activity state was saved.
            getSupportFragmentManager().beginTransaction().add(R.id.lessonContent, audioTestFragment, AUDIO_TEST_FRAGMENT).commit();
        }
        //Change dimensions according to orientation
        updateLayout(getResources().getConfiguration().orientation);
        helpB.setVisibility(View.GONE);
        // Deadline is now plus 60,000 ms. setupCountdown returns early if a timer already exists,
        // so a repeated call does not restart the minute.
        setupCountdown(new Date(new Date().getTime() + TIME_TO_END_TEST));
    }

    private void layoutAsRealSession() {
        //Hide test buttons
        testingViewContent.setVisibility(View.GONE);
        //instantiate fragment if not instantiated yet
        if (webFragment == null) {
            webFragment = LiveWebFragment.newInstance();
        }
        //display fragment
        if (getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT) == null) {
            // commitAllowingStateLoss does not throw after the state is saved, but the add can
            // then be lost if the activity is recreated.
            getSupportFragmentManager().beginTransaction().add(R.id.lessonContent, webFragment, WEB_FRAGMENT).commitAllowingStateLoss();
        }
        helpB.setVisibility(View.VISIBLE);
        //update view
        updateLayout(getResources().getConfiguration().orientation);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_live_session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNunitoFont(this);
        super.onCreate(savedInstanceState);
        // The constructor binds the service right away. Its replies are posted to the main thread
        // and cannot run before onCreate returns, so the views below are found before any callback
        // uses them.
        controller = new LiveSessionController(this, this);
        //find views
        parentLayout = findViewById(R.id.parentLayout);
        meetingLayout = findViewById(R.id.meetingContent);
        bottomContent = findViewById(R.id.bottomContent);
        testingViewContent = findViewById(R.id.testingViewContent);
        countdownTestSessionEndTv = findViewById(R.id.countdownTestSessionEndTv);
        unmuteAudioB = findViewById(R.id.mutedAudioMessage);
        unmuteAudioB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteAudio(false);
            }
        });
        unmuteVideoB = findViewById(R.id.mutedVideoMessage);
        unmuteVideoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                muteVideo(false);
            }
        });
        endCallB = findViewById(R.id.endCallB);
        endCallB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end button acts only in a test session.
                if (isTestSession) {
                    endOrLeave();
                }
            }
        });
        helpB = findViewById(R.id.helpB);
        // Kept so the click listener can pass the activity; inside the anonymous class, this would
        // refer to the listener.
        final LiveSessionActivity activity = this;
        helpB.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         if (!isTestSession) {
                                             startActivity(new Intent(activity, LiveHelpActivity.class));
                                         }
                                     }
                                 }
        );

        //if activity is destroyed we should recreate fragment
        if (savedInstanceState != null) {
            // Restores the references stored by onSaveInstanceState. The layout methods then reuse
            // the fragments the FragmentManager restored instead of creating new instances.
            webFragment = (LiveWebFragment) getSupportFragmentManager().getFragment(savedInstanceState, WEB_FRAGMENT);
            audioTestFragment = (LiveAudioTestFragment) getSupportFragmentManager().getFragment(savedInstanceState, AUDIO_TEST_FRAGMENT);
        }

        // Initial layout for the current orientation, applied before the session type is known.
        updateLayout(getResources().getConfiguration().orientation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ignored while already bound, so the first resume does not bind a second time after the
        // constructor's bind.
        controller.doBindService();
    }

    @Override
    protected void onPause() {
        // Leaving the screen during a test ends the test session.
        if (isTestSession) {
            endOrLeave();
        }
        //also unbind service
        controller.doUnbindService();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from calling endOrLeave after the activity is gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig.orientation);
    }

    private void endOrLeave() {
        //end the breakout session, or leave the call if that does not succeed
        if (!BOUtil.endBO(0)) {
            ConfLocalHelper.leaveCall(this);
        }
    }

    /**
     * The four steps only change layout parameters in place, which does not trigger a new layout
     * by itself; requestLayout below makes the change take effect.
     */
    private void updateLayout(int orientation) {
        updateParentLayout(orientation);
        updateMeetingLayout(orientation);
        updateExerciseLayout(orientation);
        updateVideoDimensions(orientation);
        //ensure meeting layout updates
        parentLayout.requestLayout();
    }

    private void updateVideoDimensions(int orientation) {
        //adjust video size according to orientation
        View videoView = findViewById(R.id.confView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        // Orientations other than portrait and landscape leave the parameters as they are.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait gives 250 dp high and full width; landscape gives full height and 400
                // dp wide.
                layoutParams.height = Utils.dpToPixels(VIDEO_HEIGHT_PORTRAIT, this);
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.width = Utils.dpToPixels(VIDEO_WIDTH_LANDSCAPE, this);
                break;
        }
    }

    private void updateParentLayout(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                parentLayout.setOrientation(LinearLayout.VERTICAL);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                parentLayout.setOrientation(LinearLayout.HORIZONTAL);
                break;
        }
    }

    private void updateMeetingLayout(int orientation) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) meetingLayout.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                layoutParams.height = Utils.dpToPixels(VIDEO_HEIGHT_PORTRAIT, this);
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.width = Utils.dpToPixels(VIDEO_WIDTH_LANDSCAPE, this);
                break;
        }
    }

    private void updateExerciseLayout(int orientation) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomContent.getLayoutParams();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // The bottom content gets 0 along the parent's axis: its height in portrait, where
                // the parent is vertical, and its width in landscape.
                layoutParams.height = FILL_LINEAR_LAYOUT_PARENT;
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                layoutParams.width = FILL_LINEAR_LAYOUT_PARENT;
                break;
        }
    }

    @Override
    protected void onMeetingConnected() {
        super.onMeetingConnected();
        // Unmutes on connect so the user joins with audio on; the unmute button is then hidden if
        // that succeeded.
        if (isAudioMuted()) {
            muteAudio(false);
        }
        updateUnmuteAudioButtonVisibility();
        updateUnmuteVideoButtonVisibility();
    }

    @Override
    protected void onAudioStatusChanged() {
        super.onAudioStatusChanged();
        updateUnmuteAudioButtonVisibility();
    }

    /**
     * The button is visible exactly while audio is muted, and clicking it calls muteAudio(false).
     */
    private void updateUnmuteAudioButtonVisibility() {
        if (isAudioMuted()) {
            unmuteAudioB.setVisibility(View.VISIBLE);
        } else {
            unmuteAudioB.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMyVideoStatusChanged() {
        super.onMyVideoStatusChanged();
        updateUnmuteVideoButtonVisibility();
    }


    private void updateUnmuteVideoButtonVisibility() {
        // Shown whenever own video is not started; a click calls muteVideo(false).
        if (!getIsVideoStarted()) {
            unmuteVideoB.setVisibility(View.VISIBLE);
        } else {
            unmuteVideoB.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null fragments are stored, under the same tags onCreate reads back.
        if (webFragment != null) {
            getSupportFragmentManager().putFragment(outState, WEB_FRAGMENT, webFragment);
        }
        if (audioTestFragment != null) {
            getSupportFragmentManager().putFragment(outState, AUDIO_TEST_FRAGMENT, audioTestFragment);
        }
    }

    /**
     * Back is treated as leaving the meeting.
     */
    @Override
    public void onBackPressed() {
        //end call
        onClickLeave();
    }

    @Override
    public void finish(boolean byKeyback) {
        // Tells the web fragment the session was left before the activity finishes.
        if (webFragment != null) {
            webFragment.onSessionLeft();
        }
        super.finish(byKeyback);
    }

    /**
     * Returns early on a null deadline or a running timer. With the deadline 60,000 ms ahead,
     * ticks come about every second, and a tick at 59,400 ms shows 59s because the division
     * truncates. A deadline already past gives a non-positive duration, and CountDownTimer then
     * calls onFinish at once.
     */
    void setupCountdown(Date timeToClose) {
        if (timeToClose == null) return;
        if (countdownTimer != null) return;
        long remainingMillis = timeToClose.getTime() - new Date().getTime();
        countdownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countdownTestSessionEndTv.setText(getString(R.string.test_session_will_end_in) +
                        (int) (millisUntilFinished / 1000) + "s" +
                        getString(R.string.test_session_will_end_in_post));

            }

            @Override
            public void onFinish() {
                // Cleared so a later setupCountdown can start a new timer.
                countdownTimer = null;
                endOrLeave();
            }
        };
        countdownTimer.start();
    }

    @Override
    protected boolean isAlwaysFullScreen() {
        return false;
    }
}
