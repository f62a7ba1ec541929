/*
 * Records one utterance at 8 kHz, 16-bit mono, from the microphone or from a WAV file, and sends
 * it to a recognition server over a TCP socket, reporting progress through a Handler. With
 * recognition on, audio is encoded to BV32 with end-of-phrase detection, and a raw PCM copy is
 * kept for fallback and debugging. With recognition off, raw PCM is captured and nothing is sent.
 * The constructor builds the encoder and, unless offline or set to reconnect per attempt, opens
 * the socket. Callers then set the grammar and options, set isRecording true, run the object on a
 * worker thread, end it with RecStop or a detected phrase end, and finally call release.
 */
package com.allatra.qasar;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheDirectory;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.network.FileFromUrlTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run is one recording and recognition cycle: capture, optional debug dumps, send, then cache
 * the audio and post the result. Instance fields carry settings between the setters and run. The
 * socket and the encoder persist across runs until release.
 */
public class Recorder implements Runnable {
	
	public static final String TAG = Recorder.class.getSimpleName();
	
    private URL mRecordUrl;
    /**
     * The three debug save flags are all set from the single "SaveDebugASRAudio" preference in the
     * constructor. Files go to the external storage root, named by time and grammar.
     */
    private boolean mSavePCMToFile = false;
    private boolean mSaveBV32ToFile = false;
    private boolean mSaveJSONManifestToFile = false;
    /**
     * When true, the constructor skips the encoder and socket, and run captures raw PCM bytes
     * only. No recognizing, result or INFO_NOTIFY message is posted in this mode.
     */
    private boolean mDisableRecognition = false;
    /**
     * Written by RecStop and setRecording from other threads and polled by the capture loops in
     * run, hence volatile; the loops end on their next pass after it turns false.
     */
    private volatile boolean isRecording = false;
    /**
     * Read by run only after the capture loop ends, to choose between a cancellation message and
     * sending the audio.
     */
    private volatile boolean isCancelled = false;
    private AudioRecord recordInstance = null;
    private Handler mHandler;
    private String mQasarId;
    private String mTargetLanguage;
    /**
     * While true, the capture loops block in wait() on this object. Whoever clears it must call
     * notify or notifyAll on this Recorder under its lock for the loop to resume.
     */
    public boolean pleaseWait = false;
    /**
     * Last computed volume level, written by calculateVolume and by the BV32 volume threads; it is
     * also sent as arg1 of VOLUME_NOTIFY_MSG.
     */
    public volatile int volume = 0;
    /**
     * Silence timeout in milliseconds; it is handed to the encoder before each BV32 capture and
     * written to the JSON manifest.
     */
    private int mMicTimeOut = 1200;
    private long mLastSilenceTime = 0;
    /**
     * Gain in percent applied to every captured buffer, so 100 leaves samples unchanged and 50
     * halves them.
     */
    private int mMicVolume = 100;
    /**
     * Buffer length in samples, used only for file input, where each read is mBufferSize * 2
     * bytes.
     */
    private int mBufferSize = 1024;
    /**
     * For file input only: when false, the end of the file is followed by zero padding so the
     * encoder can still detect a phrase end.
     */
    private boolean mManualStop = true;
    /**
     * Consumed by run, which resolves it to a local file and then clears it, so the next run uses
     * the microphone unless it is set again.
     */
    private String mFileURL = null;
    /**
     * Sent to the server and used in debug file names. It must be non-null before run when
     * recognition is on, because run dereferences it outside any exception handler. Several
     * "TEST_" values force specific error paths.
     */
    private String mGrammar;

    private Context mContext;
    /**
     * Volatile because it is opened in the constructor and used and replaced by the recording
     * thread, while release may close it from the owner's thread.
     */
    private volatile Socket mSocket;
    
    /**
     * 8000 samples/s × 2 bytes per sample gives 16000 bytes per second. run relies on this rate
     * when it turns PCM byte counts into milliseconds.
     */
    private static final int frequency = 8000;
    private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private static final int bytesPerSample = 2;
    /**
     * Captures whose PCM length is at or below this many milliseconds may be sent as raw PCM
     * instead of BV32.
     */
    private static final int BV32_MINIMAL_DURATION = 1200;	// in millisec
    /**
     * Socket read timeout in milliseconds, so the readLine on the server reply blocks at most this
     * long per attempt.
     */
    private static final int REC_TIMEOUT = 10000;

    // BV32
    private BV32Encoder mBv32Encoder;
    private final boolean mUseBV32 = true;
    private final boolean mUseBV32TestServer = false;
    private final boolean mCollectPCMData = true;
    /**
     * Static, so the running average of send-to-reply time is shared by all Recorder instances in
     * the process.
     */
    private static long averageASRTime = 0;
    private static long countASRAttempts = 0;
    /**
     * False keeps one socket open across runs and reopens it only after a failure. True posts init
     * success without connecting and closes the socket after each successful exchange.
     */
    private boolean OPEN_SOCKET_EVERY_RECOGNITION_ATTEMPT = false;

    public static final int QASAR_NO_ERROR = 0;
    public static final int QASAR_ERROR_CONNECT_FAILED = 1;
    public static final int QASAR_ERROR_NO_CONNECTION = 2;

    /**
     * Handler message codes. VOLUME_NOTIFY_MSG carries the level in arg1, and INFO_NOTIFY_MSG
     * carries start and end times in arg1 and arg2. Error and result messages carry a String in
     * obj.
     */
    public static final int INIT_SUCCESS_MSG = 1001;
    public static final int QASAR_CONNECTION_ERROR_MSG = 1002;
    public static final int NO_CONNECTION_ERROR_MSG = 1003;
    public static final int VOLUME_NOTIFY_MSG = 1004;
    public static final int RECORDER_ERROR_MSG = 1005;
    public static final int QASAR_RECOGNIZING_MSG = 1006;
    public static final int QASAR_RESULT_MSG = 1007;
    public static final int INFO_NOTIFY_MSG = 1008;

