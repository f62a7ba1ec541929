/*
 * Captures 8 kHz mono 16-bit PCM from the microphone on a worker thread, scales each chunk by a
 * gain percentage and sends a loudness level per chunk to a Handler. The caller must call
 * setRecording(true) before starting run(), because the capture loop runs only while that flag is
 * set; stopRecording or setRecording(false) from another thread ends it. Once the loop ends, run
 * releases any AudioRecord it created. The Handler then gets either RECORDER_RESULT_MSG, after
 * which getRecordedAudio returns the raw samples, or RECORDER_ERROR_MSG with a reason.
 */
package com.allatra.platformapi.voiceprint;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This is a recording part: records PCM audio from the microphone and reports volume levels to a handler.
 */
public class VoicePrintRecorder implements Runnable {

    private static final String TAG = VoicePrintRecorder.class.getSimpleName();

    public static final int VOLUME_NOTIFY_MSG = 1001;
    public static final int RECORDER_ERROR_MSG = 1002;
    public static final int RECORDER_RESULT_MSG = 1003;

    /**
     * Both flags are written from other threads and read by run's loop, hence volatile.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isCancelled = false;

    private AudioRecord recordInstance = null;
    /**
     * Last level from calculateVolume, in the range 0 to 10000; it is also sent as arg1 of each
     * VOLUME_NOTIFY_MSG.
     */
    public volatile int volume = 0;
    /**
     * Gain in percent applied to every captured sample; 100 leaves the samples untouched.
     */
    private int mMicVolume = 100;

    private static final int frequency = 8000; // 8000 Hz sampling frequency for PCM
    private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private byte[] recordedAudio = null;


    /* A handler to send messages to from the worker thread */
    private Handler mHandler;

    public VoicePrintRecorder(Handler handler) {
        mHandler = handler;
    }

    private void SendMessage(int msgType, String msgText) {
        Message message = mHandler.obtainMessage(msgType, msgText);
        mHandler.sendMessage(message);
    }

    public void setMicVolume(int value) {
        mMicVolume = value;
    }

    public void setRecording(boolean value) {
        isRecording = value;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Does nothing unless recording. isByUser true makes run report RECORDING_CANCELLED and leave
     * recordedAudio unchanged; false lets run deliver the result.
     */
    public void stopRecording(boolean isByUser) {
        if (isRecording()) {
            isCancelled = isByUser;
            setRecording(false);
        }
    }

    /**
     * Holds the array from the last successful run; after a failed or cancelled run it is still
     * null or the previous take.
     */
    public byte[] getRecordedAudio() {
        return recordedAudio;
    }

    /**
     * Stops the recorder only if it is recording, then releases it and drops the reference; run
     * calls this from finally, so every exit path frees the recorder it created.
     */
    public void TerminateRecording() {
        if (recordInstance != null) {
            try {
                if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recordInstance.stop();
                }
            }
            catch (final RuntimeException e) {
                e.printStackTrace();
            }
            if (recordInstance != null) {
                try {
                    recordInstance.release();
                }
                catch (final RuntimeException e) {
                    e.printStackTrace();
                }
            }
            recordInstance = null;
        }
    }

    /**
     * calculateVolume updates the volume field, which is then copied into arg1.
     */
    private void volumeNotify(byte[] recordedData, int len) {
        calculateVolume(recordedData, len);
        Message message = mHandler.obtainMessage(VOLUME_NOTIFY_MSG, null);
        message.arg1 = volume;
        mHandler.sendMessage(message);
    }

