// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): SPP channels, implemented by
// the in-tree BluetoothSpp.
package com.jieli.bluetooth_connect.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.spp.SppConnectParam;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener;

import java.util.List;
import java.util.UUID;

public interface IBluetoothSpp extends IBluetoothBase {
    void addOnBtSppListener(OnBtSppListener listener);

    void removeOnBtSppListener(OnBtSppListener listener);

    boolean isSppConnecting();

    boolean isConnectedSppDevice(BluetoothDevice device);

    boolean isConnectedSppDevice(BluetoothDevice device, UUID uuid);

    BluetoothDevice getSppConnectingDevice();

    BluetoothDevice getConnectedSPPDevice();

    List<BluetoothDevice> getConnectedSppList();

    void setConnectedSppDevice(BluetoothDevice device);

    boolean connectSPPDevice(BluetoothDevice device);

    boolean connectSPPDevice(BluetoothDevice device, SppConnectParam param);

    boolean disconnectSPPDevice(BluetoothDevice device);

    boolean disconnectSPPDevice(BluetoothDevice device, UUID uuid);

    boolean writeDataToSppDevice(BluetoothDevice device, byte[] data);

    boolean writeDataToSppDevice(BluetoothDevice device, UUID uuid, byte[] data);
}
