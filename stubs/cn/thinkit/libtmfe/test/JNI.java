/*
 * Stand-in for the native ThinkIT MFE library (libtmfe30: voice activity detection plus the "BV32"
 * codec), written in Java for this build because the native library cannot be had.
 *
 * VAD: 16 ms frames (128 samples at 8 kHz), frame energy against an adaptive noise floor.
 * Codec: own 2-bit ADPCM, 4 samples per byte, so a 10 ms frame of 80 samples is 20 bytes. The
 * stream is a 4-byte header 00 00 00 00 followed by 20-byte frames. It is not compatible with any
 * real BV32 stream; only this class reads what this class writes.
 */
package cn.thinkit.libtmfe.test;

public class JNI {
    private static final String VERSION = "MFE 3.0 (Java stand-in, VAD + 2-bit ADPCM)";

    private static final int VAD_FRAME = 128;
    private static final int CODEC_FRAME = 80;
    private static final int CODEC_BYTES = CODEC_FRAME / 4;
    private static final int HEADER_BYTES = 4;

    // Parameter numbers. Frame counts are 16 ms VAD frames.
    private static final int P_MAX_WAIT = 1;        // frames without speech before "no speech" (3)
    private static final int P_MAX_SP_DURATION = 2; // frames of speech before "too long" (4)
    private static final int P_MAX_SP_PAUSE = 3;    // frames of pause after speech before "end" (2)
    private static final int P_MIN_SPEECH = 4;      // consecutive loud frames that confirm a start
    private static final int P_THRESHOLD = 5;       // dB above the noise floor that count as loud
    private static final int P_MIN_LEVEL = 6;       // absolute dB (re 1 LSB rms) that count as loud
    private static final int P_CALIBRATION = 7;     // first frames only teach the noise floor
    private static final int P_OFFSET = 8;          // frames of lead-in put before the start frame

    private static final int DET_NONE = 0, DET_START = 1, DET_END = 2, DET_NO_SPEECH = 3,
            DET_TOO_LONG = 4, DET_NOISY = 0x10, DET_ERROR = -1;
    private static final double NOISY_DB = 50.0;

    private final int[] params = new int[64];
    private boolean noiseDetection;
    private boolean inited, opened, started;

    // VAD state.
    private final short[] vadBuf = new short[VAD_FRAME];
    private int vadFill, frameNo, run, runStart, lastSpeech, startFrame, endFrame;
    private boolean inSpeech, startPending;
    private int terminal;
    private double noiseDb;

    // Encoder state: samples waiting for a full codec frame, encoded bytes waiting to be read.
    private final short[] encBuf = new short[CODEC_FRAME];
    private int encFill;
    private final int[] enc = new int[Adpcm.STATE];
    private final int[][] scratch = new int[Adpcm.DEPTH + 1][Adpcm.STATE];
    private byte[] out = new byte[4096];
    private int outHead, outTail;

