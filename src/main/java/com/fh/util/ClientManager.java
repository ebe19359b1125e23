package com.fh.util;

import com.jieli.lib.dv.control.DeviceClient;

/**
 * Holds the one device client of the Wi-Fi (CTP) link. getClient() builds it on first use;
 * release() closes it and drops it, so the next getClient() starts from a new one.
 */
public class ClientManager {

    private static DeviceClient sClient;

    public static synchronized DeviceClient getClient() {
        if (sClient == null) {
            sClient = new DeviceClient();
        }
        return sClient;
    }

    public static synchronized void release() {
        if (sClient != null) {
            sClient.close();
            sClient = null;
        }
    }
}
