package com.alrenia.bean;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

/**
 * A Bluetooth device found by the scan, with the advertising data needed to connect to it.
 */
public class ScanDevice {
    private final BluetoothDevice device;
    private final BleScanMessage bleScanMessage;
    private int connectStatus;

    public ScanDevice(BluetoothDevice device, BleScanMessage bleScanMessage) {
        this.device = device;
        this.bleScanMessage = bleScanMessage;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BleScanMessage getBleScanMessage() {
        return bleScanMessage;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }
}
