/*
 * Runs a microphone check that records 8 kHz mono 16-bit PCM from the mic while the fragment is
 * resumed. Every 50 ms a posted Runnable reads one buffer, computes its RMS level, lights up to
 * four bar segments, and shows the "passed" view once any RMS exceeds 50. The recorder is created
 * with the fragment, started in onResume, stopped in onPause and released in onDestroy. The bar
 * views are looked up in onActivityCreated, which runs before onResume, so they exist before the
 * first update.
 */
package com.telvolor.android.livesdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class LiveAudioTestFragment extends Fragment {

    private static final int SAMPLE_RATE = 8000;
    private static final int AMPLITUDE_THRESHOLD = 50;
    /**
     * Computed once for this format and used both for the recorder's internal buffer and as the
     * length of each read buffer.
     */
    private final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Built when the fragment object is constructed, not when its view is, so one recorder serves
     * every resume and pause cycle until onDestroy releases it.
     */
    private final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    private View testPassedView;
    private TextView cameraTitleTv;
    private TextView cameraDescTv;
    private TextView micTitleTv;
    private TextView micSuccessTv;
    private View micLevelSegment1;
    private View micLevelSegment2;
    private View micLevelSegment3;
    private View micLevelSegment4;

    private final static int UPDATE_INTERVAL = 50; // in milliseconds

    private final static float ALPHA_VISIBLE_SEGMENT = 1.0f;
    private final static float ALPHA_HIDDEN_SEGMENT = 0.3f;

    private final static int THRESHOLD_1 = 100;
    private final static int THRESHOLD_2 = 200;
    private final static int THRESHOLD_3 = 400;
    private final static int THRESHOLD_4 = 2000;
    /**
     * Reschedules itself after every run, so it keeps going until onBecomeInactive removes it or
     * it finds the recorder stopped.
     */
    private Runnable updateAudio = new Runnable() {
        @Override
        public void run() {
            // A run that is already queued when the recorder stops exits here without
            // rescheduling.
            if (recorder.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED) {
                return;
            }
            short[] buffer = new short[bufferSize];
            // read returns the number of samples read or a negative error code; a negative value
            // skips the sum and the level update but still reschedules.
            int bufferRead = recorder.read(buffer, 0, buffer.length);

            double sumLevel = 0;
            for (int i = 0; i < bufferRead; i++) {
                // short times short is computed as an int, and even -32768 squared (1073741824)
                // fits in an int before it is added to the double.
                sumLevel += buffer[i] * buffer[i];
            }

            if (bufferRead > 0) {
                // For example, samples 300 and -300 give sumLevel 180000, divided by 2 is 90000,
                // whose square root gives rms 300. That lights two segments and passes the test.
                long rms = Math.round(Math.sqrt(sumLevel / bufferRead));
                // The flag latches: once set it is never cleared for this fragment instance, so
                // the passed view stays visible.
                if (rms > AMPLITUDE_THRESHOLD && !testPassed) {
                    testPassed = true;
                }
                updateMicLevel(rms);
                if (testPassed) {
                    testPassedView.setVisibility(View.VISIBLE);
                }
            }

            handler.postDelayed(updateAudio, UPDATE_INTERVAL);
        }
    };

    private Handler handler = new Handler();
    private boolean testPassed = false;

    public void onBecomeActive() {
        recorder.startRecording();
        // start the repeating update
        handler.postDelayed(updateAudio, UPDATE_INTERVAL);
    }

    public void onBecomeInactive() {
        // stop the repeating update
        handler.removeCallbacks(updateAudio);
        recorder.stop();
    }

    /**
     * Comparisons are strict: rms 100 lights no segment, 101 lights one, and anything above 2000
     * lights all four. Unlit segments stay dimmed at 0.3 alpha.
     */
    private void updateMicLevel(long rms) {
        if (rms > THRESHOLD_4) {
            micLevelSegment1.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment2.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment3.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment4.setAlpha(ALPHA_VISIBLE_SEGMENT);
        } else if (rms > THRESHOLD_3) {
            micLevelSegment1.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment2.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment3.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment4.setAlpha(ALPHA_HIDDEN_SEGMENT);
        } else if (rms > THRESHOLD_2) {
            micLevelSegment1.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment2.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment3.setAlpha(ALPHA_HIDDEN_SEGMENT);
            micLevelSegment4.setAlpha(ALPHA_HIDDEN_SEGMENT);
        } else if (rms > THRESHOLD_1) {
            micLevelSegment1.setAlpha(ALPHA_VISIBLE_SEGMENT);
            micLevelSegment2.setAlpha(ALPHA_HIDDEN_SEGMENT);
            micLevelSegment3.setAlpha(ALPHA_HIDDEN_SEGMENT);
            micLevelSegment4.setAlpha(ALPHA_HIDDEN_SEGMENT);
        } else {
            micLevelSegment1.setAlpha(ALPHA_HIDDEN_SEGMENT);
            micLevelSegment2.setAlpha(ALPHA_HIDDEN_SEGMENT);
            micLevelSegment3.setAlpha(ALPHA_HIDDEN_SEGMENT);
            micLevelSegment4.setAlpha(ALPHA_HIDDEN_SEGMENT);
        }
    }

    public LiveAudioTestFragment() {}

    public static LiveAudioTestFragment newInstance() {
        return new LiveAudioTestFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_audio_test, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cameraTitleTv = view.findViewById(R.id.cameraTitleTv);
        cameraDescTv = view.findViewById(R.id.cameraDescTv);
        micTitleTv = view.findViewById(R.id.micTitleTv);
        micSuccessTv = view.findViewById(R.id.micSuccessTv);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        testPassedView = getView().findViewById(R.id.testPassed);
        micLevelSegment1 = getView().findViewById(R.id.micLevelBarSegment1);
        micLevelSegment2 = getView().findViewById(R.id.micLevelBarSegment2);
        micLevelSegment3 = getView().findViewById(R.id.micLevelBarSegment3);
        micLevelSegment4 = getView().findViewById(R.id.micLevelBarSegment4);
    }

    @Override
    public void onResume() {
        super.onResume();
        onBecomeActive();
    }

    @Override
    public void onPause() {
        // Removing the callback before stopping the recorder keeps a further read from being
        // queued on a stopped recorder.
        onBecomeInactive();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The recorder cannot be restarted after release, so this fragment instance cannot record
        // again.
        recorder.release(); // Release resources.
        super.onDestroy();
    }

    /**
     * Resets text view for this fragment
     */
    void resetTextViewText() {
        // Uses views bound in onViewCreated, so it must not run before the view exists.
        cameraTitleTv.setText(R.string.camera);
        cameraDescTv.setText(R.string.make_sure_that_you_can_see_yourself_properly);
        micTitleTv.setText(R.string.microphone);
        micSuccessTv.setText(R.string.your_mic_works_and_we_can_hear_you);
    }
}
