package com.Util.ble;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

/**
 * Bluetooth events that BluetoothHelper hands to the screens. Override only what is needed.
 */
public abstract class BluetoothEventListener {

    public void onAdapterStatus(boolean enable) {
    }

    public void onBtDiscoveryStatus(boolean ble, boolean start) {
    }

    public void onBtDiscovery(BluetoothDevice device, BleScanMessage bleMessage) {
    }

    // status: 0 disconnected, 1 connecting, 2 connected (BluetoothProfile.STATE_*).
    public void onConnection(BluetoothDevice device, int status) {
    }
}
