/*
 * Hosts a LiveTestBaseFragment with an exit button and can close itself at a deadline passed in
 * the intent. onCreate adds the fragment or restores its reference, then reads the timeToClose and
 * locale extras. The countdown shows the seconds left on the exit button and calls finish at zero.
 * It is cancelled in onPause and rebuilt in onResume from the same deadline, so time keeps running
 * while the screen is paused.
 */
package com.telvolor.android.livesdk;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.Locale;

public class LiveTestBaseActivity extends FragmentActivity {
    static final String INTENT_EXTRA_LOCALE = "locale";
    static final String INTENT_EXTRA_TIME_TO_CLOSE = "timeToClose";
    private static final String FRAGMENT = "fragment";
    private Button exitB;
    private CountDownTimer countdownTimer;
    private Date timeToClose;
    private Locale locale;
    private LiveTestBaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setNunitoFont(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_test_base);

        // Added only on first creation; after recreation the FragmentManager restores it itself,
        // and adding again would duplicate it.
        if (savedInstanceState == null) {
            fragment = LiveTestBaseFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.testBaseContent, fragment).commit();
        } else {
            fragment = (LiveTestBaseFragment) getSupportFragmentManager().getFragment(savedInstanceState, FRAGMENT);
        }
        exitB = findViewById(R.id.exitB);
        exitB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The exit button behaves exactly like back.
                onBackPressed();
            }
        });


        // May be null, in which case setupCountdown starts no timer.
        timeToClose = (Date) getIntent().getSerializableExtra(INTENT_EXTRA_TIME_TO_CLOSE);
        // onResume calls setupCountdown again right after, but the running-timer guard makes that
        // call return.
        setupCountdown(timeToClose);

        locale = (Locale) getIntent().getSerializableExtra(INTENT_EXTRA_LOCALE);
        Utils.setLocale(this, locale);
    }

    void setupCountdown(Date timeToClose) {
        if (timeToClose == null) return;
        if (countdownTimer != null) return;
        // Measured against the fixed deadline. Example: a deadline 90,000 ms ahead, with 30 s
        // spent paused, restarts with 60,000 ms left.
        long remainingMillis = timeToClose.getTime() - new Date().getTime();
        countdownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 42,700 ms left shows the done-testing text followed by " (42s)".
                exitB.setText(getString(R.string.done_testing) + " (" + (int) (millisUntilFinished / 1000) + "s)");

            }

            @Override
            public void onFinish() {
                countdownTimer = null;
                finish();
            }
        };
        countdownTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupCountdown(this.timeToClose);
    }

    @Override
    protected void onPause() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            //allow the countdown to be restarted on resume
            countdownTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Usually already null after onPause; this check covers a timer still running at
        // destruction.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null) {
            getSupportFragmentManager().putFragment(outState, FRAGMENT, fragment);
        }
    }

}
