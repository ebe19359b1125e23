// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): SPP channel events.
package com.jieli.bluetooth_connect.interfaces.listener;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface OnBtSppListener {
    /**
     * status: 0 disconnected, 1 connecting, 2 connected.
     */
    void onSppConnection(BluetoothDevice device, UUID uuid, int status);

    void onSppDataNotify(BluetoothDevice device, UUID uuid, byte[] data);

    void onSwitchSppDevice(BluetoothDevice device);
}
