// Stand-in for the JieLi OTA SDK class (not served by any registry): log lines go to android.util.Log.
package com.jieli.jl_bt_ota.util;

import android.util.Log;

public class JL_Log {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
