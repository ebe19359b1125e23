// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): what a BLE scan saw of a device.
package com.jieli.bluetooth_connect.bean.ble;

public class BleScanMessage {
    private final String address;
    private int rssi;

    public BleScanMessage(String address) {
        this.address = address;
    }

    public BleScanMessage setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    @Override
    public String toString() {
        return "BleScanMessage{address='" + address + "', rssi=" + rssi + '}';
    }
}
