// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): log lines go to android.util.Log.
package com.jieli.bluetooth_connect.util;

import android.util.Log;

public class JL_Log {

    public static void d(String tag, String method, String msg) {
        Log.d(tag, method + ": " + msg);
    }

    public static void i(String tag, String method, String msg) {
        Log.i(tag, method + ": " + msg);
    }

    public static void w(String tag, String method, String msg) {
        Log.w(tag, method + ": " + msg);
    }

    public static void e(String tag, String method, String msg) {
        Log.e(tag, method + ": " + msg);
    }
}
