package com.fh.hdutil;

import com.Util.UDPClientVideo;
import com.Util.UDPServerGPS;

/**
 * Closes the board's UDP receivers (video frames and reports) and drops their listeners at app
 * exit. The command client (UDPClientGPS) is closed on its own.
 */
public class UDPClientManager {

    public static void release() {
        UDPClientVideo.getInstance().closeUdp();
        UDPClientVideo.getInstance().releaseListener();
        UDPServerGPS.getInstance().closeUdp();
        UDPServerGPS.getInstance().releaseListener();
    }
}
