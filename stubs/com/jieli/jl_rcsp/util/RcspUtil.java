// Stand-in for the JieLi RCSP SDK class (not served by any registry): device comparison and formatting.
package com.jieli.jl_rcsp.util;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class RcspUtil {

    public static boolean deviceEquals(BluetoothDevice device1, BluetoothDevice device2) {
        return device1 != null && device2 != null && device1.getAddress().equals(device2.getAddress());
    }

    public static String formatInt(int value) {
        return String.format(Locale.ENGLISH, "0x%X", value);
    }

    public static String formatString(String format, Object... args) {
        if (args == null || args.length == 0) return format;
        return String.format(Locale.ENGLISH, format, args);
    }
}
