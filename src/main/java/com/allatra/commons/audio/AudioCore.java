package com.allatra.commons.audio;

import android.util.SparseArray;

import com.allatra.commons.bridge.pojo.AudioPojo;
import com.allatra.commons.utils.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * Registry of audio players by JavaScript player id. Results go to the result listener as
 * (callback id, code); progress goes to the progress listener as a JSON report
 * {playerId, callback, position, duration}.
 */
public class AudioCore {
    private final SparseArray<AudioPlayer> players = new SparseArray<>();

    private Action2<Integer, Integer> resultListener;
    private Action1<String> progressListener;

    /**
     * Either may be null, e.g. while the activity is paused; results of that time are dropped.
     */
    public void registerResultListeners(Action2<Integer, Integer> resultListener, Action1<String> progressListener) {
        this.resultListener = resultListener;
        this.progressListener = progressListener;
    }

    public void registerPlayer(int id, AudioPlayer player) {
        players.put(id, player);
    }

    public void unregisterPlayer(int id) {
        players.remove(id);
    }

    /**
     * Creates the player of the given id on first use, then loads the pojo's url into it: a file
     * path when such a file exists, an asset otherwise.
     */
    public void load(int id, AudioPojo pojo) {
        AudioPlayer player = players.get(id);
        if (player == null) {
            player = new BVPlayer();
            registerPlayer(id, player);
        }

        player.setOnLoadFinish(code -> onResult(pojo.loadFinishCallback, code));
        player.setOnFinish(code -> onResult(pojo.finishCallback, code));
        if (pojo.progressCallback != null) {
            player.setProgressListener((position, duration) -> onProgress(id, pojo.progressCallback, position, duration), pojo.progressInterval);
        }

        if (StorageUtils.isFile(pojo.url)) {
            player.loadFile(pojo.url);
        } else {
            player.loadAsset(pojo.url);
        }
    }

    public void play(int id) {
        AudioPlayer player = players.get(id);
        if (player != null) player.play();
    }

    public void pause(int id) {
        AudioPlayer player = players.get(id);
        if (player != null) player.pause();
    }

    public void stop(int id) {
        AudioPlayer player = players.get(id);
        if (player != null) player.stop();
    }

    public void release(int id) {
        AudioPlayer player = players.get(id);
        if (player == null) return;

        player.release();
        unregisterPlayer(id);
    }

    private void onResult(Integer callback, int code) {
        if (callback != null && resultListener != null) resultListener.call(callback, code);
    }

    private void onProgress(int id, int callback, int position, int duration) {
        if (progressListener == null) return;
        try {
            progressListener.call(new JSONObject()
                    .put("playerId", id)
                    .put("callback", callback)
                    .put("position", position)
                    .put("duration", duration)
                    .toString());
        } catch (JSONException ignored) {
            // put() only throws for non-finite numbers.
        }
    }
}
