/*
 * Stand-in for the native video player's audio thread (com.broov.player); there is no native audio
 * output.
 */
package com.broov.player;

import android.app.Activity;

public class AudioThread {
    public AudioThread(Activity activity) {
    }
}
