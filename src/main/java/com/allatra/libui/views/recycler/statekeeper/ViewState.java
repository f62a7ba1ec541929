/*
 * Base for per-slot view state: holds the slot position used for adapter notifications and a pause
 * flag that subclasses check.
 */
package com.allatra.libui.views.recycler.statekeeper;

public abstract class ViewState<T> {

    int[] relativePosition;
    protected boolean isPaused = false;

    void pause() {
        isPaused = true;
    }

    void resume() {
        isPaused = false;
    }

    abstract void onStateChanged(T view);

    abstract void restoreState(T view);
}
