// Stand-in for the JieLi DV SDK class (not served by any registry): the SDK's log, written to
// android.util.Log.
package com.jieli.lib.dv.control.utils;

import android.util.Log;

public class Dlog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
