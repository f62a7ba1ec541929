package com.telvolor.android.livesdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds. A sound is loaded on its first request and played once loading has
 * completed; later requests play the loaded sound at once.
 */
class LiveSoundPoolPlayer {
    private final Context context;
    private final SoundPool soundPool;
    /** Raw resource id to SoundPool sound id. */
    private final SparseIntArray sounds = new SparseIntArray();

    LiveSoundPoolPlayer(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                if (status == 0) {
                    pool.play(soundId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
    }

    synchronized void playShortResource(int rawResId) {
        int soundId = sounds.get(rawResId);
        if (soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
            return;
        }
        sounds.put(rawResId, soundPool.load(context, rawResId, 1));
    }

    synchronized void release() {
        soundPool.release();
        sounds.clear();
    }
}
