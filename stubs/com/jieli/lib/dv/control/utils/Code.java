// Stand-in for the JieLi DV SDK class (not served by any registry): send result codes of the CTP
// client and a text for an error type a device reports (only logged; the app handles the error
// types it knows by number).
package com.jieli.lib.dv.control.utils;

public class Code {
    /** The request was written to the device. */
    public static final int SEND_SUCCESS = 1;
    /** Not connected, or the write failed. */
    public static final int SEND_FAILED = -1;

    public static String getCodeDescription(int code) {
        return "error type " + code;
    }
}
