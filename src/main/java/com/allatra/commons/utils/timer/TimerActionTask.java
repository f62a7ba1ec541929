package com.allatra.commons.utils.timer;

import java.util.TimerTask;

import rx.functions.Action0;

/**
 * A timer task that runs the action.
 */
public class TimerActionTask extends TimerTask {
    private final Action0 action;

    public TimerActionTask(Action0 action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.call();
    }
}
