package com.fh.util;

import java.util.Locale;

public class Common {

    /** Manual (stick) control mode; while set, MotionView ignores the phone's sensors. */
    private static boolean isManualmode = false;

    public static boolean isManualmode() {
        return isManualmode;
    }

    /**
     * Seconds as "HH:mm:ss", for example 3725 gives "01:02:05".
     */
    public static String intToTime(int second) {
        return String.format(Locale.US, "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
    }

    /**
     * Seconds as "mm:ss", with the hours in front only when there are any: 65 gives "01:05",
     * 3725 gives "1:02:05".
     */
    public static String intToTime2(int second) {
        if (second >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
        }
        return String.format(Locale.US, "%02d:%02d", second / 60, second % 60);
    }
}
