package com.Util;

import com.jieli.lib.dv.control.player.RealtimeStream;

/**
 * Holds the one live stream of the device link. getInstance(netMode) hands out the stream for the
 * device's net mode (0 TCP, 1 UDP), making a new one when there is none or the mode changed;
 * release() closes it and forgets it.
 */
public class LiveStreamManager {

    private static RealtimeStream sStream;
    private static int sNetMode = -1;

    public static synchronized RealtimeStream getInstance(int netMode) {
        if (sStream == null || sNetMode != netMode) {
            if (sStream != null) {
                sStream.close();
            }
            sStream = new RealtimeStream(netMode);
            sNetMode = netMode;
        }
        return sStream;
    }

    public static synchronized void release() {
        if (sStream != null) {
            sStream.close();
            sStream = null;
            sNetMode = -1;
        }
    }
}
