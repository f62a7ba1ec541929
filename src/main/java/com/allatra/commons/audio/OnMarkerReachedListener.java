package com.allatra.commons.audio;

import android.media.AudioTrack;

import rx.functions.Action1;

/**
 * Runs the action when the track reaches its notification marker; periodic updates are ignored.
 */
public class OnMarkerReachedListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    private final Action1<AudioTrack> onMarkerReached;

    public OnMarkerReachedListener(Action1<AudioTrack> onMarkerReached) {
        this.onMarkerReached = onMarkerReached;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        onMarkerReached.call(track);
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
    }
}
