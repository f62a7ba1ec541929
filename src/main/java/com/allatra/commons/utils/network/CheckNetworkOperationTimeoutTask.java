package com.allatra.commons.utils.network;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watchdog of a connection: unless stopped within the given time, it disconnects the connection,
 * so a hung connect or read fails. It may be started again after a stop.
 */
public class CheckNetworkOperationTimeoutTask {
    /**
     * One daemon timer for all connections, so a watchdog that is never stopped costs nothing.
     */
    private static final Timer TIMER = new Timer("network-timeout", true);

    private final HttpURLConnection connection;
    private TimerTask task;

    public CheckNetworkOperationTimeoutTask(HttpURLConnection connection) {
        this.connection = connection;
    }

    public synchronized void start(int timeoutMillis) {
        stop();
        task = new TimerTask() {
            @Override
            public void run() {
                connection.disconnect();
            }
        };
        TIMER.schedule(task, timeoutMillis);
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
