/*
 * Stand-in for the speech recognition ("qasar") server that com.allatra.qasar.Recorder talks to
 * over raw TCP. Each request on a kept connection is
 *   "AUDIO;==;" id ";==;" language ";==;" grammar ";==;" <int32 big-endian N> <N bytes audio>
 * and gets one ASCII line back. The audio is 8 kHz PCM after the prefix 01 00 00 00, or else the
 * codec stream of the JNI stand-in, which is decoded with that class. Silence is answered with
 * the failure row NO_SPEECH, speech that matches no phrase with NO_MATCH; speech is handed
 * on to Debian's pocketsphinx_continuous (packages pocketsphinx, pocketsphinx-en-us), restricted
 * to the grammar's phrases, which are separated by '|'. A recognised phrase comes back as
 *   [["<phrase>","","0","0","0","0","1","0"],["<phrase>"],["http://<host>:<port>/asr/<key>.bv"]]
 * where column 6 of the first row counts the rows before the URL row, as Recorder reads it, and
 * the URL is served by this server (HTTP GET on the same port) with the audio bytes as sent.
 *
 * Run: java -cp target/classes stubserver.AsrServer [port] [model dir]   (loopback only)
 */
package stubserver;

import cn.thinkit.libtmfe.test.JNI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsrServer implements Closeable {
    public static final int DEFAULT_PORT = 5120;
    public static final String DEFAULT_MODEL = "/usr/share/pocketsphinx/model/en-us";

    private static final byte[] MAGIC = "AUDIO;==;".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SEPARATOR = ";==;".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_FIELD = 1 << 20;
    private static final int MAX_AUDIO = 32 << 20;
    private static final int MAX_STORED = 64;
    private static final int IDLE_TIMEOUT_MS = 30 * 60 * 1000;
    private static final int RECOGNISER_TIMEOUT_S = 8;

    private final ServerSocket server;
    private final ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
        Thread t = new Thread(r, "asr-connection");
        t.setDaemon(true);
        return t;
    });
    private final File model;
    private final String session = Long.toString(System.currentTimeMillis(), 36);
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, byte[]> stored = new LinkedHashMap<String, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > MAX_STORED;
        }
    };
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private Set<String> dictionary;

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public AsrServer(int port, String modelDir) throws IOException {
        model = new File(modelDir);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::acceptLoop, "asr-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public AsrServer(int port) throws IOException {
        this(port, DEFAULT_MODEL);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket s : open) s.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AsrServer s = new AsrServer(port, args.length > 1 ? args[1] : DEFAULT_MODEL);
        System.err.println("AsrServer listening on 127.0.0.1:" + s.getPort());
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
        open.add(socket);
        try (Socket s = socket) {
            s.setSoTimeout(IDLE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] start = new byte[4];
            while (readOrEof(in, start)) {
                if (new String(start, StandardCharsets.US_ASCII).equals("GET ")) {
                    serveAudio(s, in, out);
                    return;
                }
                byte[] rest = new byte[MAGIC.length - 4];
                in.readFully(rest);
                for (int i = 0; i < MAGIC.length; i++) {
                    if ((i < 4 ? start[i] : rest[i - 4]) != MAGIC[i]) {
                        log("not a request; closing");
                        return;
                    }
                }
                String id = readField(in), language = readField(in), grammar = readField(in);
                int n = in.readInt();
                if (n < 0 || n > MAX_AUDIO) {
                    log("bad audio length " + n);
                    return;
                }
                byte[] audio = new byte[n];
                in.readFully(audio);
                String reply = answer(s, language, grammar, audio);
                log("id=" + id + " language=" + language + " grammar=" + grammar + " audio=" + n + " -> " + reply);
                out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            log("connection ended: " + e);
        } finally {
            open.remove(socket);
        }
    }

    private static boolean readOrEof(DataInputStream in, byte[] b) throws IOException {
        int first = in.read();
        if (first < 0) return false;
        b[0] = (byte) first;
        in.readFully(b, 1, b.length - 1);
        return true;
    }

    /** Bytes up to the next ";==;", one char per byte as the client wrote them. */
    private static String readField(DataInputStream in) throws IOException {
        ByteArrayOutputStream field = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < SEPARATOR.length) {
            int b = in.readUnsignedByte();
            field.write(b);
            matched = b == SEPARATOR[matched] ? matched + 1 : (b == SEPARATOR[0] ? 1 : 0);
            if (field.size() > MAX_FIELD) throw new IOException("field too long");
        }
        byte[] bytes = field.toByteArray();
        return new String(bytes, 0, bytes.length - SEPARATOR.length, StandardCharsets.ISO_8859_1);
    }

    private String answer(Socket s, String language, String grammar, byte[] audio) {
        short[] pcm = decode(audio);
        if (!hasSpeech(pcm)) return failed("NO_SPEECH");
        String text;
        try {
            text = recognise(pcm, grammar);
        } catch (IOException | InterruptedException e) {
            log("recogniser failed: " + e);
            return failed("RECOGNIZER_ERROR");
        }
        if (text == null) return failed("NO_MATCH");
        String key = session + "-" + counter.incrementAndGet();
        synchronized (stored) {
            stored.put(key, audio);
        }
        String url = "http://" + s.getLocalAddress().getHostAddress() + ":" + getPort() + "/asr/" + key + ".bv";
        return "[[" + quote(text) + ",\"\",\"0\",\"0\",\"0\",\"0\",\"1\",\"0\"],[" + quote(text) + "],[" + quote(url) + "]]";
    }

    private static String failed(String reason) {
        return "[[\"#failed#\"," + quote(reason) + ",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]]";
    }

    /** 01 00 00 00 + little-endian samples, or the JNI stand-in's stream (4-byte header, 20-byte frames). */
    static short[] decode(byte[] audio) {
        if (audio.length < 4) return new short[0];
        if (audio[0] == 1) {
            short[] pcm = new short[(audio.length - 4) / 2];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) ((audio[4 + 2 * i] & 0xff) | (audio[5 + 2 * i] << 8));
            }
            return pcm;
        }
        JNI codec = new JNI();
        int frames = (audio.length - 4) / 20;
        short[] pcm = new short[frames * 80];
        short[] out = new short[80];
        byte[] frame = new byte[20];
        codec.mfeDecStart(0);
        for (int f = 0; f < frames; f++) {
            System.arraycopy(audio, 4 + 20 * f, frame, 0, 20);
            int n = codec.mfeDecRun(frame, out, 0);
            System.arraycopy(out, 0, pcm, 80 * f, Math.max(0, n));
        }
        codec.mfeDecStop(0);
        return pcm;
    }

    /**
     * Speech is at least 80 ms of 16 ms frames that are loud (over 34 dB re 1 LSB rms) and 10 dB
     * over the quietest frame, so steady noise and digital silence are not speech.
     */
    static boolean hasSpeech(short[] pcm) {
        int frames = pcm.length / 128;
        double[] db = new double[frames];
        double floor = Double.MAX_VALUE;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = 128 * f; i < 128 * (f + 1); i++) sum += (double) pcm[i] * pcm[i];
            db[f] = 10 * Math.log10(sum / 128 + 1);
            floor = Math.min(floor, db[f]);
        }
        int loud = 0;
        for (double d : db) {
            if (d > 34 && d > floor + 10) loud++;
        }
        return loud >= 5;
    }

    /** Runs pocketsphinx on the take; returns the grammar phrase heard, as it was sent, or null. */
    private String recognise(short[] pcm, String grammar) throws IOException, InterruptedException {
        Map<String, String> phrases = new LinkedHashMap<>();
        for (String phrase : grammar.split("\\|")) {
            String words = phrase.toLowerCase(Locale.ROOT).replaceAll("[^a-z' ]+", " ").trim().replaceAll(" +", " ");
            if (!words.isEmpty() && known(words)) phrases.putIfAbsent(words, phrase.trim());
            else if (!words.isEmpty()) log("phrase left out, a word is not in the dictionary: " + phrase);
        }
        if (phrases.isEmpty()) return null;

        File dir = Files.createTempDirectory("asr").toFile();
        try {
            File raw = new File(dir, "take.raw"), jsgf = new File(dir, "grammar.jsgf"), heard = new File(dir, "heard.txt");
            Files.write(raw.toPath(), widen(pcm));
            Files.write(jsgf.toPath(), ("#JSGF V1.0;\ngrammar qasar;\npublic <utterance> = "
                    + String.join(" | ", phrases.keySet()) + ";\n").getBytes(StandardCharsets.US_ASCII));
            Process p = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-jsgf", jsgf.getPath(),
                    "-hmm", new File(model, "en-us").getPath(), "-dict", new File(model, "cmudict-en-us.dict").getPath(),
                    "-remove_silence", "no", "-beam", "1e-80", "-pbeam", "1e-80", "-wbeam", "1e-60", "-logfn", "/dev/null")
                    .redirectOutput(heard).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(RECOGNISER_TIMEOUT_S, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("recogniser timed out");
            }
            String text = String.join(" ", Files.readAllLines(heard.toPath(), StandardCharsets.UTF_8)).trim();
            return text.isEmpty() ? null : phrases.get(text);
        } finally {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    private synchronized boolean known(String words) throws IOException {
        if (dictionary == null) {
            dictionary = new HashSet<>();
            for (String line : Files.readAllLines(new File(model, "cmudict-en-us.dict").toPath(), StandardCharsets.ISO_8859_1)) {
                int end = line.indexOf(' ');
                if (end > 0) dictionary.add(line.substring(0, end).replaceFirst("\\(\\d+\\)$", ""));
            }
        }
        for (String word : words.split(" ")) {
            if (!dictionary.contains(word)) return false;
        }
        return true;
    }

    /**
     * The model is trained on 16 kHz speech. Doubling the rate by putting a zero after each sample
     * mirrors the 0-4 kHz band into 4-8 kHz, which the 16 kHz features need far more than silence
     * there. Half a second of silence goes on each side.
     */
    private static byte[] widen(short[] pcm) {
        int pad = 8000;
        byte[] out = new byte[(pad * 2 + pcm.length * 2) * 2];
        for (int i = 0; i < pcm.length; i++) {
            int v = Math.max(-32768, Math.min(32767, 2 * pcm[i]));
            int at = (pad + 2 * i) * 2;
            out[at] = (byte) v;
            out[at + 1] = (byte) (v >> 8);
        }
        return out;
    }

    private void serveAudio(Socket s, DataInputStream in, OutputStream out) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        String path = r.readLine();
        for (String h = path; h != null && !h.isEmpty(); h = r.readLine()) {
            // headers are not used
        }
        path = path == null ? "" : path.split(" ")[0];
        byte[] body = null;
        if (path.startsWith("/asr/") && path.endsWith(".bv")) {
            synchronized (stored) {
                body = stored.get(path.substring(5, path.length() - 3));
            }
        }
        String head = body == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n"
                : "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n";
        out.write((head + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (body != null) out.write(body);
        out.flush();
    }

    /** A JSON string in ASCII: what is not printable ASCII goes as \\uXXXX (the client reads bytes as Latin-1). */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void log(String message) {
        System.err.println("AsrServer: " + message);
    }
}
