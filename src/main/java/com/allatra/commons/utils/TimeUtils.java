/*
 * Holds millisecond durations, each built from the one before: DAY is 86,400,000.
 */
package com.allatra.commons.utils;

@SuppressWarnings ("WeakerAccess")
public class TimeUtils {

    public static final long SEC = 1000;
    public static final long MIN = 60 * SEC;
    public static final long HOUR = 60 * MIN;
    public static final long DAY = 24 * HOUR;
}
