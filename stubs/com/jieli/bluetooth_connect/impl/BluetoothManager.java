// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): the Bluetooth operations the
// app uses ("bluetooth" function of BluetoothCore): BLE scan, connect over BLE or SPP (BluetoothOption priority),
// writes, and the events of those parts handed to BluetoothEventCallbacks. State, scan and adapter events run on
// the main thread; data events where BluetoothConstant.IS_CALLBACK_IN_MAIN says.
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.ble.BleCharacteristic;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.bean.ble.BleSendParam;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;
import com.jieli.bluetooth_connect.interfaces.IBluetoothBase;
import com.jieli.bluetooth_connect.interfaces.IBluetoothPair;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BluetoothManager extends BluetoothBase implements IBluetoothBase {
    private static volatile BluetoothManager instance;
    private final List<BluetoothEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothBle bluetoothBle = BluetoothBle.getInstance();
    private final BluetoothDiscovery bluetoothDiscovery = BluetoothDiscovery.getInstance();
    private final BluetoothSpp bluetoothSpp = BluetoothSpp.getInstance();
    private final IBluetoothPair bluetoothPair = BluetoothPair.getInstance();

    private final BluetoothEventCallback dispatcher = new BluetoothEventCallback() {
        @Override
        public void onAdapterStatus(boolean enable, boolean hasBle) {
            dispatch(true, callback -> callback.onAdapterStatus(enable, hasBle));
        }

        @Override
        public void onDiscoveryStatus(boolean ble, boolean start) {
            dispatch(true, callback -> callback.onDiscoveryStatus(ble, start));
        }

        @Override
        public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
            dispatch(true, callback -> callback.onDiscovery(device, bleScanMessage));
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            dispatch(true, callback -> callback.onConnection(device, status));
        }

        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
            dispatch(BluetoothConstant.IS_CALLBACK_IN_MAIN,
                    callback -> callback.onBleDataNotification(device, serviceUuid, characteristicsUuid, data));
        }

        @Override
        public void onSppDataNotification(BluetoothDevice device, UUID sppUUID, byte[] data) {
            dispatch(BluetoothConstant.IS_CALLBACK_IN_MAIN, callback -> callback.onSppDataNotification(device, sppUUID, data));
        }
    };

    private final OnBtSppListener sppListener = new OnBtSppListener() {
        @Override
        public void onSppConnection(BluetoothDevice device, UUID uuid, int status) {
            dispatcher.onConnection(device, status);
        }

        @Override
        public void onSppDataNotify(BluetoothDevice device, UUID uuid, byte[] data) {
            dispatcher.onSppDataNotification(device, uuid, data);
        }

        @Override
        public void onSwitchSppDevice(BluetoothDevice device) {
        }
    };

    private final OnBtDevicePairListener pairListener = new OnBtDevicePairListener() {
        @Override
        public void onAdapterStatus(boolean enable, boolean hasBle) {
            if (!enable) bluetoothDiscovery.stopBLEScan();
            dispatcher.onAdapterStatus(enable, hasBle);
        }

        @Override
        public void onBtDeviceBond(BluetoothDevice device, int status) {
        }

        @Override
        public void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids) {
        }

        @Override
        public void onPairError(BluetoothDevice device, ErrorInfo errorInfo) {
        }
    };

    public static BluetoothManager getInstance() {
        if (instance == null) {
            synchronized (BluetoothManager.class) {
                if (instance == null) {
                    instance = new BluetoothManager();
                }
            }
        }
        return instance;
    }

    private BluetoothManager() {
        bluetoothBle.setEventCallback(dispatcher);
        bluetoothDiscovery.setEventCallback(dispatcher);
        bluetoothSpp.addOnBtSppListener(sppListener);
        bluetoothPair.addOnBtDevicePairListener(pairListener);
    }

    @Override
    public String getFunctionType() {
        return "bluetooth";
    }

    public void registerBluetoothCallback(BluetoothEventCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterBluetoothCallback(BluetoothEventCallback callback) {
        callbacks.remove(callback);
    }

    public boolean startBLEScan(long timeout) {
        return bluetoothDiscovery.startBLEScan(timeout);
    }

    public boolean stopBLEScan() {
        return bluetoothDiscovery.stopBLEScan();
    }

    public boolean isScanning() {
        return bluetoothDiscovery.isScanning();
    }

    public List<BluetoothDevice> getDiscoveredBluetoothDevices() {
        return bluetoothDiscovery.getDiscoveredBluetoothDevices();
    }

    public boolean connectBtDevice(BluetoothDevice device) {
        return getBluetoothOption().getPriority() == 1 ? bluetoothSpp.connectSPPDevice(device)
                : bluetoothBle.connectBLEDevice(device);
    }

    public boolean disconnectBtDevice(BluetoothDevice device) {
        return bluetoothSpp.disconnectSPPDevice(device) | bluetoothBle.disconnectBLEDevice(device);
    }

    public BluetoothDevice getConnectedDevice() {
        BluetoothDevice device = bluetoothBle.getConnectedDevice();
        return device != null ? device : bluetoothSpp.getConnectedSPPDevice();
    }

    public void writeDataByBleAsync(BleSendParam param) {
        bluetoothBle.writeDataByBleAsync(param);
    }

    /**
     * Writes over the link the device is connected by: SPP, or BLE on the option's write characteristic (queued).
     */
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        if (bluetoothSpp.isConnectedSppDevice(device)) return bluetoothSpp.writeDataToSppDevice(device, data);
        if (bluetoothBle.getConnectedDevice() == null) return false;
        int writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BleCharacteristic item : getBluetoothOption().getBleConnectParam().getBleCharacteristicList()) {
            if ((item.getProperty() & writeProperties) == 0) continue;
            bluetoothBle.writeDataByBleAsync(new BleSendParam(device, item.getServiceUUID(), item.getCharacteristicUUID(), data, null));
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        bluetoothSpp.removeOnBtSppListener(sppListener);
        bluetoothPair.removeOnBtDevicePairListener(pairListener);
        callbacks.clear();
        instance = null;
    }

    private void dispatch(boolean inMainThread, Consumer<BluetoothEventCallback> event) {
        Runnable runnable = () -> {
            for (BluetoothEventCallback callback : callbacks) event.accept(callback);
        };
        if (inMainThread) {
            runOnMainThread(mainHandler, runnable);
        } else {
            runnable.run();
        }
    }
}
