/*
 * Plays mono 16-bit audio at 8000 Hz through a streaming AudioTrack. Loading reads the whole file
 * into memory and fills allData. If the first byte is 1, the bytes after the 4-byte header are raw
 * little-endian PCM; otherwise 20-byte blocks go through the native decoder. prepare then splits
 * the samples into 256-sample chunks and sets an end marker. play starts a background thread that
 * writes the chunks to the track. When the marker is reached, onFinish(0) runs. Result codes sent
 * to the base callbacks are 0 for success, 100 for a failed or empty load, and 101 for a refused
 * or failed play.
 */
package com.allatra.commons.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.thinkit.libtmfe.test.JNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

import timber.log.Timber;

/**
 * Plays BV audio files, either raw 16-bit PCM or data decoded through the native engine.
 */
public class BVPlayer extends BaseAudioPlayer {

    /**
     * The size in bytes of each encoded block given to the native decoder per call.
     */
    private static final int CHUNK_SIZE = 20;

    /**
     * A static field, so every player instance shares one decoder object.
     */
    private static JNI mVREngine = new JNI();

    private final AudioTrack track;
    private short[] allData;
    private Thread playerThread;
    private boolean isPlaying;
    private boolean trackLoaded;

    /**
     * The number of samples per write to the track; the last chunk holds the remainder.
     */
    private final int CHUNK = 256;
    private ArrayList<short[]> chunks = new ArrayList<>();

    /**
     * The sample rate is 8000 Hz, which is why the position and duration methods divide by 8 to
     * get milliseconds.
     */
    public BVPlayer() {
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
    }

    @Override
    public void loadFile(String path) {
        loadFromFile(new File(path));
    }

    @Override
    public void loadAsset(String path) {
        loadFromFile(new File(path));
    }

    @Override
    public void play() {
        // Playing before a successful load or while already playing is refused with code 101, and
        // nothing is started.
        if (!isReady || isPlaying()) {
            onFinish(101);
            return;
        }

        try {
            // A writer still feeding the track continues from where it is, so only resume.
            if (playerThread != null && playerThread.isAlive()) {
                track.play();
                isPlaying = true;
                startTimerIfNeeded();
                return;
            }
            // When a previous writer has already written every chunk, the track is stopped before
            // it plays again, so a fresh pass can begin.
            if (trackLoaded) track.stop();
            track.play();
            isPlaying = true;
        } catch (Exception e) {
            onFinish(101);
            return;
        }

        playerThread = new Thread(this::doPlay);
        playerThread.start();
        startTimerIfNeeded();
    }

    @Override
    public void pause() {
        // Only the flag and the track change. A running writer skips the chunks it reaches while
        // isPlaying is false.
        if (!isPlaying()) return;

        track.pause();
        isPlaying = false;
    }

    @Override
    public void stop() {
        track.stop();
        isPlaying = false;
    }

    /**
     * isReady is cleared first, so later play calls return 101. The writer is interrupted before
     * the track is released.
     */
    @Override
    public void release() {
        super.release();
        if (isPlaying()) stop();

        interruptPlayerThread();

        track.release();

        trackLoaded = false;
        allData = null;
        chunks.clear();
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public int getPosition() {
        // The playback head is counted in frames. At 8000 frames per second, dividing by 8 gives
        // milliseconds, for example 16000 frames gives 2000 ms.
        return track.getPlaybackHeadPosition() / 8;
    }

    @Override
    public int getDuration() {
        // The same conversion is applied to sample count: 24000 mono samples give 3000 ms.
        return allData.length / 8;
    }

    /**
     * Dropping the reference makes the next play start a new writer instead of resuming.
     */
    private void interruptPlayerThread() {
        if (playerThread != null) {
            playerThread.interrupt();
            playerThread = null;
        }
    }

    /**
     * Runs from the marker listener when the playback head reaches the last sample, and reports
     * success with code 0.
     */
    private void onPlayFinish(AudioTrack track) {
        isPlaying = false;
        onFinish(0);
        interruptPlayerThread();
    }

    /**
     * Runs on the writer thread. Each chunk is written only while isPlaying is true, so chunks
     * reached during a pause are skipped, not delayed.
     */
    private void doPlay() {
        for (short[] chunk : chunks) {
            if (isPlaying()) {
                track.write(chunk, 0, chunk.length);
            }
        }

        // Marks that every chunk has been offered, so the next play stops the track before
        // replaying.
        trackLoaded = true;
    }

    private void loadFromFile(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] ret = new byte[(int) file.length()];
            // A single read call fills the buffer sized from the file length.
            input.read(ret);

            // An empty file reports code 100 and leaves isReady unchanged.
            if (ret.length == 0) {
                onPrepared(100);
                return;
            }

            // First byte 1 marks raw little-endian PCM after a 4-byte header
            if (ret[0] == 1) {
                // For example, 4 header bytes plus 16000 data bytes give 8000 samples, which is
                // 1000 ms.
                ShortBuffer buf = ByteBuffer.wrap(ret, 4, ret.length - 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                allData = new short[buf.capacity()];
                buf.get(allData);
            } else {
                mVREngine.mfeDecStart(0);

                byte[] inBuf = new byte[CHUNK_SIZE];
                short[] outBuf = new short[160];
                // Each 20-byte block yields 80 samples, so 4 output samples per input byte. The
                // array is sized as payload bytes times 4.
                short[] decoded = new short[(ret.length - 4) * 4];
                int index = 0;
                for (int i = 4; i < ret.length; i += CHUNK_SIZE) {
                    // The last block may be shorter than 20 bytes. For example, a 50-byte payload
                    // gives blocks of 20, 20 and 10 bytes, which produce 80, 80 and 40 samples.
                    int readCount = ret.length - i >= CHUNK_SIZE ? CHUNK_SIZE : ret.length - i;
                    System.arraycopy(ret, i, inBuf, 0, readCount);
                    mVREngine.mfeDecRun(inBuf, outBuf, 0);

                    for (int j = 0; j < readCount * 4; j++) {
                        decoded[index++] = outBuf[j];
                    }
                }

                mVREngine.mfeDecStop(0);
                allData = decoded;
            }

            prepare();
            onPrepared(0);
        } catch (IOException e) {
            Timber.e("Exception while reading file " + e);
            onPrepared(100);
        }
    }

    /**
     * Requires allData to be set.
     */
    private void prepare() {
        //Seperate decoded data into chunk
        chunks.clear();
        int num = allData.length / CHUNK;
        // Counts one more chunk when samples are left over. For example, 600 samples give chunks
        // covering 0 to 256, 256 to 512 and 512 to 600, while exactly 512 samples give two. An
        // empty allData gives no chunks.
        int tail = allData.length % CHUNK != 0 ? num + 1 : num;
        for (int i = 0; i < tail; i++) {
            if (i != tail - 1) chunks.add(ArrayUtils.subarray(allData, i * CHUNK, (i + 1) * CHUNK));
            else chunks.add(ArrayUtils.subarray(allData, i * CHUNK, allData.length));
        }

        // The marker is placed at the total frame count, so the listener fires when the last
        // sample has played.
        track.setNotificationMarkerPosition(allData.length);
        track.setPlaybackPositionUpdateListener(new OnMarkerReachedListener(this::onPlayFinish));
    }
}
