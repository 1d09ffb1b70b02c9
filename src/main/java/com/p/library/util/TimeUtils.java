package com.p.library.util;

/**
 * Formats a second count as clock text.
 */
public class TimeUtils {

    public static String formatDuration(long duration) {
        // Duration is in seconds: 3725 gives 1 h, 2 min, 5 s, shown as "1:02:05", while under an
        // hour the result is "MM:SS".
        int hour = (int) (duration / 3600);
        int minute = (int) ((duration - hour * 3600) / 60);
        int second = (int) ((duration - hour * 3600) % 60);
        return (hour > 0 ? hour + ":" : "") + (minute > 9 ? minute : "0" + minute) + ":" + (second > 9 ? second : "0" + second);
    }
}
