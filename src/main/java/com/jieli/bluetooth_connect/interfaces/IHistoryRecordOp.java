/*
 * Declares the operations on stored records of previously connected Bluetooth devices: matching
 * devices, looking up records, saving, updating, deleting and clearing them, reconnecting, and
 * registering observers. The base contract adds the function type and destroy.
 */
package com.jieli.bluetooth_connect.interfaces;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.data.OnHistoryRecordObserver;
import com.jieli.bluetooth_connect.interfaces.callback.OnHistoryRecordCallback;

import java.util.List;

public interface IHistoryRecordOp extends IBluetoothBase {
    /**
     * Two overloads compare devices, one as BluetoothDevice objects and one as MAC address
     * strings.
     */
    boolean isMatchDevice(BluetoothDevice device1, BluetoothDevice device2);

    boolean isMatchDevice(String mac1, String mac2);
    String getMappedDeviceAddress(String address);
    List<HistoryRecord> getHistoryRecordList();
    HistoryRecord getHistoryRecord(String address);
    HistoryRecord getHistoryRecordByDevice(BluetoothDevice device);
    void fastConnect();
    void stopReconnect();
    void saveHistoryRecord(HistoryRecord record);
    void saveHistoryRecord(BluetoothDevice device, int tag);
    void updateHistoryRecord(HistoryRecord record);

    void deleteHistoryRecord(HistoryRecord record);
    /**
     * Removal by address reports through a callback, while deleteHistoryRecord takes the record
     * itself and returns nothing.
     */
    void removeHistoryRecord(String address, OnHistoryRecordCallback callback);
    void clearHistoryRecords();

    void connectHistoryRecord(HistoryRecord record, OnHistoryRecordCallback callback);

    void addOnHistoryRecordObserver(OnHistoryRecordObserver observer);

    void removeOnHistoryRecordObserver(OnHistoryRecordObserver observer);

    boolean isReconnectDevice();
}
