/*
 * Stand-in for the native video player's surface (com.broov.player): a plain black view; nothing
 * is drawn into it.
 */
package com.broov.player;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class GLSurfaceView_SDL extends View {

    public GLSurfaceView_SDL(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void setRenderer(DemoRenderer renderer) {
    }
}
