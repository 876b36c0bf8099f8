/*
 * Turns milliseconds into the clock text of the transport controls, dropping the sub-second part.
 */
package com.mivorio.dev845013.app1023658;

import java.util.Locale;

/**
 * Formats a track time for the transport controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; negative times read as 0:00. */
    public static String format(int millis) {
        // For example, 3,725,999 ms is 3725 s, which gives 1 h, 2 min and 5 s, or "1:02:05";
        // 59,999 ms gives "0:59".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
