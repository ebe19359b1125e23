// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): one BLE write and its callback.
package com.jieli.bluetooth_connect.bean.ble;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.interfaces.callback.OnWriteDataCallback;

import java.util.UUID;

public class BleSendParam {
    private final BluetoothDevice device;
    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final byte[] data;
    private final OnWriteDataCallback callback;

    public BleSendParam(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, byte[] data, OnWriteDataCallback callback) {
        this.device = device;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.data = data;
        this.callback = callback;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getData() {
        return data;
    }

    public OnWriteDataCallback getCallback() {
        return callback;
    }
}
