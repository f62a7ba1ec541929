/*
 * Stands in for ExoPlayerFactory of ExoPlayer 2.10-2.11, which libui's ExoView calls; the served
 * ExoPlayer 2.14.2 no longer has it and builds players with SimpleExoPlayer.Builder instead.
 */
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }
}
