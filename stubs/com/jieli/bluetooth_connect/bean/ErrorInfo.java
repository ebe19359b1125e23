// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): texts of its error codes.
package com.jieli.bluetooth_connect.bean;

public class ErrorInfo {

    public static String getErrDesc(int code) {
        switch (code) {
            case 11:
                return "Missing Bluetooth connect permission.";
            case 12:
                return "Failed to connect spp. ";
            default:
                return "Unknown error(" + code + ").";
        }
    }
}
