package com.allatra.qasar;

import android.app.Application;
import android.webkit.WebView;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JavaScript's side of javaBridge for the speech jobs, and test speech made with espeak-ng and sox. */
public class SpeechTestSupport {

    /** javaBridge as the app registers it on its WebView, and what it hands back to JavaScript. */
    public static class Js {
        public final List<String> calls = new CopyOnWriteArrayList<>();
        private final Object bridge;

        public Js() {
            Application app = RuntimeEnvironment.getApplication();
            WebView webView = new WebView(app) {
                @Override
                public void loadUrl(String url) {
                    calls.add(url);
                }
            };
            new JavaBridge(app, webView);
            bridge = shadowOf(webView).getJavascriptInterface("javaBridge");
        }

        public void call(String method, String... args) throws Exception {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.invoke(bridge, (Object[]) args);
                    return;
                }
            }
            throw new NoSuchMethodException(method);
        }

        /** The argument arrays handed to the callback so far. */
        public List<JSONArray> results(int callback) throws JSONException {
            String prefix = "javascript:window.NativeBridge.resultForCallback(" + callback + ",";
            List<JSONArray> results = new ArrayList<>();
            for (String call : calls) {
                if (call.startsWith(prefix)) results.add(new JSONArray(call.substring(prefix.length(), call.length() - 1)));
            }
            return results;
        }

        /** The first answer to the callback, waiting for it. */
        public JSONArray await(int callback) throws Exception {
            SpeechTestSupport.await(() -> calls.stream().anyMatch(c -> c.contains("resultForCallback(" + callback + ",")), calls);
            return results(callback).get(0);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition, Object shownOnTimeout) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; JavaScript got " + shownOnTimeout, System.currentTimeMillis() < end);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The text spoken by an espeak-ng voice as an 8 kHz mono 16-bit WAV with a 44-byte header; sox effects follow. */
    public static byte[] speech(String voice, String text, String... effects) throws Exception {
        File dir = Files.createTempDirectory("speech").toFile();
        File spoken = new File(dir, "spoken.wav"), wav = new File(dir, "8k.wav");
        run("espeak-ng", "-v", voice, "-s", "130", "-w", spoken.getPath(), text);
        List<String> sox = new ArrayList<>(Arrays.asList("sox", spoken.getPath(), "-r", "8000", "-c", "1", "-b", "16",
                "-e", "signed-integer", wav.getPath()));
        sox.addAll(Arrays.asList(effects));
        run(sox.toArray(new String[0]));
        byte[] bytes = Files.readAllBytes(wav.toPath());
        spoken.delete();
        wav.delete();
        dir.delete();
        return bytes;
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(String.join(" ", command) + ": " + output, 0, p.waitFor());
    }
}
