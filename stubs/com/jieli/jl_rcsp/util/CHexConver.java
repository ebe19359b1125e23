// Stand-in for the JieLi RCSP SDK class (not served by any registry): byte and hex helpers.
package com.jieli.jl_rcsp.util;

import com.jieli.bluetooth_connect.util.CHexConverter;

public class CHexConver {

    public static String byte2HexStr(byte[] data) {
        return CHexConverter.byte2HexStr(data);
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static boolean checkBitValue(byte value, int bit) {
        return ((value >> bit) & 0x01) == 1;
    }

    /**
     * Big-endian: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] int2byte2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
