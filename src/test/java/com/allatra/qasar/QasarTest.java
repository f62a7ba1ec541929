package com.allatra.qasar;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import stubserver.AsrServer;

import static com.allatra.qasar.SpeechTestSupport.speech;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Speech recognition as JavaScript drives it through javaBridge, against the stub server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class QasarTest {
    private static final String GRAMMAR = "Open the door|Good morning|Turn off the light|Turn on the light|Stop";

    private AsrServer asr;
    private SpeechTestSupport.Js js;

    @Before
    public void setUp() throws Exception {
        CommonsTestSupport.startCommons();
        asr = new AsrServer(0);
        js = new SpeechTestSupport.Js();
    }

    @After
    public void tearDown() throws Exception {
        asr.close();
        ShadowAudioRecord.clearSource();
    }

    private void init(int port, int callback) throws Exception {
        js.call("init", "{\"qasarId\":\"test\",\"qasarHost\":\"127.0.0.1:" + port + "\",\"language\":\"en\",\"resultCallback\":" + callback + "}");
    }

    private void initWithGrammar() throws Exception {
        init(asr.getPort(), 1);
        assertEquals("[0]", js.await(1).toString());
        js.call("setGrammar", "{\"grammar\":\"" + GRAMMAR + "\",\"trailtimeout\":600}");
    }

    /** One take from a WAV file fetched over HTTP (the web app's test mode); the finish callback's rows. */
    private JSONArray recognise(byte[] wav, int finish) throws Exception {
        HttpServer files = CommonsTestSupport.serve(wav);
        try {
            js.call("setMicTestParams", "{\"bufferSize\":1024,\"manualStop\":false,\"language\":\"en\",\"fileURL\":\""
                    + CommonsTestSupport.url(files, "/take" + finish + ".wav") + "\"}");
            js.call("startRecognizing", "{\"progressCallback\":2,\"volumeCallback\":3,\"finishCallback\":" + finish + ",\"infoCallback\":5}");
            return js.await(finish).getJSONArray(0);
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void initAnswersZeroOrAConnectionError() throws Exception {
        init(asr.getPort(), 1);
        assertEquals("[0]", js.await(1).toString());

        int refusing;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            refusing = s.getLocalPort();
        }
        init(refusing, 9);
        assertEquals("[1,\"QASAR_CONNECTION_ERROR\"]", js.await(9).toString());
    }

    @Test
    public void spokenPhrasesComeBackAndSilenceIsNoSpeech() throws Exception {
        initWithGrammar();

        // longer than 1.2 s, so sent in the codec's frames
        JSONArray rows = recognise(speech("en-us", "open the door", "pad", "0.3", "0.5"), 10);
        assertEquals("Open the door", rows.getJSONArray(0).getString(0));
        assertEquals("[\"QASAR_RECOGNIZING\"]", js.results(2).get(0).toString());
        assertFalse(js.results(3).isEmpty());
        assertTrue(js.results(5).get(0).getInt(0) > 0);
        // the app keeps the sent audio under the reply's URL, which the server serves
        String url = rows.getJSONArray(rows.getJSONArray(0).getInt(6) + 1).getString(0);
        File kept = new File(CacheUtils.getAvailableCacheDir(RuntimeEnvironment.getApplication()).file, StrUtils.getHash(url));
        try (InputStream served = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(kept.toPath()), served.readAllBytes());
        }

        // 1.2 s or shorter, so sent as PCM, on the kept connection
        assertEquals("Stop", recognise(speech("en-us", "stop"), 11).getJSONArray(0).getString(0));

        assertEquals("[\"#failed#\",\"NO_SPEECH\",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]",
                recognise(new byte[44 + 16000], 12).getJSONArray(0).toString());
    }

    @Test
    public void stopCancelsTheTake() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts / 8); // a quiet microphone, in real time
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        initWithGrammar();
        js.call("startRecognizing", "{\"progressCallback\":2,\"volumeCallback\":3,\"finishCallback\":10,\"infoCallback\":5}");
        js.await(3);
        js.call("stopRecognizing");
        assertEquals("QASAR_RECORDING_CANCELLED", js.await(10).getJSONArray(0).getJSONArray(0).getString(1));
    }
}
