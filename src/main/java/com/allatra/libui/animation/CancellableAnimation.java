package com.allatra.libui.animation;

/**
 * An animation that can settle where it stands when it is stopped before its end.
 */
public interface CancellableAnimation {
    void onAnimationCancel();
}
