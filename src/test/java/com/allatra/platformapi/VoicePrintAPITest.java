package com.allatra.platformapi;

import com.allatra.commons.CommonsTestSupport;
import com.allatra.qasar.SpeechTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import stubserver.VoicePrintServer;

import static com.allatra.qasar.SpeechTestSupport.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Voice print as JavaScript drives it through javaBridge, against the stub server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class VoicePrintAPITest {
    private static final String ENROL = "The quick brown fox jumps over the lazy dog. My voice is my password, please verify me.";
    private static final String CHECK = "Please let me in today, I would like to open my account.";

    private static volatile byte[] mic = new byte[0];
    private static volatile int heard;

    private VoicePrintServer server;
    private SpeechTestSupport.Js js;

    @Before
    public void setUp() throws Exception {
        CommonsTestSupport.startCommons();
        server = new VoicePrintServer(0);
        js = new SpeechTestSupport.Js();
        // the microphone hears the current speech, then silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
                int n = Math.max(0, Math.min(sizeInBytes, mic.length - heard));
                System.arraycopy(mic, heard, audioData, offsetInBytes, n);
                Arrays.fill(audioData, offsetInBytes + n, offsetInBytes + sizeInBytes, (byte) 0);
                heard += n;
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        ShadowAudioRecord.clearSource();
    }

    /** Records the speech, sends it for the action when it has been heard, and returns the server's answer. */
    private JSONObject take(String action, String userId, byte[] wav, int finish) throws Exception {
        heard = 0;
        mic = Arrays.copyOfRange(wav, 44, wav.length);
        js.call("startVoicePrintRecording", "{\"action\":\"" + action + "\",\"userId\":\"" + userId
                + "\",\"progressCallback\":2,\"volumeCallback\":3,\"finishCallback\":" + finish + "}");
        SpeechTestSupport.await(() -> heard >= mic.length, js.calls);
        js.call("stopAndSendToVoicePrint");
        return js.await(finish).getJSONObject(0);
    }

    @Test
    public void registersValidatesIdentifiesAndDeletes() throws Exception {
        js.call("initVoicePrint", "{\"voicePrintHost\":\"127.0.0.1:" + server.getPort() + "\",\"userId\":\"alice\",\"resultCallback\":1}");
        assertEquals("[0]", js.await(1).toString());

        assertTrue(take("register", "alice", speech("en-us+m3", ENROL), 10).getBoolean("result"));
        assertTrue(take("register", "bob", speech("en+f3", ENROL), 11).getBoolean("result"));
        assertTrue(take("validate", "alice", speech("en-us+m3", CHECK), 12).getBoolean("result"));
        assertEquals("bob", take("identify", "", speech("en+f3", CHECK), 13).getString("id"));
        assertEquals("[\"VOICEPRINT_RECOGNIZING\"]", js.results(2).get(0).toString());
        assertFalse(js.results(3).isEmpty());

        js.call("deleteVoicePrint", "{\"userId\":\"alice\",\"finishCallback\":14}");
        assertTrue(js.await(14).getJSONObject(0).getBoolean("result"));
        assertEquals("UNKNOWN_ID", take("validate", "alice", speech("en-us+m3", CHECK), 15).getString("error"));
    }
}
