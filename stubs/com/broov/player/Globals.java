/*
 * Stand-in for the native FFmpeg/SDL video player's settings (com.broov.player), which can't be
 * had; its native libraries are not rebuilt. Only the members VideoPlayer calls.
 */
package com.broov.player;

public class Globals {
    public static String fileName;

    public static void LoadNativeLibraries() {
    }
}
