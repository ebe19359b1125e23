// Stand-in for the JieLi RCSP SDK class (not served by any registry): CRC-16 of stream frames and files.
package com.jieli.jl_rcsp.util;

public class CryptoUtil {

    /**
     * CRC-16/CCITT (polynomial 0x1021, MSB first, no final xor) starting from init.
     */
    public static short CRC16(byte[] data, short init) {
        int crc = init & 0xFFFF;
        if (data == null) return (short) crc;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return (short) crc;
    }
}