    // Decoder state, per instance and per thread so players sharing one instance do not mix.
    private final ThreadLocal<int[]> dec = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return Adpcm.newState();
        }
    };

    public JNI() {
        params[P_MAX_WAIT] = 500;
        params[P_MAX_SP_DURATION] = 1000;
        params[P_MAX_SP_PAUSE] = 75;
        params[P_MIN_SPEECH] = 4;
        params[P_THRESHOLD] = 10;
        params[P_MIN_LEVEL] = 34;
        params[P_CALIBRATION] = 4;
        params[P_OFFSET] = 5;
    }

    public String mfeGetVersion() {
        return VERSION;
    }

    public synchronized int mfeGetParam(int id) {
        return id >= 0 && id < params.length ? params[id] : -1;
    }

    public synchronized int mfeSetParam(int id, int value) {
        if (id < 0 || id >= params.length) return -1;
        params[id] = value;
        return 0;
    }

    public synchronized int mfeEnableNoiseDetection(boolean enable) {
        noiseDetection = enable;
        return 0;
    }

    /** Only 8 kHz input and format 0 (the "BV32" stream) are supported. */
    public synchronized int mfeInit(int rate, int format) {
        if (rate != 8000 || format != 0) return -1;
        inited = true;
        return 0;
    }

    public synchronized int mfeOpen() {
        if (!inited) return -1;
        opened = true;
        return 0;
    }

    public synchronized int mfeClose() {
        opened = started = false;
        return 0;
    }

    public synchronized int mfeExit() {
        inited = opened = started = false;
        return 0;
    }

    /** Resets VAD and encoder and queues the stream header. */
    public synchronized int mfeStart() {
        if (!opened) return -1;
        vadFill = frameNo = run = runStart = lastSpeech = startFrame = endFrame = terminal = 0;
        inSpeech = startPending = false;
        noiseDb = Double.NaN;
        encFill = 0;
        System.arraycopy(Adpcm.newState(), 0, enc, 0, Adpcm.STATE);
        outHead = outTail = 0;
        put(new byte[HEADER_BYTES], HEADER_BYTES);
        started = true;
        return 0;
    }

    /** Stops taking data. Bytes already encoded stay readable; a partial frame is dropped. */
    public synchronized int mfeStop() {
        started = false;
        return 0;
    }

    public synchronized int mfeSendData(short[] data, int length) {
        if (!started || data == null || length < 0) return -1;
        length = Math.min(length, data.length);
        for (int i = 0; i < length; i++) {
            vadBuf[vadFill++] = data[i];
            if (vadFill == VAD_FRAME) {
                vadFrame();
                vadFill = 0;
            }
            encBuf[encFill++] = data[i];
            if (encFill == CODEC_FRAME) {
                byte[] frame = new byte[CODEC_BYTES];
                Adpcm.encode(enc, scratch, encBuf, frame);
                put(frame, CODEC_BYTES);
                encFill = 0;
            }
        }
        return length;
    }

    /**
     * 0 nothing new, 1 speech started, 2 speech ended, 3 no speech in time, 4 speech too long,
     * -1 not started. End states stay until the next start. Bit 0x10 flags a noisy background
     * when noise detection is on.
     */
    public synchronized int mfeDetect() {
        if (!started) return DET_ERROR;
        int flag = DET_NONE;
        if (terminal != 0) {
            flag = terminal;
        } else if (startPending) {
            flag = DET_START;
            startPending = false;
        }
        if (noiseDetection && noiseDb > NOISY_DB) flag |= DET_NOISY;
        return flag;
    }

    /** Copies up to maxLen pending bytes into dest and returns how many, never negative. */
    public synchronized int mfeGetCallbackData(byte[] dest, int maxLen) {
        if (dest == null) return 0;
        int n = Math.max(0, Math.min(Math.min(maxLen, dest.length), outTail - outHead));
        System.arraycopy(out, outHead, dest, 0, n);
        outHead += n;
        if (outHead == outTail) outHead = outTail = 0;
        return n;
    }

    public synchronized int mfeGetStartFrame() {
        return startFrame;
    }

    public synchronized int mfeGetEndFrame() {
        return endFrame;
    }

    public int mfeDecStart(int handle) {
        dec.set(Adpcm.newState());
        return 0;
    }

    /** Decodes one 20-byte chunk (less if the array is shorter) and returns the samples made. */
    public int mfeDecRun(byte[] in, short[] pcm, int handle) {
        if (in == null || pcm == null) return -1;
        int[] s = dec.get();
        int n = Math.min(in.length, CODEC_BYTES) * 4;
        for (int i = 0; i < n; i++) {
            short v = (short) Adpcm.decodeSample(s, (in[i >> 2] >> (6 - 2 * (i & 3))) & 3);
            if (i < pcm.length) pcm[i] = v;
        }
        return Math.min(n, pcm.length);
    }

    public int mfeDecStop(int handle) {
        dec.remove();
        return 0;
    }

    private void put(byte[] b, int n) {
        if (outTail + n > out.length) {
            int live = outTail - outHead;
            byte[] next = live + n > out.length ? new byte[2 * (live + n)] : out;
            System.arraycopy(out, outHead, next, 0, live);
            out = next;
            outHead = 0;
            outTail = live;
        }
        System.arraycopy(b, 0, out, outTail, n);
        outTail += n;
    }

    /** One 16 ms frame through the detector. Nothing changes once an end state is reached. */
    private void vadFrame() {
        int f = frameNo++;
        if (terminal != 0) return;
        double sum = 0;
        for (short v : vadBuf) sum += (double) v * v;
        double db = 10 * Math.log10(sum / VAD_FRAME + 1);
        if (f < params[P_CALIBRATION] || Double.isNaN(noiseDb)) {
            noiseDb = Double.isNaN(noiseDb) ? db : Math.min(noiseDb, db);
            if (f < params[P_CALIBRATION]) return;
        }
        boolean loud = db >= noiseDb + params[P_THRESHOLD] && db >= params[P_MIN_LEVEL];
        if (db < noiseDb) {
            noiseDb += 0.5 * (db - noiseDb);
        } else if (!loud && !inSpeech) {
            noiseDb += 0.05 * (db - noiseDb);
        }
        if (!inSpeech) {
            if (loud) {
                if (run++ == 0) runStart = f;
                if (run >= Math.max(1, params[P_MIN_SPEECH])) {
                    inSpeech = startPending = true;
                    startFrame = Math.max(0, runStart - Math.max(0, params[P_OFFSET]));
                    lastSpeech = f;
                }
            } else {
                run = 0;
            }
            if (!inSpeech && f + 1 >= params[P_MAX_WAIT]) terminal = DET_NO_SPEECH;
        } else {
            if (loud) lastSpeech = f;
            if (f - lastSpeech > params[P_MAX_SP_PAUSE]) {
                terminal = DET_END;
                endFrame = lastSpeech + 1;
            } else if (f + 1 - startFrame >= params[P_MAX_SP_DURATION]) {
                terminal = DET_TOO_LONG;
                endFrame = f + 1;
            }
        }
    }

    /**
     * 2-bit ADPCM. Each code is a sign bit and a magnitude bit; the step adapts like Jayant's
     * (x0.8 after a small code, x1.6 after a large one) and a 2-pole/6-zero predictor adapts by
     * sign-sign LMS on the decoded signal, as in G.726. All integer, so every decoder gets the
     * same samples. The encoder picks each code by trying every code path 3 samples ahead.
     */
    private static final class Adpcm {
        static final int STATE = 17;
        static final int DEPTH = 3;
        private static final int STEP = 0, A1 = 1, A2 = 2, R1 = 3, R2 = 4; // step, poles, history
        private static final int B = 5, DQ = 11, ZEROS = 6;                 // zeros, past residuals
        private static final int SMALL = 116, LARGE = 387;          // levels, step/256 units
        private static final int SHRINK = 205, GROW = 410;          // step multipliers, /256
        private static final int MIN_STEP = 16, MAX_STEP = 12000;
        private static final int MU = 192;                          // LMS step, Q14

        static int[] newState() {
            int[] s = new int[STATE];
            s[STEP] = MIN_STEP;
            return s;
        }

        /** Applies one code to the state and returns the decoded sample. */
        static int decodeSample(int[] s, int code) {
            long p = ((long) s[A1] * s[R1] + (long) s[A2] * s[R2]) >> 14;
            for (int i = 0; i < ZEROS; i++) p += ((long) s[B + i] * s[DQ + i]) >> 14;
            int dq = s[STEP] * ((code & 1) != 0 ? LARGE : SMALL) >> 8;
            if ((code & 2) != 0) dq = -dq;
            int r = (int) Math.max(-32768, Math.min(32767, p + dq));

            int e = Integer.signum(dq);
            int a2 = clamp(s[A2] + MU / 2 * e * Integer.signum(s[R2]) - (s[A2] >> 7), 12288);
            int a1 = clamp(s[A1] + MU * e * Integer.signum(s[R1]) - (s[A1] >> 8),
                    Math.min(16000, 15872 - a2));
            s[A1] = a1;
            s[A2] = a2;
            for (int i = 0; i < ZEROS; i++) {
                int b = s[B + i] + MU / 2 * e * Integer.signum(s[DQ + i]) - (s[B + i] >> 8);
                s[B + i] = clamp(b, 12288);
            }
            System.arraycopy(s, DQ, s, DQ + 1, ZEROS - 1);
            s[DQ] = dq;
            s[R2] = s[R1];
            s[R1] = r;
            int step = (s[STEP] * ((code & 1) != 0 ? GROW : SHRINK) + 128) >> 8;
            s[STEP] = Math.max(MIN_STEP, Math.min(MAX_STEP, step));
            return r;
        }

        /** Encodes 80 samples into 20 bytes, first sample in the top bits of each byte. */
        static void encode(int[] s, int[][] scratch, short[] x, byte[] dst) {
            for (int i = 0; i < CODEC_FRAME; i++) {
                int[] t = scratch[DEPTH];
                long best = Long.MAX_VALUE;
                int code = 0;
                for (int c = 0; c < 4; c++) {
                    System.arraycopy(s, 0, t, 0, STATE);
                    long d = x[i] - decodeSample(t, c);
                    d *= d;
                    if (d < best) d += lookAhead(t, scratch, x, i + 1, DEPTH - 1);
                    if (d < best) {
                        best = d;
                        code = c;
                    }
                }
                decodeSample(s, code);
                dst[i >> 2] |= code << (6 - 2 * (i & 3));
            }
        }

        /** Smallest squared error reachable from s over the next depth samples of this frame. */
        private static long lookAhead(int[] s, int[][] scratch, short[] x, int i, int depth) {
            if (depth == 0 || i >= CODEC_FRAME) return 0;
            int[] t = scratch[depth];
            long best = Long.MAX_VALUE;
            for (int c = 0; c < 4; c++) {
                System.arraycopy(s, 0, t, 0, STATE);
                long d = x[i] - decodeSample(t, c);
                d *= d;
                if (d < best) d += lookAhead(t, scratch, x, i + 1, depth - 1);
                if (d < best) best = d;
            }
            return best;
        }

        private static int clamp(int v, int lim) {
            return Math.max(-lim, Math.min(lim, v));
        }
    }
}
