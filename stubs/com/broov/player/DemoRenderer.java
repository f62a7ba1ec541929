/*
 * Stand-in for the native video player's renderer (com.broov.player); the renderer is not rebuilt
 * and renders nothing.
 */
package com.broov.player;

public class DemoRenderer {

    public DemoRenderer(GLSurfaceView_SDL surfaceView, Object player) {
    }

    public void setSurfaceView(GLSurfaceView_SDL surfaceView) {
    }

    public void play() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void exit() {
    }

    public void exitApp() {
    }
}
