// Stand-in for the JieLi RCSP SDK class (not served by any registry): device comparison and formatting.
package com.jieli.jl_rcsp.util;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.ConnectUtil;

import java.util.Locale;

public class RcspUtil {

    public static boolean deviceEquals(BluetoothDevice device1, BluetoothDevice device2) {
        return BluetoothUtil.deviceEquals(device1, device2);
    }

    public static String formatInt(int value) {
        return String.format(Locale.ENGLISH, "0x%X", value);
    }

    public static String formatString(String format, Object... args) {
        return ConnectUtil.formatString(format, args);
    }
}
