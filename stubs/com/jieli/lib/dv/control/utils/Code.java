// Stand-in for the JieLi DV SDK class (not served by any registry): send result codes of the CTP
// client and readable text for the error types a device reports.
package com.jieli.lib.dv.control.utils;

public class Code {
    /** The request was written to the device. */
    public static final int SEND_SUCCESS = 1;
    /** Not connected, or the write failed. */
    public static final int SEND_FAILED = -1;

    public static String getCodeDescription(int code) {
        switch (code) {
            case 0:
                return "success";
            case 16:
                return "device has no rear camera";
            case 17:
                return "failed to open the real-time stream";
            default:
                return "error type " + code;
        }
    }
}
