/*
 * Plays audio held as 8 kHz mono 16-bit samples through an AudioTrack in streaming mode. loadFile
 * reads the whole file, either taking raw little-endian samples or decoding BV32 frames through
 * the static JNI engine, and prepare then splits the samples into chunks and sets an end marker.
 * playOrPause starts a writer thread that feeds the chunks into the track, and the marker listener
 * sends BV32_AUDIO_FINISH_MSG to the handler given at construction. The isPlaying flag is shared
 * by the caller's thread, the writer thread and the marker callback.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import cn.thinkit.libtmfe.test.JNI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class BVPlayer {

    AudioTrack track = null;
    Context context = null;
    Handler handler = null;
    boolean isPlaying = false;
    /**
     * CHUNK is the number of samples per track write, while CHUNK_SIZE is the number of encoded
     * bytes passed to the decoder per call.
     */
    private final int CHUNK = 256;
    private short[] allData;

    ArrayList<short[]> chunks = new ArrayList<short[]>();
    private static JNI mVREngine = new JNI();
    private static final int CHUNK_SIZE = 20;
    File file = null;
    private boolean trackLoaded = false;
    private Thread writerThread = null;

    public BVPlayer(Context context, final Handler handler) {
        this.context = context;
        this.handler = handler;
        init();
    }

    private void init() {
        // The buffer is the minimum the platform allows for 8000 Hz mono 16-bit output, the format
        // used throughout the class.
        int bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
    }

    public void loadFile(File file) {
        this.file = file;
        FileInputStream fis = null;
        byte[] cArray;
        try {
            fis = new FileInputStream(file);
            // The whole file is read into memory with a single read call.
            cArray = new byte[(int) file.length()];
            fis.read(cArray);
        } catch (IOException e) {
            Log.e("Allatra BV32", "Exception while reading file " + e);
            return;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        if (cArray.length == 0) {
            return;
        }
        if (cArray[0] == 1) { // PCM format indicator
            // skip the 4-byte header
            ShortBuffer shortBuf = ByteBuffer.wrap(cArray, 4, cArray.length - 4).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            if (shortBuf != null) {
                allData = new short[shortBuf.capacity()];
                shortBuf.get(allData);
            }
        } else {
            // decode BV32 audio after the 4-byte header
            mVREngine.mfeDecStart(0);
            int readIndex = 4;
            byte[] bytes = new byte[CHUNK_SIZE];
            short[] decoded = new short[CHUNK_SIZE * 8];
            // Each input byte decodes to 4 samples, so an array of (length - 4) * 4 holds every
            // frame; a 44-byte file gives two 20-byte frames and 160 samples.
            short[] all = new short[(cArray.length - 4) * 4];
            int writeIndex = 0;
            while (readIndex < cArray.length) {
                int length = Math.min(CHUNK_SIZE, cArray.length - readIndex);
                System.arraycopy(cArray, readIndex, bytes, 0, length);
                mVREngine.mfeDecRun(bytes, decoded, 0);
                readIndex += CHUNK_SIZE;
                for (int i = 0; i < length * 4; i++) {
                    all[writeIndex++] = decoded[i];
                }
            }
            mVREngine.mfeDecStop(0);
            this.allData = all;
        }
        prepare();
    }

    public void play() {
        playOrPause();
    }

    public void pause() {
        playOrPause();
    }

    /**
     * play and pause both toggle, so the effect depends on the isPlaying flag at the time of the
     * call.
     */
    public void playOrPause() {
        Log.i("BVPlayer", "Playing: " + this.isPlaying);
        if (isPlaying) {
            this.track.pause();
            this.isPlaying = false;
        } else {
            // A writer still feeding the track continues from where it is, so only resume.
            if (writerThread != null && writerThread.isAlive()) {
                this.track.play();
                this.isPlaying = true;
                return;
            }
            // Once a writer has finished, the track is stopped before playing again and a new
            // writer starts.
            if (trackLoaded) {
                track.stop();
            }
            this.track.play();
            this.isPlaying = true;
            // In MODE_STREAM, write blocks until buffer space frees up, so feeding happens off the
            // caller's thread. Each new writer writes the chunk list again from the first chunk.
            writerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    doPlay();
                }
            });
            writerThread.start();
        }
    }

    private void prepare() {
        // Rounds up so the last, shorter chunk is kept; 600 samples give chunks of 256, 256 and
        // 88.
        int total = this.allData.length / CHUNK;
        if (this.allData.length % CHUNK != 0) {
            total++;
        }
        for (int i = 0; i < total; i++) {
            if (i != total - 1) {
                chunks.add(subArray(allData, i * CHUNK, (i + 1) * CHUNK));
            } else {
                chunks.add(subArray(allData, i * CHUNK, allData.length));
            }
        }
        // The marker counts frames, which equal samples for mono, so it fires once every sample
        // has been played.
        track.setNotificationMarkerPosition(allData.length);
        this.track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onPeriodicNotification(AudioTrack track) {
            }

            @Override
            public void onMarkerReached(AudioTrack track) {
                BVPlayer.this.isPlaying = false;
                Log.d("BVPlayer", "Audio track end of file reached...");
                // The message goes to AudioPlayer's handler, which turns it into the finish
                // callback.
                handler.sendMessage(handler.obtainMessage(AudioPlayer.BV32_AUDIO_FINISH_MSG, null));
            }
        });
    }

    public void stop() {
        this.track.stop();
        this.isPlaying = false;
    }

    public int getPosition() {
        // At 8 samples per millisecond, a head position of 16000 samples gives 2000.
        return track.getPlaybackHeadPosition() / 8; // dividing it by sample rate (8000) and multiplying with 1000
    }

    public int getDuration() {
        return allData.length / 8; // dividing it by sample rate (8000) and multiplying with 1000
    }

    private void doPlay() {
        // Chunks are written only while isPlaying is set; write blocks while the track buffer is
        // full, so this loop is paced by playback.
        for (int i = 0; i < chunks.size(); i++) {
            if (isPlaying) {
                this.track.write(chunks.get(i), 0, chunks.get(i).length);
            }
        }
        trackLoaded = true;
    }

    public boolean isPlaying() {
        // Both the flag and the track state must agree, so a track that reached its marker or was
        // stopped reads as not playing.
        return isPlaying && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private short[] subArray(short[] inputArray, int startPos, int endPos) {
        int length = endPos - startPos;
        short[] outputArray = new short[length];
        for (int i = startPos; i < endPos; i++)
            outputArray[i - startPos] = inputArray[i];
        return outputArray;
    }

    public void release() {
        track.release();
    }

}