    /**
     * Posts exactly one message, INIT_SUCCESS_MSG, QASAR_CONNECTION_ERROR_MSG or
     * NO_CONNECTION_ERROR_MSG, before returning. It runs on the caller's thread, so the socket
     * connect blocks there.
     */
    public Recorder(Context context, Handler handler, String qasarId, URL qasarUrl, String targetLanguage, boolean disableRecognition) {
        mContext = context;
        mHandler = handler;
        mDisableRecognition = disableRecognition;

        // Disabled mode returns before the URL, language, encoder and socket are set. The empty
        // grammar lets run's later string calls on mGrammar succeed.
        if (mDisableRecognition) {
            mGrammar = "";
            SendMessage(INIT_SUCCESS_MSG, null);
            return;
        }

        mQasarId = qasarId;
        mRecordUrl = qasarUrl;
        mTargetLanguage = targetLanguage;
        String host = mRecordUrl.getHost();
        // A single preference drives all three debug dumps, so .bv, .wav and .json files are
        // either all saved or none.
        mSaveJSONManifestToFile = mSaveBV32ToFile = mSavePCMToFile = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SaveDebugASRAudio", false);

        // создадим BV32 encoder
        mBv32Encoder = new BV32Encoder();
        mBv32Encoder.init();

        // проверим соединение
        if (com.allatra.helper.Utils.isConnected(mContext) && !host.equals("TEST_NO_CONNECTION_ERROR")) {
            if (OPEN_SOCKET_EVERY_RECOGNITION_ATTEMPT) {
                SendMessage(INIT_SUCCESS_MSG, null);
            } else {
                // ConnectSocket returns true on failure, so the true branch reports the connection
                // error.
                if ( ConnectSocket() ) {
                    SendMessage(QASAR_CONNECTION_ERROR_MSG, "QASAR_CONNECTION_ERROR");
                } else {
                    SendMessage(INIT_SUCCESS_MSG, null);
                }
            }
        } else {
            SendMessage(NO_CONNECTION_ERROR_MSG, "NO_CONNECTION_ERROR");
        }
    }

