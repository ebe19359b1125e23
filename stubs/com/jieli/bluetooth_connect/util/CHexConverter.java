// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): hex dump of bytes.
package com.jieli.bluetooth_connect.util;

public class CHexConverter {

    public static String byte2HexStr(byte[] data) {
        if (data == null) return "";
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