    /*
     * This function calculates the volume level for recordedData.
     */
    private int calculateVolume(byte[] recordedData, int len) {
        // Makes the divisor len / 2 non-zero; with len 1 the loop still reads bytes 0 and 1. A
        // negative read count skips the loop and gives a volume of 0.
        if (len == 0) {
            len = 1;
        }

        byte[] bRefFrame = new byte[2];
        int iMeanSquare = 0;
        short iStartAmplitude = 0;
        for (int i = 0; i < len; i += 2) {
            bRefFrame[0] = recordedData[i];
            bRefFrame[1] = recordedData[i + 1];
            try {
                iStartAmplitude = ByteArrayToInt(bRefFrame);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // the running sum is truncated to int on every step
            iMeanSquare = (int) (iMeanSquare + iStartAmplitude * iStartAmplitude / ((double) len / 2));
        }
        // Turns the mean square into a level. For example, 1024 samples all of amplitude 1000 each
        // add 1000000 / 1024 = 976.56, truncated to 976, for a sum of 999424; times 0.25 / 10 *
        // 0.166 / 6 that gives about 691.27, so volume is 691.
        double dVolume = iMeanSquare * 0.25 / 10 * 0.166 / 6;
        volume = (int) dVolume;
        // Rounds halves up by hand, then clamps the level to 0..10000.
        if (dVolume - volume > 0.5) {
            ++volume;
        }
        if (volume > 10000) {
            volume = 10000;
        }
        if (volume < 0) {
            volume = 0;
        }

        return volume;
    }

    /**
     * Takes bytes[0] as the low byte and bytes[1] as the high byte (little-endian); the short
     * result wraps values above 32767 to negatives, e.g. {0x00, 0xFF} gives -256.
     */
    public static short ByteArrayToInt(byte[] bytes) throws Exception {
        short result = 0;
        for (int i = 0; i < 2; i++) {
            result += (bytes[1 - i] & 0xFF) << (8 * (1 - i));
        }
        return result;
    }

    /**
     * Multiplies each little-endian sample by mMicVolume / 100 and clamps it to the short range,
     * e.g. 30000 at 150 becomes 45000 and is clipped to 32767; a trailing odd byte is left
     * unchanged.
     */
    private void changeVolume(byte[] buffer, int len) {
        if (mMicVolume == 100) {
            return;
        }

        for (int i = 0; i + 1 < len; i += 2) {
            long sample = (long) (short) ((buffer[i] & 0xFF) | (buffer[i + 1] << 8)) * mMicVolume / 100;
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
            buffer[i] = (byte) sample;
            buffer[i + 1] = (byte) (sample >> 8);
        }
    }

    private void closeOutputStream(ByteArrayOutputStream output) {
        if (output != null) {
            try {
                output.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * This function records audio stream and saves it in a local buffer until recording is stopped.
     */
    @Override
    public void run() {
        final ByteArrayOutputStream rawOutputStream = new ByteArrayOutputStream();
        final ByteArrayOutputStream wavOutputStream = new ByteArrayOutputStream();
        boolean ioFailed = true;

        isCancelled = false;

        // Raises this thread to audio priority so that reads keep pace with the recorder's
        // internal buffer.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            final int minSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder's internal buffer is at least 8192 bytes, four times each 2048-byte
            // read.
            int bufferSize = minSize > 8192 ? minSize : 8192;
            recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            byte[] buffer = new byte[2048];
            recordInstance.startRecording();

            while (isRecording) {
                final int bufferReadResult = recordInstance.read(buffer, 0, 2048);
                // Gain and level run before the negative-count check; with a negative count
                // neither loop does anything.
                changeVolume(buffer, bufferReadResult);
                volumeNotify(buffer, bufferReadResult);
                // A negative return is an AudioRecord error code; it ends capture without marking
                // a failure, so the audio gathered so far can still be delivered.
                if (bufferReadResult < 0) {
                    break;
                }
                rawOutputStream.write(buffer, 0, bufferReadResult);
            }

            // Reached only when the loop ends without an exception; any exception leaves ioFailed
            // true.
            ioFailed = false;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            e.toString();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            e.toString();
        }
        catch (final Exception e) {
            e.printStackTrace();
            e.toString();
        }
        finally {
            TerminateRecording();
        }

        // An empty capture, as when isRecording was false on entry, yields NO_SPEECH.
        // RECORDING_ERROR takes precedence, then RECORDING_CANCELLED.
        if (!ioFailed && !isCancelled && rawOutputStream.size() != 0) {
            // get recorded PCM data
            recordedAudio = rawOutputStream.toByteArray();

            closeOutputStream(rawOutputStream);
            closeOutputStream(wavOutputStream);
            setRecording(false);

            SendMessage(RECORDER_RESULT_MSG, "RECORDING_SUCCESS");

            Log.v(TAG, "Exit from the recording thread");
        }
        else {
            closeOutputStream(rawOutputStream);
            closeOutputStream(wavOutputStream);
            setRecording(false);

            SendMessage(RECORDER_ERROR_MSG, ioFailed ? "RECORDING_ERROR" : isCancelled ? "RECORDING_CANCELLED" : "NO_SPEECH");
        }
    }
}
