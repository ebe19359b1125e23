// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): hands SPP events to listeners.
package com.jieli.bluetooth_connect.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SppEventCbManager {
    private final List<OnBtSppListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(OnBtSppListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(OnBtSppListener listener) {
        listeners.remove(listener);
    }

    public void onSppConnection(BluetoothDevice device, UUID uuid, int status) {
        for (OnBtSppListener listener : listeners) listener.onSppConnection(device, uuid, status);
    }

    public void onSppDataNotify(BluetoothDevice device, UUID uuid, byte[] data) {
        for (OnBtSppListener listener : listeners) listener.onSppDataNotify(device, uuid, data);
    }

    public void onSwitchSppDevice(BluetoothDevice device) {
        for (OnBtSppListener listener : listeners) listener.onSwitchSppDevice(device);
    }

    public void destroy() {
        listeners.clear();
    }
}
