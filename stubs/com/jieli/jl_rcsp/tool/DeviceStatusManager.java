// Stand-in for the JieLi RCSP SDK class (not served by any registry): RCSP frame size limits. The devices of this
// stand-in do not report theirs, so every device gets the same limit.
package com.jieli.jl_rcsp.tool;

import android.bluetooth.BluetoothDevice;

public class DeviceStatusManager {
    private static final int MAX_FRAME_SIZE = 4096;
    private static volatile DeviceStatusManager instance;

    public static DeviceStatusManager getInstance() {
        if (instance == null) {
            synchronized (DeviceStatusManager.class) {
                if (instance == null) {
                    instance = new DeviceStatusManager();
                }
            }
        }
        return instance;
    }

    /**
     * Largest frame the device takes.
     */
    public int getMaxReceiveMtu(BluetoothDevice device) {
        return MAX_FRAME_SIZE;
    }

    /**
     * Largest frame accepted from the device.
     */
    public int getMaxCommunicationMtu(BluetoothDevice device) {
        return MAX_FRAME_SIZE;
    }
}
