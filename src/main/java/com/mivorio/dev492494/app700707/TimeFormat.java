package com.mivorio.dev492494.app700707;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {}

    /**
     * Formats a time in milliseconds as minutes and two-digit seconds ("m:ss"; 75 s gives "1:15",
     * an hour gives "60:00"). Negative times (no position) give "0:00".
     */
    public static String format(int millis) {
        // Integer division drops the milliseconds (1999 ms gives "0:01"), and minutes are never
        // capped at 59.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
