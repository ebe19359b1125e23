// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): classic-profile events.
package com.jieli.bluetooth_connect.interfaces.listener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

public interface OnBrEdrListener {
    void onBrEdrConnection(BluetoothDevice device, int state);

    void onHfpStatus(BluetoothDevice device, int state);

    void onA2dpStatus(BluetoothDevice device, int state);

    void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids);

    void onEdrService(boolean connected, int service, BluetoothProfile proxy);
}
