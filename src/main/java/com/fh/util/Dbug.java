package com.fh.util;

import android.util.Log;

/**
 * Log wrapper used across the app and the in-tree stream library. Every call goes to
 * android.util.Log while debugging is open; openOrCloseDebug(false) silences all of them.
 */
public class Dbug {

    private static boolean isDebug = true;

    public static void openOrCloseDebug(boolean open) {
        isDebug = open;
    }

    public static void v(String tag, String msg) {
        if (isDebug) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isDebug) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) Log.e(tag, msg);
    }
}
