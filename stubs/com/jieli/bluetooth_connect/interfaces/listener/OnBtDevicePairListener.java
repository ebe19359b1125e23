// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): adapter and bond events.
package com.jieli.bluetooth_connect.interfaces.listener;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.jieli.bluetooth_connect.bean.ErrorInfo;

public interface OnBtDevicePairListener {
    void onAdapterStatus(boolean enable, boolean hasBle);

    void onBtDeviceBond(BluetoothDevice device, int status);

    void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids);

    void onPairError(BluetoothDevice device, ErrorInfo errorInfo);
}
