// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): a GATT characteristic the BLE
// link uses, with its BluetoothGattCharacteristic.PROPERTY_* (notify ones are subscribed, write ones written to).
package com.jieli.bluetooth_connect.bean.ble;

import java.util.UUID;

public class BleCharacteristic {
    private final UUID serviceUUID;
    private final UUID characteristicUUID;
    private final int property;

    public BleCharacteristic(UUID serviceUUID, UUID characteristicUUID, int property) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.property = property;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public int getProperty() {
        return property;
    }

    @Override
    public String toString() {
        return "BleCharacteristic{service=" + serviceUUID + ", characteristic=" + characteristicUUID + ", property=" + property + '}';
    }
}
