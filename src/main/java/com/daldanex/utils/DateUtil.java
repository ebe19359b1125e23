package com.daldanex.utils;

import java.util.Locale;

public class DateUtil {

    /**
     * Formats a duration in milliseconds as "mm:ss", e.g. 185000 gives "03:05". Minutes are not
     * wrapped into hours, so 3725000 gives "62:05".
     */
    public static String getTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
