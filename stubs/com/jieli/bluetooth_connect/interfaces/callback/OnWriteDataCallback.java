// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): outcome of a BLE write.
package com.jieli.bluetooth_connect.interfaces.callback;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface OnWriteDataCallback {
    void onBleResult(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean isSuccess, int reason);
}
