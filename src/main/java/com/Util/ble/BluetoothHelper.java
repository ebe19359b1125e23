/*
 * Lazily fetches the core's "bluetooth" function, registers one event callback on it and fans
 * every core event out to the registered BluetoothEventListener objects. Until getBluetoothOp()
 * has run once, disconnectDevice does nothing and getConnectedBtDevice returns null, so those
 * calls never set the core up. connectDevice is the one path that both sets the core up and picks
 * SPP or BLE from the saved setting before connecting.
 */
package com.Util.ble;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.impl.BluetoothCore;
import com.jieli.bluetooth_connect.impl.BluetoothManager;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's entry to the JieLi Bluetooth core: scan, connect and the events for the screens. The core is reached
 * only on first use of getBluetoothOp(), after MainApplication.initBluetoothCore, so the Wi-Fi screens may ask
 * isConnectedDevice() without Bluetooth being set up.
 */
public class BluetoothHelper {
    /**
     * volatile so that the double-checked lock in getInstance never hands out a partly built
     * helper.
     */
    private static volatile BluetoothHelper instance;

    /**
     * Copy-on-write, so a listener may add or remove itself while an event is being delivered
     * without breaking the loop.
     */
    private final List<BluetoothEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first getBluetoothOp(); disconnectDevice and getConnectedBtDevice read it
     * without the lock and treat null as no link.
     */
    private BluetoothManager bluetoothOp;

    /**
     * The only callback this class puts on the core; each event goes to the listeners in the order
     * they were added.
     */
    private final BluetoothEventCallback mBluetoothEventCallback = new BluetoothEventCallback() {
        @Override
        public void onAdapterStatus(boolean enable, boolean hasBle) {
            // The hasBle flag from the core is not passed on.
            for (BluetoothEventListener listener : listeners) listener.onAdapterStatus(enable);
        }

        @Override
        public void onDiscoveryStatus(boolean ble, boolean start) {
            for (BluetoothEventListener listener : listeners) listener.onBtDiscoveryStatus(ble, start);
        }

        @Override
        public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
            for (BluetoothEventListener listener : listeners) listener.onBtDiscovery(device, bleScanMessage);
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            for (BluetoothEventListener listener : listeners) listener.onConnection(device, status);
        }
    };

    private BluetoothHelper() {
    }

    public static BluetoothHelper getInstance() {
        if (instance == null) {
            synchronized (BluetoothHelper.class) {
                if (instance == null) {
                    instance = new BluetoothHelper();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized so that two first calls at once cannot fetch the core twice or register the
     * callback twice; registration happens only on the call that finds the field null.
     */
    public synchronized BluetoothManager getBluetoothOp() {
        if (bluetoothOp == null) {
            bluetoothOp = (BluetoothManager) BluetoothCore.getInstance().getBluetoothFunction("bluetooth");
            bluetoothOp.registerBluetoothCallback(mBluetoothEventCallback);
        }
        return bluetoothOp;
    }

    public void addBluetoothEventListener(BluetoothEventListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeBluetoothEventListener(BluetoothEventListener listener) {
        listeners.remove(listener);
    }

    // Connects over SPP or BLE as ConfigHelper says at this moment (an OTA may switch it for a reconnect).
    public void connectDevice(BluetoothDevice device, BleScanMessage bleScanMessage) {
        // Priority 1 selects SPP and 0 BLE; the preference is read on every connect, not cached.
        BluetoothCore.getOption().setPriority(ConfigHelper.getInstance().isSPPConnectWay() ? 1 : 0);
        getBluetoothOp().connectBtDevice(device);
    }

    public void disconnectDevice(BluetoothDevice device) {
        // With no core set up there is no link to drop.
        if (bluetoothOp != null) bluetoothOp.disconnectBtDevice(device);
    }

    public boolean isConnectedDevice() {
        // Does not set the core up; false until a device is connected through it.
        return getConnectedBtDevice() != null;
    }

    public BluetoothDevice getConnectedBtDevice() {
        return bluetoothOp == null ? null : bluetoothOp.getConnectedDevice();
    }
}
