package com.allatra.qasar;

import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import com.allatra.commons.CommonsTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** qasarBridge as the page calls it: plays a sound by URL, stops it, and sends callbacks. */
@RunWith(RobolectricTestRunner.class)
public class QasarBridgeTest {
    private static final String PLAYED = "javascript:playAudioCommand.playingInstance.stop();";

    private final List<String> js = new CopyOnWriteArrayList<>();

    private long played() {
        return js.stream().filter(PLAYED::equals).count();
    }

    /** Runs the main looper, its clock going on, for up to 10 s of real time or until the condition holds. */
    private void run(BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void playsByUrlStopsAndSendsCallbacks() throws Exception {
        CommonsTestSupport.startCommons();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        QasarBridge bridge = new QasarBridge(new WebView(RuntimeEnvironment.getApplication()) {
            @Override
            public void loadUrl(String url) {
                js.add(url);
            }
        });
        HttpServer files = CommonsTestSupport.serve("a sound".getBytes());
        try {
            String url = CommonsTestSupport.url(files, "/sound.mp3");
            bridge.playStart(url);
            run(() -> played() > 0);
            assertEquals("played to the end", 1, played());

            // the second time it plays from the cache; stopped, it does not finish
            files.stop(0);
            Field field = QasarBridge.class.getDeclaredField("player");
            field.setAccessible(true);
            MediaPlayer player = (MediaPlayer) field.get(bridge);
            bridge.playStart(url);
            run(player::isPlaying);
            assertTrue("playing from the cache", player.isPlaying());
            bridge.playStop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, played());
        } finally {
            files.stop(0);
        }
        bridge.sendCallback(7, "{\"a\":1}");
        assertTrue(js.contains("javascript:NativeBridge.resultForCallback(7, [{\"a\":1}])"));
    }
}
