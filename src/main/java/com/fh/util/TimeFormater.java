package com.fh.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formats of the app. formatYMD_HMS gives digits only ("yyyyMMddHHmmss"), so the result
 * fits in a file name and the album can sort createTime values as numbers.
 */
public class TimeFormater {

    public static String formatYMD_HMS(long millis) {
        return formatYMD_HMS(new Date(millis));
    }

    public static String formatYMD_HMS(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /**
     * Seconds as "mm:ss", or "HH:mm:ss" from one hour on.
     */
    public static String getTimeFormatValue(int second) {
        if (second >= 3600) {
            return String.format(Locale.US, "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
        }
        return String.format(Locale.US, "%02d:%02d", second / 60, second % 60);
    }

    /**
     * The current time as "yyyy-MM-dd HH:mm:ss" in the zone GMT+offset hours.
     */
    public static String getFormatedDateString(int timeZoneOffset) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", timeZoneOffset)));
        return format.format(new Date());
    }
}
