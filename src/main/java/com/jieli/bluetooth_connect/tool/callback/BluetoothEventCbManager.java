/*
 * Relays Bluetooth events (adapter state, discovery, bonding, classic profile and SPP status, BLE
 * connection, GATT and data traffic, connection history and errors) from the layer that raises
 * them to the callbacks reached through the inherited callbackEvent method. Each override wraps
 * the same interface method and its unchanged arguments in a lambda and passes it on; the class
 * adds no state or checks of its own. Three data-path events also pass
 * BluetoothConstant.IS_CALLBACK_IN_MAIN to a two-argument callbackEvent, while every other event
 * uses the one-argument form.
 */
package com.jieli.bluetooth_connect.tool.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;

import java.util.List;
import java.util.UUID;

/**
 * Because it both extends BaseCbManager typed on IBluetoothEventCallback and implements that
 * interface, one instance can be given to the event source as a single callback while delivery is
 * left to the base class.
 */
public class BluetoothEventCbManager
        extends BaseCbManager<IBluetoothEventCallback> implements IBluetoothEventCallback {

    @Override
    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        // Each lambda gets its callback parameter from callbackEvent, so how many receivers are
        // called, and in what order, depends only on the base class.
        callbackEvent(callback -> callback.onAdapterStatus(bEnabled, bHasBle));
    }

    @Override
    public void onDiscoveryStatus(boolean bBle, boolean bStart) {
        callbackEvent(callback -> callback.onDiscoveryStatus(bBle, bStart));
    }

    @Override
    public void onDiscovery(BluetoothDevice device, BleScanMessage bleScanMessage) {
        // Discovery results and dialog requests carry the same device and scan message pair but
        // reach receivers through different methods.
        callbackEvent(callback -> callback.onDiscovery(device, bleScanMessage));
    }

    @Override
    public void onShowDialog(BluetoothDevice device, BleScanMessage bleScanMessage) {
        callbackEvent(callback -> callback.onShowDialog(device, bleScanMessage));
    }

    @Override
    public void onBondStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onBondStatus(device, status));
    }

    @Override
    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        // The uuids array is captured by reference and no copy is made here, so every receiver
        // gets the same array object.
        callbackEvent(callback -> callback.onDeviceUuidsDiscovery(device, uuids));
    }

    @Override
    public void onA2dpStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onA2dpStatus(device, status));
    }

    @Override
    public void onHfpStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onHfpStatus(device, status));
    }

    @Override
    public void onSppStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onSppStatus(device, status));
    }

    @Override
    public void onSppDataNotification(BluetoothDevice device, UUID sppUUID, byte[] data) {
        // Only this event, the BLE data notification and the BLE write status pass the
        // IS_CALLBACK_IN_MAIN flag; adding it to another event means switching that call to the
        // two-argument overload.
        callbackEvent(callback -> callback.onSppDataNotification(device, sppUUID, data), BluetoothConstant.IS_CALLBACK_IN_MAIN);
    }

    @Override
    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        callbackEvent(callback -> callback.onBleServiceDiscovery(device, status, services));
    }

    @Override
    public void onBleConnection(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onBleConnection(device, status));
    }

    @Override
    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        callbackEvent(callback -> callback.onBleDataBlockChanged(device, block, status));
    }

    @Override
    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID charaUuid, boolean isEnabled) {
        callbackEvent(callback -> callback.onBleNotificationStatus(device, serviceUuid, charaUuid, isEnabled));
    }

    @Override
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
        // Uses the same flag as the SPP data path, so both kinds of incoming payload are delivered
        // in the same way.
        callbackEvent(callback -> callback.onBleDataNotification(device, serviceUuid, characteristicsUuid, data),
                BluetoothConstant.IS_CALLBACK_IN_MAIN);
    }

    @Override
    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data, int status) {
        // The written bytes and the status are forwarded together, so a receiver can match a
        // result to the data it sent.
        callbackEvent(callback -> callback.onBleWriteStatus(device, serviceUuid, characteristicsUuid, data, status),
                BluetoothConstant.IS_CALLBACK_IN_MAIN);
    }

    @Override
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        // Unlike the other events, this one identifies the link by its BluetoothGatt rather than
        // by a BluetoothDevice.
        callbackEvent(callback -> callback.onConnectionUpdated(gatt, interval, latency, timeout, status));
    }

    @Override
    public void onBtDeviceConnectStatus(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onBtDeviceConnectStatus(device, status));
    }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
        callbackEvent(callback -> callback.onConnection(device, status));
    }

    @Override
    public void onSwitchConnectedDevice(BluetoothDevice device) {
        callbackEvent(callback -> callback.onSwitchConnectedDevice(device));
    }

    @Override
    public void onHistoryRecordChange(int op, HistoryRecord record) {
        // The op code is forwarded as a raw int; its meaning is left to the receivers.
        callbackEvent(callback -> callback.onHistoryRecordChange(op, record));
    }

    @Override
    public void onError(ErrorInfo error) {
        // Errors use the one-argument form, like the connection events above.
        callbackEvent(callback -> callback.onError(error));
    }
}
