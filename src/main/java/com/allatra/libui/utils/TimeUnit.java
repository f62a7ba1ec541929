package com.allatra.libui.utils;

/**
 * A duration. In JSON it is a number of seconds (as cocos-style action durations are; the unit is
 * not in the sources); in code, milliseconds.
 */
public class TimeUnit {
    private final long millis;

    public TimeUnit(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
