// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): Bluetooth layer events, all
// optional. Connection status: 0 disconnected, 1 connecting, 2 connected (BluetoothProfile.STATE_*).
package com.jieli.bluetooth_connect.interfaces.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

import java.util.UUID;

public abstract class BluetoothEventCallback {

    public void onAdapterStatus(boolean enable, boolean hasBle) {
    }

    public void onDiscoveryStatus(boolean ble, boolean start) {
    }

    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
    }

    public void onConnection(BluetoothDevice device, int status) {
    }

    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
    }

    public void onSppDataNotification(BluetoothDevice device, UUID sppUUID, byte[] data) {
    }
}
