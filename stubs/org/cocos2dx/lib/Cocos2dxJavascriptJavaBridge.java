/*
 * Stand-in for the cocos2d-x engine's JavaScript bridge (org.cocos2dx.lib), which is not rebuilt:
 * there is no Cocos scene, so a script handed to the Cocos side is logged.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static int evalString(String value) {
        Log.i("Cocos2dxJavascript", value);
        return 0;
    }
}
