package com.allatra;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.utils.cache.CacheUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.allatra.commons.CommonsTestSupport.serve;
import static com.allatra.commons.CommonsTestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video, audio, network and file cache, preferences, SQL, cached files' content provider. */
public class MediaAndDataTest extends AppTest {
    private final List<HttpServer> servers = new ArrayList<>();

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    private HttpServer started(HttpServer server) {
        servers.add(server);
        return server;
    }

    /** Answers GET with a JSON body, POST with the body it got, "/missing" with 404. */
    private HttpServer echo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestMethod().equals("POST") ? exchange.getRequestBody().readAllBytes()
                    : q("{'a':[1, 'x']}").getBytes();
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return started(server);
    }

    private VideoView video() {
        ViewGroup root = root();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof VideoView) return (VideoView) root.getChildAt(i);
        }
        return null;
    }

    private ViewGroup root() {
        return (ViewGroup) activity.getActivityHelper().getView().getParent();
    }

    /** 200 ms of silence. */
    private static byte[] wav() {
        ByteBuffer wav = ByteBuffer.allocate(44 + 3200).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 3200).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(3200);
        return wav.array();
    }

    /** A loopback video in a native view over the page: load callback, play/pause/stop, hide/unhide, finish, release. */
    @Test
    public void videoFromLoopbackPlaysInANativeViewOverThePageAsThePageCommands() throws Exception {
        String url = url(started(serve(new byte[64])), "/clip.mp4");
        int id = js.createPlayer(q("{'playerType':'VideoPlayer','url':'" + url + "','left':10,'top':20,'width':160,"
                + "'height':90,'zOrder':1,'displayMode':'other','loadFinishCallback':11,'finishCallback':12}"));
        String player = q("{'playerType':'VideoPlayer','playerId':" + id + "}");
        js.play(player);
        assertEquals("101", answer(12)); // played before it was ready
        await(() -> video() != null && video().getWidth() > 0);

        VideoView video = video();
        ShadowVideoView shadow = shadowOf(video);
        WebView web = activity.getActivityHelper().getView();
        assertTrue(root().indexOfChild(video) > root().indexOfChild(web));
        assertEquals(160, video.getWidth());
        assertEquals(web.getLeft() + 10, video.getLeft());
        assertEquals(64, new File(shadow.getVideoPath()).length());
        assertEquals("0", answer(11));

        js.play(player);
        run(20);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        js.pause(player);
        js.hide(player);
        run(20);
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(View.GONE, video.getVisibility());
        js.unhide(player);
        js.stop(player);
        js.play(player);
        run(20);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        page().clear();
        assertEquals("0", answer(12)); // at the end of the video

        js.release(player);
        run(20);
        assertNull(video());
    }

    @Test
    public void aRangeWithAVolumePlayedBeforeTheVideoIsReadyAnswersNotReady() throws Exception {
        String url = url(started(serve(new byte[64])), "/clip.mp4");
        int id = js.createPlayer(q("{'playerType':'VideoPlayer','url':'" + url + "','left':10,'top':20,'width':160,"
                + "'height':90,'zOrder':1,'displayMode':'other','loadFinishCallback':11,'finishCallback':12}"));
        js.playSeek(q("{'playerType':'VideoPlayer','playerId':" + id + ",'start':0,'end':100,'volume':50}"));
        assertEquals("101", answer(12));
    }

    /** A loopback WAV in javaBridge's audio player: init/load/progress/finish callbacks, reached through commons' AudioCore. */
    @Test
    public void audioFromLoopbackReportsLoadProgressAndFinishAndIsReachedThroughTheCommonsAudioCore() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String url = url(started(serve(wav())), "/tone.wav");
        int id = js.createPlayer(q("{'playerType':'AudioPlayer','initCallback':20,'url':'" + url
                + "','loadFinishCallback':21,'finishCallback':22,'progressCallback':23}"));
        assertEquals(String.valueOf(id), answer(20));
        assertEquals("0", answer(21));

        String player = q("{'playerType':'AudioPlayer','playerId':" + id + "}");
        js.play(player);
        run(20);
        ShadowMediaPlayer shadow = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        LibCommonsCore.getAudioCore().pause(id);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());

        js.play(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(answer(23).endsWith(", 200"));
        assertEquals("0", answer(22));

        js.release(player);
        run(20);
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        LibCommonsCore.getAudioCore().play(id);
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    /** getJSON, networkGetString, sendJSON answer with the server's data; a failed request with an error code. */
    @Test
    public void networkRequestsAnswerThePageWithTheServersDataOrAnErrorCode() throws Exception {
        HttpServer server = echo();
        js.getJSON(q("{'url':'" + url(server, "/data.json") + "','resultCallback':31}"));
        assertTrue(answer(31).startsWith(q("{'a':[1, 'x']},0,")));
        js.networkGetString(q("{'url':'" + url(server, "/text") + "','resultCallback':32,'skipCached':true}"));
        assertTrue(answer(32).startsWith(JSONObject.quote(q("{'a':[1, 'x']}")) + ",0,"));
        js.sendJSON(q("{'url':'" + url(server, "/post") + "','jsonToSend':'{\\'b\\':2}','resultCallback':33}"));
        assertTrue(answer(33).startsWith(q("{'b':2},0,")));

        String missing = url(server, "/missing");
        js.getJSON(q("{'url':'" + missing + "','resultCallback':34}"));
        assertEquals(JSONObject.quote(missing) + ",1", answer(34));
    }

    /** getFile caches, replaceCachedFile reports its file, deleteCachedItem and clearCache remove cached files. */
    @Test
    public void fileCacheKeepsFetchedAndReplacedFilesUntilDeletedOrCleared() throws Exception {
        HttpServer server = echo();
        String fetched = url(server, "/file.bin");
        js.getFile(q("{'url':'" + fetched + "','resultCallback':35}"));
        assertTrue(answer(35).startsWith(JSONObject.quote(fetched) + ",0,"));
        File fetchedFile = new File(CacheUtils.getFilePath(null, fetched));

        File source = new File(activity.getFilesDir(), "recorded.wav");
        Files.write(source.toPath(), wav());
        String replaced = url(server, "/recorded.wav");
        js.replaceCachedFile(q("{'url':'" + replaced + "','filePath':'" + source + "','deleteSource':true,'resultCallback':36}"));
        File replacedFile = new File(CacheUtils.getFilePath(null, replaced));
        assertEquals(JSONObject.quote(replacedFile.getPath()) + ",0,null", answer(36));
        assertArrayEquals(wav(), Files.readAllBytes(replacedFile.toPath()));
        assertFalse(source.exists());

        js.deleteCachedItem(q("{'url':'" + fetched + "'}"));
        assertFalse(fetchedFile.exists());
        assertTrue(replacedFile.exists());
        js.clearCache(q("{'resultCallback':37}"));
        await(() -> page().stream().anyMatch(script -> script.endsWith("resultForCallback(37)")));
        assertFalse(replacedFile.exists());
    }

    /** Preferences set and read by collection and one by one, cleared; app config values. */
    @Test
    public void preferencesAndAppConfigAnswerThePage() {
        js.putCollection(q("[{'valueType':'string','key':'name','value':'Ann'},{'valueType':'integer','key':'age','value':7},"
                + "{'valueType':'long','key':'big','value':12345678901},{'valueType':'boolean','key':'ok','value':true}]"));
        assertEquals(q("{'name':'Ann','age':7,'big':12345678901,'ok':true}"), js.getCollection(q("[{'valueType':'string',"
                + "'key':'name'},{'valueType':'integer','key':'age'},{'valueType':'long','key':'big'},{'valueType':'boolean','key':'ok'}]")));
        js.putString(q("{'key':'s','value':'v'}"));
        js.putInteger(q("{'key':'i','value':3}"));
        js.putLong(q("{'key':'l','value':9876543210}"));
        js.putBoolean(q("{'key':'b','value':true}"));
        assertEquals("v", js.getString(q("{'key':'s'}")));
        assertEquals(3, js.getInteger(q("{'key':'i'}")));
        assertEquals(9876543210L, js.getLong(q("{'key':'l'}")));
        assertTrue(js.getBoolean(q("{'key':'b'}")));
        js.clearLocalPreferences();
        assertEquals("", js.getString(q("{'key':'name'}")));

        assertEquals("1", js.getAppConfigValue(q("{'key':'spid'}")));
        assertEquals("1", js.getAppConfigValue(q("{'key':'build_version'}")));
        assertEquals("", js.getAppConfigValue(q("{'key':'no_such_key'}")));
    }

    /** executeSQLs, insert and update through javaBridge, then selects answer the page; a bad write answers 1. */
    @Test
    public void sqlWritesThroughTheBridgeAreSelectedBackToThePage() throws Exception {
        js.updateOrInsert(q("{'resultCallback':51,'table':'words','executeSQLs':['create table words (id text primary key,"
                + " word text, raw text)'],'dbFields':{'id':'json.id','word':'json.word','raw':'json'},"
                + "'data':[{'id':'a','word':'one'},{'id':'b','word':'two'}]}"));
        assertEquals("0", answer(51));
        js.updateOrInsert(q("{'resultCallback':52,'queries':{'w':{'table':'words','insertMap':true,"
                + "'dbFields':{'id':'#key','word':'json.word'},'data':{'b':{'word':'three'}}}}}"));
        assertEquals("0", answer(52));
        js.updateOrInsert(q("{'resultCallback':53,'table':'nothing','dbFields':{'x':'json.x'},'data':[{'x':1}]}"));
        assertEquals("1", answer(53));

        js.selectSQL(q("{'resultCallback':54,'sql':'select id, word, raw from words order by id'}"));
        assertEquals(q("{'values':[['a','one','{\\'id\\':\\'a\\',\\'word\\':\\'one\\'}'],['b','three',null]]},0"), answer(54));
        js.selectSQL(q("{'resultCallback':55,'queries':{'w':{'sql':'select id, word from words','mapKeyField':'id'},"
                + "'bad':{'sql':'select * from nothing'}}}"));
        assertEquals(q("{'w':{'errorCode':0,'result':{'values':{'a':['one'],'b':['three']}}},'bad':{'errorCode':1}},0"), answer(55));
    }

    /** A cached image's content:// URI from getImage opens through the ContentResolver. */
    @Test
    public void cachedImageIsOpenedThroughTheContentProviderByItsContentUri() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        js.getImage(q("{'url':'" + url(started(serve(image)), "/picture.png") + "','resultCallback':61}"));
        JSONArray answer = new JSONArray("[" + answer(61) + "]");
        assertEquals(0, answer.getInt(1));
        String uri = answer.getString(0);
        assertTrue(uri.startsWith(AllatraTalkCore.getAuthorityUri() + "/"));
        // not closed: Robolectric's close of a ParcelFileDescriptor needs java.io opened to it on JDK 17
        InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri));
        assertArrayEquals(image, in.readAllBytes());
    }
}
