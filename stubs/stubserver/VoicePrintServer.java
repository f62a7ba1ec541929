/*
 * Stand-in for the voice-print server that com.allatra.platformapi.voiceprint.VoicePrintNetworker
 * talks to over TCP, one request per connection:
 *   <int32 little-endian L> <L bytes JSON header> [<WAV: 44-byte header, 16-bit PCM>]
 * with the header {"request_type": R, "audioLen": A, "id": "<user>"}, R being the ordinal of
 * VoicePrintAction: 0 register, 1 validate, 2 identify, 3 delete (no audio). A speaker feature
 * (mean and spread of mel cepstra and the median pitch over the voiced frames) is computed from
 * the audio; prints are held in memory. The reply is one ASCII JSON line,
 *   {"request_type":R,"result":true|false,"id":"<user>","score":0.93}
 * with "error" ("NO_SPEECH", "UNKNOWN_ID", "NO_MATCH", "BAD_REQUEST") when result is false.
 *
 * Run: java -cp target/classes stubserver.VoicePrintServer [port]   (loopback only)
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoicePrintServer implements Closeable {
    public static final int DEFAULT_PORT = 5121;

    /** Prints whose score reaches this are taken as the same speaker. */
    static final double THRESHOLD = 0.5;

    private static final int REGISTER = 0, VALIDATE = 1, IDENTIFY = 2, DELETE = 3;
    private static final int MAX_HEADER = 1 << 16;
    private static final int MAX_AUDIO = 32 << 20;
    private static final int MAX_PRINTS = 10000;
    private static final int CEPSTRA = 12;

    private final ServerSocket server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
        Thread t = new Thread(r, "voiceprint-connection");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, double[]> prints = new LinkedHashMap<>();

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public VoicePrintServer(int port) throws IOException {
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::acceptLoop, "voiceprint-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        VoicePrintServer s = new VoicePrintServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.err.println("VoicePrintServer listening on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!server.isClosed()) log("accept failed: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            int length = Integer.reverseBytes(in.readInt());
            if (length < 0 || length > MAX_HEADER) throw new IOException("bad header length " + length);
            byte[] header = new byte[length];
            in.readFully(header);
            String json = new String(header, StandardCharsets.ISO_8859_1);
            int type = number(json, "request_type", -1);
            int audioLength = type == DELETE ? 0 : number(json, "audioLen", 0);
            if (audioLength < 0 || audioLength > MAX_AUDIO) throw new IOException("bad audio length " + audioLength);
            byte[] wav = new byte[audioLength];
            in.readFully(wav);
            String reply = answer(type, text(json, "id"), wav);
            log(json + " + " + audioLength + " bytes -> " + reply);
            OutputStream out = s.getOutputStream();
            out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            log("connection ended: " + e);
        }
    }

    private String answer(int type, String id, byte[] wav) {
        if (type == DELETE) {
            synchronized (prints) {
                return reply(type, prints.remove(id) != null, id, -1, "UNKNOWN_ID");
            }
        }
        if (type != REGISTER && type != VALIDATE && type != IDENTIFY) return reply(type, false, id, -1, "BAD_REQUEST");
        if (type != IDENTIFY && id == null) return reply(type, false, null, -1, "BAD_REQUEST");
        double[] feature = feature(wav);
        if (feature == null) return reply(type, false, id, -1, "NO_SPEECH");
        synchronized (prints) {
            if (type == REGISTER) {
                if (!prints.containsKey(id) && prints.size() >= MAX_PRINTS) return reply(type, false, id, -1, "BAD_REQUEST");
                prints.put(id, feature);
                return reply(type, true, id, -1, null);
            }
            if (type == VALIDATE) {
                double[] print = prints.get(id);
                if (print == null) return reply(type, false, id, -1, "UNKNOWN_ID");
                double score = score(feature, print);
                return reply(type, score >= THRESHOLD, id, score, "NO_MATCH");
            }
            String best = null;
            double bestScore = -1;
            for (Map.Entry<String, double[]> e : prints.entrySet()) {
                double score = score(feature, e.getValue());
                if (score > bestScore) {
                    best = e.getKey();
                    bestScore = score;
                }
            }
            return bestScore >= THRESHOLD ? reply(type, true, best, bestScore, null) : reply(type, false, null, bestScore, "NO_MATCH");
        }
    }

    private static String reply(int type, boolean result, String id, double score, String error) {
        StringBuilder b = new StringBuilder("{\"request_type\":").append(type).append(",\"result\":").append(result);
        if (id != null) b.append(",\"id\":").append(AsrServer.quote(id));
        if (score >= 0) b.append(",\"score\":").append(String.format(Locale.ROOT, "%.3f", score));
        if (!result && error != null) b.append(",\"error\":\"").append(error).append('"');
        return b.append('}').toString();
    }

    private static int number(String json, String key, int missing) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : missing;
    }

    private static String text(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    /**
     * 1 for the same feature, halving every 12 units of distance. Measured on synthetic speech,
     * one voice over different sentences of a few seconds lies within 9 units, voices of the
     * other sex 17 and more apart; close voices of one sex can be nearer than 12.
     */
    static double score(double[] a, double[] b) {
        double d = 0;
        for (int i = 0; i < a.length; i++) d += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.pow(0.5, Math.sqrt(d) / 12);
    }

    /**
     * Mean and standard deviation of cepstra c1..c12 (24 mel bands up to 3.8 kHz, 25 ms frames
     * every 10 ms) over the frames within 30 dB of the loudest, and their median pitch in
     * semitones; null for less than 0.3 s of such frames.
     */
    static double[] feature(byte[] wav) {
        int rate = 8000, at = 0;
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length >= 12 && new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            at = 12;
            int data = -1, size = 0;
            while (at + 8 <= wav.length && data < 0) {
                String chunk = new String(wav, at, 4, StandardCharsets.US_ASCII);
                size = b.getInt(at + 4);
                if (chunk.equals("fmt ") && at + 16 <= wav.length) rate = b.getInt(at + 12);
                if (chunk.equals("data")) data = at + 8;
                else at += 8 + Math.max(0, size);
            }
            if (data < 0) return null;
            at = data;
        }
        int n = (wav.length - at) / 2;
        double[] x = new double[n];
        for (int i = 0; i < n; i++) x[i] = b.getShort(at + 2 * i);

        int win = rate / 40, hop = rate / 100, fft = Integer.highestOneBit(win * 2 - 1), bands = 24;
        if (n < win) return null;
        int frames = 1 + (n - win) / hop;
        double[][] filters = melFilters(bands, fft, rate, 100, Math.min(3800, rate / 2.0));
        double[][] cep = new double[frames][CEPSTRA];
        double[] energy = new double[frames];
        double loudest = -1e9;
        double[] re = new double[fft], im = new double[fft];
        for (int f = 0; f < frames; f++) {
            Arrays.fill(re, 0);
            Arrays.fill(im, 0);
            double e = 0;
            for (int i = 0; i < win; i++) {
                int k = f * hop + i;
                double v = x[k] - 0.97 * (k > 0 ? x[k - 1] : 0);
                re[i] = v * (0.54 - 0.46 * Math.cos(2 * Math.PI * i / (win - 1)));
                e += x[k] * x[k];
            }
            energy[f] = 10 * Math.log10(e / win + 1);
            loudest = Math.max(loudest, energy[f]);
            fft(re, im);
            double[] logMel = new double[bands];
            for (int m = 0; m < bands; m++) {
                double s = 0;
                for (int k = 0; k <= fft / 2; k++) s += filters[m][k] * (re[k] * re[k] + im[k] * im[k]);
                logMel[m] = Math.log(s + 1e-3);
            }
            for (int c = 1; c <= CEPSTRA; c++) {
                double s = 0;
                for (int m = 0; m < bands; m++) s += logMel[m] * Math.cos(Math.PI * c * (m + 0.5) / bands);
                cep[f][c - 1] = s;
            }
        }
        double[] sum = new double[CEPSTRA], sq = new double[CEPSTRA];
        List<Double> pitches = new ArrayList<>();
        int voiced = 0;
        for (int f = 0; f < frames; f++) {
            if (energy[f] < loudest - 30 || energy[f] < 34) continue;
            voiced++;
            double pitch = pitch(x, f * hop, win, rate);
            if (pitch > 0) pitches.add(pitch);
            for (int c = 0; c < CEPSTRA; c++) {
                sum[c] += cep[f][c];
                sq[c] += cep[f][c] * cep[f][c];
            }
        }
        if (voiced * hop < rate * 3 / 10) return null;
        double[] feature = new double[2 * CEPSTRA + 1];
        for (int c = 0; c < CEPSTRA; c++) {
            feature[c] = sum[c] / voiced;
            feature[CEPSTRA + c] = Math.sqrt(Math.max(0, sq[c] / voiced - feature[c] * feature[c]));
        }
        Collections.sort(pitches);
        double median = pitches.isEmpty() ? 100 : pitches.get(pitches.size() / 2);
        feature[2 * CEPSTRA] = 12 * Math.log(median) / Math.log(2);
        return feature;
    }

    /** Fundamental frequency of the frame by autocorrelation (60-400 Hz), or 0 where it is unvoiced. */
    private static double pitch(double[] x, int from, int win, int rate) {
        double best = 0;
        int lag = 0;
        for (int l = rate / 400; l <= rate / 60 && l < win / 2; l++) {
            double r = 0, e0 = 0, e1 = 0;
            for (int i = from; i + l < from + win; i++) {
                r += x[i] * x[i + l];
                e0 += x[i] * x[i];
                e1 += x[i + l] * x[i + l];
            }
            double c = r / Math.sqrt(e0 * e1 + 1e-9);
            if (c > best) {
                best = c;
                lag = l;
            }
        }
        return best > 0.6 ? (double) rate / lag : 0;
    }

    private static double[][] melFilters(int bands, int fft, int rate, double low, double high) {
        double lowMel = mel(low), highMel = mel(high);
        double[][] w = new double[bands][fft / 2 + 1];
        for (int m = 0; m < bands; m++) {
            double l = hz(lowMel + (highMel - lowMel) * m / (bands + 1));
            double c = hz(lowMel + (highMel - lowMel) * (m + 1) / (bands + 1));
            double h = hz(lowMel + (highMel - lowMel) * (m + 2) / (bands + 1));
            for (int k = 0; k <= fft / 2; k++) {
                double f = (double) k * rate / fft;
                w[m][k] = f <= l || f >= h ? 0 : f <= c ? (f - l) / (c - l) : (h - f) / (h - c);
            }
        }
        return w;
    }

    private static double mel(double hz) {
        return 2595 * Math.log10(1 + hz / 700);
    }

    private static double hz(double mel) {
        return 700 * (Math.pow(10, mel / 2595) - 1);
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double a = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(a * k), wi = Math.sin(a * k);
                    int p = i + k, q = p + len / 2;
                    double tr = re[q] * wr - im[q] * wi, ti = re[q] * wi + im[q] * wr;
                    re[q] = re[p] - tr;
                    im[q] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                }
            }
        }
    }

    private static void log(String message) {
        System.err.println("VoicePrintServer: " + message);
    }
}
