// Stand-in for the JieLi stream SDK class (not served by any registry): text for the error codes
// that the in-tree UdpClientImpl reports.
package com.jieli.lib.stream.udp;

public class UdpClientCode {
    public static String getDescForCode(int code) {
        switch (code) {
            case 1:
                return "UDP socket could not be bound";
            case 2:
                return "UDP connection timed out";
            case 3:
                return "UDP receive failed";
            default:
                return "Unknown error " + code;
        }
    }
}
