/*
 * String values for ExoView.setState. Source retention means the annotation only marks parameters;
 * the empty value is never applied.
 */
package com.allatra.libui.views.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PlayerState {
    String PlayerStateUndefined = "";

    String PlayerStatePlay = "play";

    String PlayerStatePause = "pause";

    String PlayerStateStop = "stop";

    String PlayerStateRelease = "release";
}
