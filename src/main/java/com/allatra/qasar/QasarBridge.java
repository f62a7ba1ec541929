/*
 * Exposes methods to JavaScript in a WebView and plays audio for the page on two MediaPlayers, one
 * for ordinary clips and one for background audio. Each start call hands its player and URL to an
 * AudioPlayTask. The player starts in its own prepared listener, and on completion the bridge runs
 * the page's matching stop call. sendCallback returns results to the page through
 * NativeBridge.resultForCallback. The recognition methods only log.
 */
package com.allatra.qasar;

import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.allatra.service.AudioPlayTask;

import timber.log.Timber;

public class QasarBridge {
    /**
     * Supplies the Context given to AudioPlayTask and receives every JavaScript call this class
     * runs.
     */
    private final WebView webView;
    private MediaPlayer player;
    private MediaPlayer bgPlayer;

    public QasarBridge(WebView webView) {
        this.webView = webView;
        player = new MediaPlayer();
        bgPlayer = new MediaPlayer();
        // Playback begins here once the player reports prepared, not in playStart itself.
        player.setOnPreparedListener(mp -> {
            if (mp == player) {
                player.start();
            }
        });
        bgPlayer.setOnPreparedListener(mp -> {
            if (mp == bgPlayer) {
                bgPlayer.start();
            }
        });
        // When a clip ends, the page's playingInstance for that command is told to stop, keeping
        // the page's state in step with the native player.
        player.setOnCompletionListener(mp -> webView.loadUrl("javascript:playAudioCommand.playingInstance.stop();"));
        bgPlayer.setOnCompletionListener(mp -> webView.loadUrl("javascript:playBackgroundAudioCommand.playingInstance.stop();"));
        Timber.i("Constr Javascr");
    }

    @JavascriptInterface
    public void initApp(final String appId,
                        final String callback,
                        final String kerversion,
                        final String currentVersion,
                        final int screenwidth,
                        final int screenHeight){
    }


    @JavascriptInterface
    public void log(final String log){
        Timber.tag("AllatraWeb").i(log);
    }

    @JavascriptInterface
    public void playStart(final String url){
        Timber.tag("Javascript").i(url);
        // A new task per call, but always the same foreground player; the third argument is an
        // empty string.
        new AudioPlayTask(webView.getContext(), player,"").execute(url);
    }

    @JavascriptInterface
    public void playStop(){
        Timber.tag("Javascript").i("playStop");
        player.stop();
    }
    @JavascriptInterface
    public void bgPlayStart(final String url){
        Timber.tag("Javascript").i(url);
        // Same as playStart, but on the background player, so the two can sound at once.
        new AudioPlayTask(webView.getContext(), bgPlayer,"").execute(url);
    }

    @JavascriptInterface
    public void bgPlayStop(){
        Timber.tag("Javascript").i("playStop");
        bgPlayer.stop();
    }

    @JavascriptInterface
    public void startRecognition(){
        Timber.tag("Javascript").i("startRecognition");
    }

    @JavascriptInterface
    public void tapToStop(){
        Timber.tag("Javascript").i("tapToStop");
    }

    @JavascriptInterface
    public void stopRecognition(){
        Timber.tag("Javascript").i("stopRecognition");
    }

    @JavascriptInterface
    public void setRecGrammar(final String grammar){
        Timber.tag("Javascript").i("SetRecGrammar: %s", grammar);
    }

    @JavascriptInterface
    public void sendCallback(final int nonce, final String jsonResults){
        Timber.tag("Javascript").v("sending callback: %s %s", nonce, jsonResults);
        // nonce 7 with jsonResults {"a":1} gives javascript:NativeBridge.resultForCallback(7,
        // [{"a":1}]); the text goes in as is, so a comma-separated list becomes several array
        // elements.
        String call = String.format("javascript:NativeBridge.resultForCallback(%s, [%s])",nonce, jsonResults);
        webView.loadUrl(call);
    }
}
