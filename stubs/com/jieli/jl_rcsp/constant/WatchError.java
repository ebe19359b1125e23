// Stand-in for the JieLi RCSP SDK class (not served by any registry): texts of the error codes the streaming and RCSP code use.
package com.jieli.jl_rcsp.constant;

public class WatchError {

    public static String getErrorDesc(int code) {
        switch (code) {
            case 4097:
                return "Invalid parameter.";
            case 4100:
                return "Operation failed.";
            case 4352:
                return "Already in the transmission process.";
            case 4353:
                return "The device does not support streaming transfer.";
            case 8192:
                return "Device is disconnected.";
            case 8193:
                return "Peripheral is not in the transfer.";
            case 12288:
                return "Failed to send data.";
            case 12289:
                return "Response data is error.";
            case 12290:
                return "Waiting for reply timeout.";
            case 12293:
                return "Device replied a bad state.";
            case 12544:
                return "Frame CRC check failed.";
            case 16387:
                return "Base frame is lost.";
            default:
                return "Unknown error(" + code + ").";
        }
    }
}
