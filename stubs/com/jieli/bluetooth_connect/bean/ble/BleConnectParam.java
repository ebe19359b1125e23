// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): BLE connect parameters.
package com.jieli.bluetooth_connect.bean.ble;

import com.jieli.bluetooth_connect.bean.base.ConnectParam;

import java.util.ArrayList;
import java.util.List;

public class BleConnectParam extends ConnectParam {
    private final List<BleCharacteristic> bleCharacteristicList = new ArrayList<>();

    public List<BleCharacteristic> getBleCharacteristicList() {
        return bleCharacteristicList;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String toString() {
        return "BleConnectParam{" + bleCharacteristicList + '}';
    }
}
