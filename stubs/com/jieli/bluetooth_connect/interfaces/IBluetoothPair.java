// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): pairing (bonding).
package com.jieli.bluetooth_connect.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;

public interface IBluetoothPair extends IBluetoothBase {
    void addOnBtDevicePairListener(OnBtDevicePairListener listener);

    void removeOnBtDevicePairListener(OnBtDevicePairListener listener);

    boolean isPaired(BluetoothDevice device);

    boolean isPairing(BluetoothDevice device);

    boolean tryToPair(BluetoothDevice device);
}