    // returns true if the connection failed
    private boolean ConnectSocket() {
        String host = mRecordUrl.getHost();
        boolean isFailed = true;
        try {
			mSocket = new Socket(host, mRecordUrl.getPort());
			if ( mSocket!=null ) {
	            Log.v("Allatra", "Connected to " + mSocket.getInetAddress() + ":" + mSocket.getPort() );
	            mSocket.setSoTimeout(REC_TIMEOUT);
				isFailed = false;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			mSocket = null;
		} catch (IOException e) {
			e.printStackTrace();
			mSocket = null;
		}
		return isFailed;
	}

	/**
	 * Posts a message with the given code and an optional String payload to the Handler passed to
	 * the constructor.
	 */
	private void SendMessage(int type, String obj) {
        Message msg = mHandler.obtainMessage(type, obj);
        mHandler.sendMessage(msg);
    }

    public void setMicVolume(int volume) {
        mMicVolume = volume;
    }

    /**
     * Takes a sample count, not bytes; run multiplies it by bytesPerSample for file reads and
     * ignores it for microphone capture.
     */
    public void setBufferSize(int size) {
        mBufferSize = size;
    }

    public void setManualStop(boolean b) {
        mManualStop = b;
    }

    public void setFileURL(String file) {
        mFileURL = file;
    }

    public void setTargetLanguage(String language) {
        mTargetLanguage = language;
    }

    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecGrammar(String grammar) {
        this.mGrammar = grammar;
    }

    public void setMicTimeOut(int timeOut) {
        mMicTimeOut = timeOut;
    }

    /**
     * Does nothing unless a recording is in progress. A false argument marks the run as cancelled,
     * so no audio is sent.
     */
    public void RecStop(boolean isSendRecord) {
        if (this.isRecording()) {
            // Set before isRecording is cleared, so run sees the final value when it checks after
            // leaving the loop.
            isCancelled = !isSendRecord;

            setRecording(false);

            // The encoder is null in disabled mode, hence the check; run calls stop again itself
            // after flushing its trailing frames.
            if (mBv32Encoder != null) {
                mBv32Encoder.stop();
            }
        }
    }

    /**
     * Closes and clears mSocket, ignoring close errors, so a later send attempt sees null and
     * reconnects.
     */
    private void closeSocket() {
    	if ( mSocket!=null ) {
            try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	        mSocket = null;
    	}
	}

    /**
     * Frees the shared socket and the native encoder. run never calls it, so the owner must call
     * it once it has finished with this Recorder.
     */
    public void release() {
    	closeSocket();

        if (mBv32Encoder != null) {
        	try {
        		mBv32Encoder.release();
        	} catch (Exception e) {
        		e.printStackTrace();
			}
        }
    }

    /**
     * Called from run's finally block, so the AudioRecord is stopped and released on every exit
     * path. Stopping is tried only while it is recording, and runtime errors are logged and
     * ignored. Nulling the field turns repeat calls into no-ops.
     */
    public void TerminateRecording() {
        
    	Log.v("Allatra", "Terminate recorder");
    	
    	if ( recordInstance!=null ) {
	    	
			try {
				if ( recordInstance.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING )
				    recordInstance.stop();
			} catch (RuntimeException e1) {
				e1.printStackTrace();
			}

			if ( recordInstance!=null ) {
				try {
			    	Log.v("Allatra", "Release audio recorder");
					recordInstance.release();
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			recordInstance = null;
    	}
    }

    /**
     * Computes the level on a new thread per buffer so the capture loop is not slowed, then posts
     * VOLUME_NOTIFY_MSG with the level in arg1.
     */
    private synchronized void volumeNotify(final byte[] data, final int len) {
        // The capture buffer is reused by the next read, so the worker thread gets its own copy.
        final byte[] copy = Arrays.copyOf(data, data.length);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(VOLUME_NOTIFY_MSG, null);
                msg.arg1 = Recorder.this.calculateVolume(copy, len);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Same pattern as volumeNotify, but it asks the encoder for the level of 16-bit samples and
     * stores it in the shared volume field before posting.
     */
    private synchronized void volumeNotifyBv32(final short[] data, final int len) {
        final short[] copy = Arrays.copyOf(data, data.length);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Recorder.this.volume = mBv32Encoder.calculateVolumeIntValue(copy, len);
                Message msg = mHandler.obtainMessage(VOLUME_NOTIFY_MSG, null);
                msg.arg1 = Recorder.this.volume;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Mean of squared samples over the buffer, scaled and rounded into 0..10000. It also stores
     * the result in the volume field, which the disabled-mode loop reads.
     */
    private synchronized int calculateVolume(final byte[] buffer, int bytesRead) {
        int sum = 0;
        // A zero count becomes 1, so the division below never divides by zero. The loop then still
        // reads the first two bytes as one sample.
        if (bytesRead == 0) {
            bytesRead = 1;
        }

        // calculate square integral
        byte[] x = new byte[2];
        short value = 0;
        for (int i = 0; i < bytesRead; i += 2) {
            x[0] = buffer[i];
            x[1] = buffer[i + 1];
            try {
                value = ByteArrayToInt(x);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each squared sample is divided by the sample count as a double, and the compound
            // assignment truncates the running sum back to int at every step.
            sum += value * value / (bytesRead / 2.0);
        }

        // scale the mean square to the volume value
        double percent = 0.25 * sum / 10.0 * 0.166 / 6.0;
        volume = (int) percent;
        if ((percent - volume) > 0.5)
            volume++;

        // in case of overflow
        if (volume > 10000)
            volume = 10000;
        if (volume < 0)
            volume = 0;

        return volume;
    }

    /**
     * Combines two little-endian bytes into a signed 16-bit value: bytes[1] is the high byte and
     * bytes[0] the low byte. Example: {0x18, 0xFC} gives 0xFC18, which the short narrowing turns
     * into -1000.
     */
    public static short ByteArrayToInt(byte[] bytes) throws Exception {
        short integer = 0;
        for (int i = 0; i < 2; i++)
            integer += (bytes[1 - i] & 0x000000FF) << (8 * (1 - i));
        return integer;
    }

    /**
     * A volume of 100 is an exact no-op, so the loop is skipped.
     */
    private void changeVolume(short[] data, int samplesRead) {

        if (mMicVolume == 100)
        {
            return;
        }

        for (int i = 0; i < samplesRead; i++) {
            // The product is computed as a long and narrowed back to short. Example: at volume 50,
            // a sample of 1000 becomes 500.
            data[i] = (short) ((long) data[i] * mMicVolume / 100);
        }
    }

    /**
     * Byte-buffer version for disabled mode, where samples are little-endian 16-bit pairs.
     */
    private void changeVolume(byte[] data, int bytesRead) {

        if (mMicVolume == 100)
        {
            return;
        }

        // Requiring i + 1 < bytesRead skips a trailing odd byte and does nothing for a zero or
        // negative read count.
        for (int i = 0; i + 1 < bytesRead; i += 2) {
            // Low byte masked, high byte sign-extended by the shift, which rebuilds the signed
            // sample.
            short sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sample = (short) ((long) sample * mMicVolume / 100);
            data[i] = (byte) (sample & 0xff);
            data[i + 1] = (byte) ((sample >> 8) & 0xff);
        }
    }

    /**
     * Closing a ByteArrayOutputStream has no effect on its contents, so streams closed here can
     * still be read afterwards.
     */
    private void closeOutputStream(ByteArrayOutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats the recorded PCM as silence when the standard deviation of its samples is below 500.
     * Streams shorter than the 4-byte prefix count as silence.
     */
    private boolean detectSilence(ByteArrayOutputStream wavStream) {

        if (wavStream.size()< 4) {
            return true;
        }

        // Starts after the 4-byte prefix that run writes before the first samples, and reads the
        // rest as little-endian shorts.
        ByteBuffer buf = ByteBuffer.wrap(wavStream.toByteArray(), 4, wavStream.size() - 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer shb = buf.asShortBuffer();
        short[] array = new short[shb.capacity()];
        shb.get(array);

        float sum = 0;
        for (int i=0;i < array.length;i++) {
            sum+= +array[i];
        }

        double mean = sum/array.length;

        float squareDiffSum=0f;
        for(int i=0;i< array.length;i++) {
            squareDiffSum+=Math.pow(array[i]-mean, 2);
        }

        double squareDiffMean = squareDiffSum / array.length;
        // Standard deviation is the square root of the mean squared distance from the mean. A
        // constant signal gives 0 whatever its offset, so steady offsets also count as silence.
        double SD = Math.sqrt(squareDiffMean);

        Log.d("Recorder Recorder", "SD = " + SD);
        if (SD < 500) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Runs one capture-and-recognize cycle on the calling thread and ends by posting one
     * RECORDER_ERROR_MSG, or QASAR_RESULT_MSG when recognition succeeds. In disabled mode a
     * successful capture ends with no terminal message. Captured audio, timing and the server
     * reply stay in locals, so each call starts from empty streams.
     */
    @Override
    public void run() {
        // With recognition on, a missing server URL means there is nothing to send to, so nothing
        // is recorded.
        if (!mDisableRecognition && mRecordUrl == null)
            return;

        boolean useFile = mFileURL != null;

        String fileName = null;
        if (useFile) {
            // FileFromUrlTask resolves the URL to a local file name, and clearing mFileURL makes
            // the file source apply to this run only.
            fileName = FileFromUrlTask.with(mContext, mFileURL).load();
            setFileURL(null);
        }

        // audioData holds the payload to send: raw PCM in disabled mode, or BV32 frames, possibly
        // replaced by PCM. pcmData holds the raw samples of the BV32 path.
        ByteArrayOutputStream audioData = new ByteArrayOutputStream();
        ByteArrayOutputStream pcmData = new ByteArrayOutputStream();

        isCancelled = false;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        long startRecordingTime = 0L;
        int pcmDataDuration = 0;
        boolean bRecordingError = false;
        boolean bManualStop = true;
        // 2048 bytes, that is 1024 samples, per microphone read. File input uses mBufferSize
        // samples instead.
        int buffersize = 2048;

        if (useFile)
            buffersize = mBufferSize * bytesPerSample;

        int bufferSamples = buffersize / bytesPerSample;
        Log.i(TAG, "useBV32" + mUseBV32);
        BufferedInputStream inputStream = null;
        try {
            // This grammar value forces the recording-error path through the catch blocks below.
            if (!mDisableRecognition && mGrammar.equals("TEST_RECORDING_ERROR")) {
                throw new IllegalArgumentException();
            }
            if (!useFile) {
                int minBufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
                // The AudioRecord internal buffer is raised to at least 8 KB, which is 0.5 s at
                // 16000 bytes per second.
                if (minBufferSize < 8 * 1024) // minimal internal buffer size - 8KB
                {
                    minBufferSize = 8 * 1024;
                }
                recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, minBufferSize);
            }
            if (useFile) {
                inputStream = new BufferedInputStream(new FileInputStream(fileName));
                // Skips the standard 44-byte WAV header so that only sample data reaches the
                // encoder.
                inputStream.skip(44); // skip header
            }

            // Disabled mode reads bytes straight from the AudioRecord, which exists only for
            // microphone input.
            if (mDisableRecognition) {
                mLastSilenceTime = 0;
                byte[] audioBuffer = new byte[buffersize];
                recordInstance.startRecording();

                while (isRecording) {
                    // if waiting is invoked
                    synchronized (this) {
                        while (pleaseWait) {
                            try {
                                	wait();
                            } catch (Exception e) {
                            }
                        }
                    }

                    int bytesRead = recordInstance.read(audioBuffer, 0, buffersize);
                    changeVolume(audioBuffer, bytesRead);
                    volumeNotify(audioBuffer, bytesRead);

                    if (!mDisableRecognition) {
                        if (volume < 1667) // | volume is measured like a
                        // percentage from some MAX value
                        {
                            if (mLastSilenceTime != 0 && (System.currentTimeMillis() - mLastSilenceTime) > mMicTimeOut) {
                                setRecording(false);
                            }
                        } else {
                            mLastSilenceTime = System.currentTimeMillis();
                        }
                    }

                    // Bytes read are appended as raw PCM, and a negative read result ends capture.
                    if (bytesRead >= 0) {
                        audioData.write(audioBuffer, 0, bytesRead);
                    } else {
                        break;
                    }
                }
            } else {
                // The encoder gets the current silence timeout before start, so end-of-phrase
                // detection uses the value set for this run.
                mBv32Encoder.setMicTimeout(mMicTimeOut);
                mBv32Encoder.start();

                short[] buffer = new short[bufferSamples];
                // The output buffer is sized by the encoder, and each encode call returns how many
                // of its bytes to append.
                byte[] buff = new byte[mBv32Encoder.getBufferSize()];
                byte[] audioBuffer = null;

                int bufferReadResult = 0;
                if (useFile == false) {
                    recordInstance.startRecording();
                } else {
                    audioBuffer = new byte[buffersize];
                }

                // ********* startTime ********************
                startRecordingTime = System.currentTimeMillis();

                // Phrase end time reported by the encoder. It stays 0 until a phrase end is
                // detected and is then replaced by the PCM duration.
                int endTime = 0;
                bManualStop = true;
                // Counts zero samples added after the end of a file, capped at 160000.
                int additionalZeroData = 0;
                while (isRecording) {
                    // if waiting is invoked
                    synchronized (this) {
                        while (pleaseWait) {
                            try {
                                	wait();
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (useFile == false) {
                        // A negative result from the microphone read is an error code and ends the
                        // capture loop.
                        bufferReadResult = recordInstance.read(buffer, 0, buffer.length);
                        if (bufferReadResult < 0)
                            break;
                        changeVolume(buffer, bufferReadResult);
                    } else {
                        // File bytes are read in chunks of buffersize bytes and converted to
                        // samples. A chunk that returns no bytes, or an empty stream, counts as
                        // end of input.
                        if (inputStream.available() > 0) {
                            int numberOfBytesRead = inputStream.read(audioBuffer, 0, audioBuffer.length);
                            if (numberOfBytesRead > 0) {
                                Log.d("Allatra BV32", "[TEST WARNING] numberOfBytesRead: " + numberOfBytesRead);
                                bufferReadResult = numberOfBytesRead / 2;
                            } else {
                                bufferReadResult = -1;
                            }

                            // audioBuffer holds exactly twice as many bytes as buffer holds
                            // shorts, so this fills buffer completely from little-endian bytes. A
                            // short final chunk leaves stale data past bufferReadResult, which is
                            // never encoded.
                            ShortBuffer sb = ByteBuffer.wrap(audioBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                            sb.get(buffer);
                        } else
                            bufferReadResult = -1;
                        if (bufferReadResult <= 0) {
                            if (!mManualStop) {
                                // pad with up to 160000 shorts of zero data
                                if (additionalZeroData < 160000) {
                                    // Example with 1024-sample buffers: after 156 zero buffers the
                                    // count is 159744, still below 160000, so a 157th is added,
                                    // reaching 160768, and the next pass breaks.
                                    Arrays.fill(buffer, (short) 0);
                                    bufferReadResult = buffer.length;
                                    additionalZeroData += buffer.length;

                                    Log.d("Allatra BV32", "[TEST WARNING] End of file reached. Adding zero data: " + additionalZeroData + " shorts");
                                } else {
                                    Log.d("Allatra BV32", "[TEST WARNING] End of file reached. Max size of additional zero data reached: " + additionalZeroData + " shorts");
                                    break;
                                }
                            } else
                                break;
                        }
                    }

                    // Saved before encoding, because the PCM copy below needs the same sample
                    // count.
                    int samplesRead = bufferReadResult;

                    volumeNotifyBv32(buffer, bufferReadResult);

                    // Each buffer is encoded right after it is read, and the encoded bytes are
                    // appended to the payload.
                    int sizeOfBV32 = mBv32Encoder.encode(buffer, bufferReadResult, buff, mBv32Encoder.getBufferSize());
                    audioData.write(buff, 0, sizeOfBV32);
                    
                    int detectFlag = mBv32Encoder.getDetectFlag();
                    // On a phrase end, run records the encoder's end time, marks the stop as
                    // automatic and clears isRecording, so the loop exits after this pass.
                    if (detectFlag > 1) { // an encoder has detected an end of phrase
                        // must ignore first message from detect op
                        if (audioData.size() <= 0) {
                            mBv32Encoder.stop();
                            mBv32Encoder.start();
                        } else {
                            Log.d("Allatra BV32", "Detected end: " + detectFlag);
                            endTime = mBv32Encoder.getEndTime();
                            bManualStop = false;
                            setRecording(false);

                            if (useFile && inputStream.available() > 0) {
                                Log.d("Allatra BV32", "[TEST WARNING] Unexpected early end detected: " + detectFlag);
                            }
                        }
                    }

                    // Only the first 160000 bytes (10 s at 16000 bytes/s) are kept unless PCM is
                    // being saved. The check runs once per buffer, so the total can pass the cap
                    // by one buffer. Before the first samples, a 4-byte prefix 1,0,0,0 is written.
                    // detectSilence skips it, and the PCM fallback and the WAV dump carry it.
                    if (pcmData.size() < 160000 || mSavePCMToFile) {
                        if (pcmData.size() == 0 && samplesRead > 0) {
                            pcmData.write(1);
                            pcmData.write(0);
                            pcmData.write(0);
                            pcmData.write(0);
                        }
                        for (int i = 0; i < samplesRead; i++) {
                            // Low byte then high byte, so pcmData is little-endian as
                            // detectSilence and the WAV dump expect.
                            pcmData.write(buffer[i] & 0xff);
                            pcmData.write((buffer[i] >> 8) & 0xff);
                        }
                    }
                }

                if (useFile) {
                    inputStream.close();
                }
                // add zero data to complete encoding func

                Arrays.fill(buffer, (short) 0);
                // Eight extra frames of silence are encoded after capture so the encoder's
                // remaining output is written out and its start time becomes available.
                for (int i = 0; i < 8; i++) {
                    int sizeOfBV32 = mBv32Encoder.encode(buffer, buffer.length, buff, mBv32Encoder.getBufferSize());
                    audioData.write(buff, 0, sizeOfBV32);
                }
                int startTime = 0;
                if (audioData.size() > 0) {
                    startTime = mBv32Encoder.getStartTime();
                    Log.d("Allatra BV32", " startTime:" + startTime + " endTime:" + endTime + " duration:" + (endTime-startTime));
                }
                mBv32Encoder.stop();
                // end of detection

                startRecordingTime = System.currentTimeMillis() - startRecordingTime; // in millisec
                // PCM bytes converted to milliseconds at 16000 bytes per second, prefix included.
                // Example: 12804 bytes give 800 ms.
                int recognizerDuration = pcmData.size() * 1000 / 16000; // in millisec
                pcmDataDuration = recognizerDuration;

                // Without a detected phrase end, such as a manual stop, the whole PCM length is
                // used as the end time.
                if (endTime == 0) {
                    endTime = recognizerDuration;
                }

                Log.d("Allatra Recorder", "pcm audio duration: " + pcmDataDuration);
                // Short or empty BV32 results are replaced by the raw PCM stream, 4-byte prefix
                // included, unless it is silence. If it is silence, the BV32 bytes are kept,
                // because closing audioData does not clear it. Example: 800 ms is at or below
                // 1200, so non-silent audio is sent as PCM.
                if (recognizerDuration <= BV32_MINIMAL_DURATION || audioData.size() == 0) {
                    closeOutputStream(audioData);

                    if (detectSilence(pcmData) == false) {
                        // исрользовать PCM
                        startTime = 0;
                        endTime = recognizerDuration;
                        Log.d("Allatra Recorder", "Sending pcm data instead of bv32: " + " startTime:" + startTime + " startTime:" + endTime + " duration:" + (endTime-startTime));
                        audioData = new ByteArrayOutputStream();
                        audioData.write(pcmData.toByteArray());
                    }
                }
                if (audioData.size() > 0) {
                    // The end time is clamped so the reported duration is never negative.
                    if ( endTime<=startTime ) {
                    	endTime = startTime;
                    }
                    Log.d("Allatra Recorder", "Send notification: startTime:" + startTime + " startTime:" + endTime + " duration:" + (endTime-startTime));
                    // Posts start and end times in arg1 and arg2 before any recognizing message.
                    Message msg = mHandler.obtainMessage(INFO_NOTIFY_MSG, null);
                    msg.arg1 = startTime;
                    msg.arg2 = endTime;
                    mHandler.sendMessage(msg);
                }

            }
        } catch (IllegalArgumentException ex) {
            // Any exception during capture, including the forced test one, marks the run as a
            // recording error; the catch blocks differ only in type.
            bRecordingError = true;
            ex.printStackTrace();
            ex.toString();
        } catch (IllegalStateException ex) {
            bRecordingError = true;
            ex.printStackTrace();
            ex.toString();
        } catch (Exception ex) {
            bRecordingError = true;
            ex.printStackTrace();
            ex.toString();
        } finally {
            // Always releases the microphone and the file stream, even after an exception, before
            // the audio is processed.
            TerminateRecording();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This grammar value empties the payload so the no-speech path can be exercised.
        if (!mDisableRecognition && mGrammar.equals("TEST_NO_SPEECH")) {
            audioData.reset();
        }

        String stringPattern = "yyyy.MM.dd-kk_mm_ss";
        String date = DateFormat.format(stringPattern, new Date()).toString();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();

        // Characters in the grammar other than letters, digits, dots and hyphens become
        // underscores for the file name. Example: "yes/no" becomes "yes_no".
        date = date + "_" + mGrammar.replaceAll("[^a-zA-Z0-9.-]", "_");
        try {

            // Save to file if set
            if (mSaveBV32ToFile || mSavePCMToFile) {

                if (mSaveBV32ToFile) {
                    // Dumps the payload exactly as it will be sent, which after the PCM fallback
                    // is raw PCM despite the .bv name.
                    fileName = String.format(root + "/mic%s.bv", date);
                    FileOutputStream b = new FileOutputStream(fileName);
                    b.write(audioData.toByteArray(), 0, audioData.size());
                    b.flush();
                    b.close();
                    Log.d("Allatra BV32", "fileName=" + fileName + " bytes=" + audioData.size());
                }

                if (mSavePCMToFile) {
                    fileName = String.format(root + "/mic%s.wav", date);
                    FileOutputStream wf = new FileOutputStream(fileName);
                    // DataOutputStream writes big-endian, so each numeric header field is
                    // byte-reversed into the little-endian order WAV requires. The RIFF size of 36
                    // + data covers "WAVE", the 24-byte fmt chunk and the 8-byte data chunk
                    // header.
                    DataOutputStream dataStream = new DataOutputStream(wf);

                    Log.d("Allatra Recorder", "Save WAV to file: " + fileName);
                    // WAVE header
                    dataStream.writeBytes("RIFF");
                    dataStream.writeInt(Integer.reverseBytes(36 + pcmData.size())); // file length - 8
                    dataStream.writeBytes("WAVE");
                    dataStream.writeBytes("fmt ");
                    dataStream.writeInt(Integer.reverseBytes(16)); // 16 if PCM, else contains extra parameters
                    dataStream.writeShort(Short.reverseBytes((short) 1)); // 1 - PCM; 3 - float, other - compression
                    dataStream.writeShort(Short.reverseBytes((short) 1)); // mono
                    dataStream.writeInt(Integer.reverseBytes(frequency));
                    dataStream.writeInt(Integer.reverseBytes(2 * frequency)); // Sample rate*number of channels*Bits per sample/8
                    dataStream.writeShort(Short.reverseBytes((short) 2)); // (Number of channels * bits per sample) / 8
                    dataStream.writeShort(Short.reverseBytes((short) 16)); // wBitsPerSample, 8, 16
                    dataStream.writeBytes("data");
                    dataStream.writeInt(Integer.reverseBytes(pcmData.size()));
                    // The data chunk includes pcmData's 4-byte prefix as its first two samples.
                    dataStream.write(pcmData.toByteArray(), 0, pcmData.size());

                    dataStream.close();
                    wf.flush();
                    wf.close();
                    Log.d("Allatra BV32", "fileName=" + fileName + " bytes=" + pcmData.size());
                }
            }
        } catch (Exception ex) {

        }


        // Failed, cancelled, or very small payloads under 32 bytes are reported to analytics with
        // the durations and the payload decoded as text. Reporting alone does not stop processing.
        if (bRecordingError ||
                isCancelled ||
                audioData.size() < 32) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("bRecordingError", String.valueOf(bRecordingError));
            params.put("isCancelled", String.valueOf(isCancelled));
            params.put("audioData.size", String.valueOf(audioData.size()));
            params.put("system_duration", String.valueOf(startRecordingTime));
            params.put("recogniser_duration", String.valueOf(pcmDataDuration));
            params.put("raw_data", audioData.toString());
            LibCommonsCore.getAnalyticsCore().trackEvent("ASR_recording_error", params);
        }

        if (bRecordingError || isCancelled || audioData.size() == 0) {
            closeOutputStream(audioData);
            closeOutputStream(pcmData);
            setRecording(false);
            // No error and some captured data gives "QASAR_RECORDING_CANCELLED" when cancelled,
            // else "NO_SPEECH". An error, or both streams empty, gives "RECORDING_ERROR". Example:
            // silent file input leaves audioData empty but pcmData filled, so "NO_SPEECH".
            SendMessage(RECORDER_ERROR_MSG, !bRecordingError && (audioData.size() != 0 || pcmData.size() != 0) ? isCancelled ? "QASAR_RECORDING_CANCELLED" : "NO_SPEECH" : "RECORDING_ERROR");
            return;

        }

        String responseString = "";
        int qasarError = QASAR_NO_ERROR;

        // Holds the whole request so it can be written to the socket in one call, and resent
        // unchanged on a retry.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        if (!mDisableRecognition) {

            SendMessage(QASAR_RECOGNIZING_MSG, null);

            try {
                DataOutputStream dataStream = new DataOutputStream(output);
                // Request layout: four text fields, each followed by ";==;", then a 4-byte
                // big-endian payload length and the payload. writeBytes keeps only the low 8 bits
                // of each char.
                dataStream.writeBytes("AUDIO;==;");

                dataStream.writeBytes(mQasarId + ";==;");
                dataStream.writeBytes(mTargetLanguage + ";==;");
                Log.v("Allatra", "Language: " + mTargetLanguage);
                dataStream.writeBytes(mGrammar + ";==;");
                Log.v("Allatra", "Grammar: " + mGrammar);

                dataStream.writeInt(audioData.size());
                dataStream.write(audioData.toByteArray());
                dataStream.flush();
            } catch (IOException e) {
                qasarError = QASAR_ERROR_CONNECT_FAILED;
            }

            boolean bSuccess = false;
            if (qasarError == QASAR_NO_ERROR) {
                long startTime = System.currentTimeMillis();
                int attempt = 0;
                // At most two attempts. A failed attempt closes the socket, so the next one
                // reconnects through ConnectSocket.
                do // sending in several attempts
                {
                    try {
                        Log.v("Allatra", "Sending data for recognition, attempt: " + (attempt + 1));

                        // These grammar values simulate a send failure on every attempt.
                        if (mGrammar.equals("TEST_CONNECTION_ERROR") || mGrammar.equals("TEST_NO_CONNECTION_ERROR")) {
                            throw new IOException();
                        }

                        if (mSocket == null) {
                        	Log.d("Allatra", "Socket is not connected when trying to send Qasar data. Trying to reconnect socket...");
                            if ( ConnectSocket() ) {
                            	Log.d("Allatra", "Socket reconnecting failed");
                            }
                        }
                        if (mSocket != null && !mSocket.isOutputShutdown()) {

                        	Log.v("Allatra", "Start sending.. " + output.size() + " bytes");
                            mSocket.getOutputStream().write(output.toByteArray());
                            Log.v("Allatra", "Sent... receiving...");
                            if (mSocket != null && !mSocket.isInputShutdown()) {
	                            // The reply is a single line, and a null or empty line counts as
	                            // failure. The read is bounded by REC_TIMEOUT.
	                            responseString = new DataInputStream(mSocket.getInputStream()).readLine();
	                            Log.v("Allatra", "Received: " + responseString);
                                if (responseString != null && responseString.length() != 0) {
	                                bSuccess = true;

                                    // average operation time
                                    long operationTime = System.currentTimeMillis() - startTime;
                                    // Incremental mean. Example: an average of 400 over 3 attempts
                                    // plus an 800 ms attempt gives (1200 + 800) / 4 = 500.
                                    averageASRTime = (averageASRTime * countASRAttempts + operationTime) / (countASRAttempts + 1);
                                    countASRAttempts++;

                                    Log.d(TAG, "ASR operation #" + countASRAttempts + ", time: " + operationTime + " ms , averageTime: " + averageASRTime + " ms");

                                } else {
	                                bSuccess = false;
	                            }
                            } else {
                            	Log.d("Allatra", "Socket is not opened or isOutputShutdown()==true, cannot send data");
                                bSuccess = false;
                            }
                        } else {
                        	Log.d("Allatra", "Socket is not opened or isOutputShutdown()==true, cannot send data");
                            bSuccess = false;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        bSuccess = false;
                    } catch (Exception e) {
                    	e.printStackTrace();
	                    bSuccess = false;
	                }
                    if ( !bSuccess ) {
                    	closeSocket();
                    }
                } while (!bSuccess && (++attempt < 2));
            }
            // Ending both attempts without a reply becomes a connection failure.
            if (qasarError == QASAR_NO_ERROR && !bSuccess) {
                qasarError = QASAR_ERROR_CONNECT_FAILED;
            }

            if (qasarError == QASAR_NO_ERROR) {
                // Only per-attempt mode closes after success; otherwise the socket stays open for
                // the next run.
                if (OPEN_SOCKET_EVERY_RECOGNITION_ATTEMPT) {
                    closeSocket();
                }
            } else {
                closeOutputStream(audioData);
                closeOutputStream(pcmData);
                closeOutputStream(output);
                setRecording(false);

                // Current connectivity chooses between the two error strings, and the test
                // grammars override that check.
                boolean connected = com.allatra.helper.Utils.isConnected(mContext);
                if (mGrammar.equals("TEST_CONNECTION_ERROR")) connected = true;
                else if (mGrammar.equals("TEST_NO_CONNECTION_ERROR")) connected = false;

                SendMessage(RECORDER_ERROR_MSG, connected ? "CONNECTION_ERROR" : "NO_CONNECTION_ERROR");
                return;
            }
        }

        try {
            // Save manifest if set
            if (mSaveJSONManifestToFile) {
                fileName = String.format(root + "/mic%s.json", date);

                JSONArray logResponse = new JSONArray(responseString);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ASRGrammar", mGrammar);
                jsonObject.put("language", mTargetLanguage);
                jsonObject.put("response", logResponse);
                jsonObject.put("manualStop", bManualStop);
                jsonObject.put("micTimeout", mMicTimeOut);
                jsonObject.put("bufferSize", bufferSamples);
                jsonObject.put("audioDataSize", audioData.size());
                jsonObject.put("pcmDataSize", pcmData.size());
                FileOutputStream jf = new FileOutputStream(fileName);
                jf.write(jsonObject.toString(4).getBytes());

                jf.flush();
                jf.close();
            }
        } catch (Exception ex) {

        }

        DataOutputStream dataOut = null;
        // The sent payload is cached under a hash of the audio URL from the reply. A reply without
        // that URL becomes a parsing error.
        if (!mDisableRecognition) {
            FileOutputStream f = null;
            boolean bDataStorageError = false;
            boolean useSdExternalStorage = false;
            try {
                // The two test grammars force the storage-error paths; the SD one first selects
                // the SD error text.
                if (mGrammar.equals("TEST_PRIMARY_DATA_STORAGE_ERROR"))
                    throw new IOException();
                if (mGrammar.equals("TEST_SD_DATA_STORAGE_ERROR")) {
                    useSdExternalStorage = true;
                    throw new IOException();
                }
                String userAudioUrl = getAudioUrlFromResponse(responseString);
                Log.d("Allatra BV32", "userAudioUrl=" + userAudioUrl);
                if (userAudioUrl.isEmpty()) {
                    // no audio url in the response
                    qasarError = QASAR_ERROR_CONNECT_FAILED;
                } else if (userAudioUrl.equals("#failed#")) {
                    // nothing to store for a failed recognition
                } else {
                    fileName = StrUtils.getHash(userAudioUrl);
                    Log.d("Allatra BV32", "fileName=" + fileName);
                    CacheDirectory  cacheDirectory = CacheUtils.getAvailableCacheDir(mContext);
                    // Remembered so a write failure is reported as an SD or a primary storage
                    // error.
                    if (cacheDirectory.isExternal) {
                        useSdExternalStorage = true;
                    } else {
                        useSdExternalStorage = false;
                    }

                    File file = new File(cacheDirectory.file, fileName);
                    f = new FileOutputStream(file);
                    dataOut = new DataOutputStream(f);
                    dataOut.write(audioData.toByteArray());

                    dataOut.flush();
                    f.flush();

                }
            } catch (IOException e) {
                bDataStorageError = true;
                e.printStackTrace();
            } catch (Exception e) {
                bDataStorageError = true;
                e.printStackTrace();
            } finally {
                // Streams are closed here on both success and failure, and close errors are
                // ignored.
                try {
                    if (dataOut != null) {
                        try {
                            dataOut.close();
                        } catch (Exception ex) {
                        }
                    }

                    if (f != null) {
                        try {
                            f.close();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception ex) {
                }
            }

            // Forces the parsing-error path even after a successful store.
            if (mGrammar.equals("TEST_RESPONSE_PARSING_ERROR")) {
                qasarError = QASAR_ERROR_CONNECT_FAILED;
            }

            if (bDataStorageError || qasarError != QASAR_NO_ERROR) {
                closeOutputStream(audioData);
                closeOutputStream(pcmData);
                closeOutputStream(output);
                setRecording(false);
                // Storage errors take precedence. Otherwise any qasarError left at this point
                // comes from a missing audio URL or the test grammar and is reported as
                // "RESPONSE_PARSING_ERROR".
                SendMessage(RECORDER_ERROR_MSG, bDataStorageError ? (useSdExternalStorage ? "SD_DATA_STORAGE_ERROR" : "PRIMARY_DATA_STORAGE_ERROR") : "RESPONSE_PARSING_ERROR");
                return;
            }
        }

        if (!mDisableRecognition) {
            // The raw reply line is passed on unparsed as the message's String payload.
            SendMessage(QASAR_RESULT_MSG, responseString);
        }

        closeOutputStream(audioData);
        closeOutputStream(pcmData);
        closeOutputStream(output);
        setRecording(false);

        Log.v("Allatra", "Exit from the recording thread");

    }

    /**
     * Reads the reply as an array of arrays. If the first inner array starts with "#failed#", that
     * string is returned. Otherwise its item 6 holds an index, and the URL is the first item of
     * outer[index + 1]. Example: item 6 equal to 2 selects outer[3][0]. Any shape mismatch or
     * parse error returns "".
     */
    private String getAudioUrlFromResponse(String responseString) {
        String userAudioUrl = "";
        try {
            JSONArray jsonArrayData = new JSONArray(responseString);
            if (jsonArrayData.length() > 0) {
                JSONArray oJSONArray = jsonArrayData.getJSONArray(0);
                if (oJSONArray.length() > 0) {
                    String status = oJSONArray.optString(0, "");
                    if (status.equals("#failed#")) {
                        return status;
                    }
                }

                if (oJSONArray.length() > 6) {
                    int index = oJSONArray.getInt(6) + 1;
                    if (jsonArrayData.length() > index) {
                        oJSONArray = jsonArrayData.getJSONArray(index);
                        if (oJSONArray.length() > 0) {
                            userAudioUrl = oJSONArray.getString(0);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userAudioUrl;
    }

}
