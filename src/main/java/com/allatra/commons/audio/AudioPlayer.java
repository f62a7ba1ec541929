package com.allatra.commons.audio;

import rx.functions.Action1;
import rx.functions.Action2;

/**
 * A player of one audio source. Results go to the listeners: 0 for success, other codes for
 * failures.
 */
public interface AudioPlayer {
    void loadFile(String path);

    void loadAsset(String path);

    void play();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    int getPosition();

    int getDuration();

    void setOnLoadFinish(Action1<Integer> onLoadFinish);

    void setOnFinish(Action1<Integer> onFinish);

    void setProgressListener(Action2<Integer, Integer> progressListener, Integer period);
}
