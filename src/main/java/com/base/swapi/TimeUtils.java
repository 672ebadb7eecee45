package com.base.swapi;

/**
 * Writes durations out in words.
 */
public class TimeUtils {

    /**
     * A duration as days, hours, minutes and seconds, e.g. 90061000 gives
     * "1 day, 1 hour, 1 minute, 1 second".
     */
    public static String millisToLongDHMS(long millis) {
        long seconds = millis / 1000;
        return unit(seconds / 86400, "day") + ", " + unit(seconds / 3600 % 24, "hour") + ", "
                + unit(seconds / 60 % 60, "minute") + ", " + unit(seconds % 60, "second");
    }

    private static String unit(long count, String name) {
        return count + " " + name + (count == 1 ? "" : "s");
    }
}
