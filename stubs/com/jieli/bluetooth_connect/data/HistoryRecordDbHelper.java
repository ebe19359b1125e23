// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): the store of connected-device
// history. Nothing here reads a history, so this stand-in keeps none.
package com.jieli.bluetooth_connect.data;

import com.jieli.bluetooth_connect.interfaces.IBluetoothBase;

public class HistoryRecordDbHelper implements IBluetoothBase {
    private static volatile HistoryRecordDbHelper instance;

    public static HistoryRecordDbHelper getInstance() {
        if (instance == null) {
            synchronized (HistoryRecordDbHelper.class) {
                if (instance == null) {
                    instance = new HistoryRecordDbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public String getFunctionType() {
        return "history";
    }

    @Override
    public void destroy() {
        instance = null;
    }
}
