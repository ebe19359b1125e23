// Stand-in for the JieLi RCSP SDK class (not served by any registry): log lines go through the connection SDK's JL_Log.
package com.jieli.jl_rcsp.util;

public class JL_Log {

    public static void d(String tag, String method, String msg) {
        com.jieli.bluetooth_connect.util.JL_Log.d(tag, method, msg);
    }

    public static void i(String tag, String method, String msg) {
        com.jieli.bluetooth_connect.util.JL_Log.i(tag, method, msg);
    }

    public static void w(String tag, String method, String msg) {
        com.jieli.bluetooth_connect.util.JL_Log.w(tag, method, msg);
    }

    public static void e(String tag, String method, String msg) {
        com.jieli.bluetooth_connect.util.JL_Log.e(tag, method, msg);
    }
}
