package com.allatra;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The start's device, on Robolectric's own shadows: media plays as a device plays it, and the
 * microphone hears WAV files.
 * <ul>
 * <li>MediaPlayer knows every source: a WAV lasts as long as its header says, other media {@link #OTHER_MEDIA_MILLIS}.</li>
 * <li>A VideoView prepares a MediaPlayer for its video once the video is set, hands it to the app's
 * OnPreparedListener, plays through it and completes at the end of its duration.</li>
 * <li>An AudioTrack fires its notification marker once the frames written pass it.</li>
 * <li>Each AudioRecord hears the next of the microphone's WAV files at its own rate, then silence.</li>
 * </ul>
 */
public class Device {
    static final int OTHER_MEDIA_MILLIS = 1000;

    private static final Map<AudioRecord, Hearing> hearings = Collections.synchronizedMap(new WeakHashMap<>());
    private static List<byte[]> takes = List.of();
    private static int recordings;
    private static volatile Hearing latest;

    /** Media sources are known from their files; the microphone hears nothing. */
    static void start() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd.toString() + offset;
            byte[] head = new byte[4096];
            int read;
            try {
                // the descriptor is the player's: read where it starts, without moving or closing it
                read = new FileInputStream(fd).getChannel().read(ByteBuffer.wrap(head), offset);
            } catch (IOException e) {
                read = 0;
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), media(Arrays.copyOf(head, Math.max(read, 0))));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> media(head(ReflectionHelpers.getField(source, "dataSource"))));
        microphone(List.of());
    }

    /** The n-th recording from now on hears the n-th WAV file. */
    static void microphone(List<byte[]> wavs) {
        takes = wavs;
        recordings = 0;
        latest = null;
        hearings.clear();
        ShadowAudioRecord.setSourceProvider(record -> hearings.computeIfAbsent(record, Hearing::new));
    }

    /** Whether the latest recording has heard all of its file. */
    static boolean heard() {
        Hearing hearing = latest;
        return hearing != null && hearing.at >= hearing.samples.length;
    }

    /** A WAV's data chunk as {offset, length, bytes a second}; null for other media. */
    private static long[] wav(byte[] file) {
        ByteBuffer bytes = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || !tag(file, 0).equals("RIFF") || !tag(file, 8).equals("WAVE")) {
            return null;
        }
        long rate = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            long size = bytes.getInt(at + 4) & 0xffffffffL;
            if (tag(file, at).equals("fmt ") && at + 20 <= file.length) {
                rate = bytes.getInt(at + 16);
            } else if (tag(file, at).equals("data")) {
                return rate > 0 ? new long[]{at + 8, size, rate} : null;
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    private static String tag(byte[] file, int at) {
        return new String(file, at, 4, StandardCharsets.US_ASCII);
    }

    private static ShadowMediaPlayer.MediaInfo media(byte[] head) {
        long[] wav = wav(head);
        return new ShadowMediaPlayer.MediaInfo(wav == null ? OTHER_MEDIA_MILLIS : (int) (wav[1] * 1000 / wav[2]), 0);
    }

    /** The start of the local file that a path or URI names; nothing for other sources. */
    private static byte[] head(String source) {
        File file = new File(String.valueOf(Uri.parse(source).getPath()));
        try (InputStream in = new FileInputStream(file)) {
            return in.readNBytes(4096);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** What one recording hears: its file's samples in real time, then silence. */
    private static class Hearing implements ShadowAudioRecord.AudioRecordSource {
        final byte[] samples;
        final int bytesPerSecond;
        volatile int at;

        Hearing(AudioRecord record) {
            int take = recordings++;
            byte[] file = take < takes.size() ? takes.get(take) : new byte[0];
            long[] wav = wav(file);
            samples = wav == null ? new byte[0] : Arrays.copyOfRange(file, (int) wav[0], (int) Math.min(wav[0] + wav[1], file.length));
            bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
            latest = this;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(size * 1000L / bytesPerSecond);
            } catch (InterruptedException e) {
                return 0;
            }
            int n = Math.max(0, Math.min(size, samples.length - at));
            System.arraycopy(samples, at, data, offset, n);
            Arrays.fill(data, offset + n, offset + size, (byte) 0);
            at += n;
            return size;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            byte[] bytes = new byte[size * 2];
            int read = readInByteArray(bytes, 0, bytes.length, blocking);
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, offset, size);
            return read / 2;
        }
    }

    /** A VideoView that plays its video through a MediaPlayer, as on a device. */
    @Implements(VideoView.class)
    public static class Video extends ShadowVideoView {
        @RealObject
        private VideoView real;
        private MediaPlayer player;
        private boolean prepared;

        @Implementation
        @Override
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
            open(Uri.parse(path));
        }

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            open(uri);
        }

        private void open(Uri uri) {
            release();
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                prepared = true;
                if (getOnPreparedListener() != null) {
                    getOnPreparedListener().onPrepared(mp);
                }
                if (getCurrentVideoState() == START) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(mp -> {
                if (getOnCompletionListener() != null) {
                    getOnCompletionListener().onCompletion(mp);
                }
            });
            try {
                player.setDataSource(real.getContext(), uri);
                player.prepareAsync();
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private void release() {
            if (player != null) {
                player.release();
            }
            player = null;
            prepared = false;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            if (prepared) {
                player.start();
            }
        }

        @Implementation
        @Override
        protected void pause() {
            super.pause();
            if (prepared && player.isPlaying()) {
                player.pause();
            }
        }

        @Implementation
        @Override
        protected void seekTo(int msec) {
            super.seekTo(msec);
            if (prepared) {
                player.seekTo(msec);
            }
        }

        @Implementation
        @Override
        protected int getCurrentPosition() {
            return prepared ? player.getCurrentPosition() : 0;
        }

        @Implementation
        @Override
        protected int getDuration() {
            return prepared ? player.getDuration() : -1;
        }

        @Implementation
        @Override
        protected boolean isPlaying() {
            return prepared && player.isPlaying();
        }

        @Implementation
        @Override
        protected void stopPlayback() {
            super.stopPlayback();
            release();
        }
    }

    /** An AudioTrack whose notification marker fires once the frames written pass it. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @RealObject
        private AudioTrack real;
        private int marker;
        private int written;

        @Implementation
        protected int native_set_marker_pos(int frames) {
            marker = frames;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            int before = written;
            written += size / real.getChannelCount();
            if (marker > 0 && before < marker && written >= marker) {
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(real)),
                        ClassParameter.from(int.class, ReflectionHelpers.getStaticField(AudioTrack.class, "NATIVE_EVENT_MARKER")),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            }
            return size;
        }

        @Implementation
        protected void native_stop() {
            written = 0;
        }
    }
}
