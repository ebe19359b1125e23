// Stand-in for the JieLi OTA SDK class (not served by any registry): link events during an OTA, all optional.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

public abstract class BtEventCallback {
    /**
     * status: 0 disconnected, 1 connecting, 2 connected.
     */
    public void onConnection(BluetoothDevice device, int status) {
    }
}
