// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): settings of the Bluetooth layer.
package com.jieli.bluetooth_connect.bean;

import com.jieli.bluetooth_connect.bean.ble.BleConnectParam;
import com.jieli.bluetooth_connect.bean.spp.SppConnectParam;

import java.util.UUID;

public class BluetoothOption {
    private int priority;
    private String scanFilterData = "";
    private int mtu = 23;
    private boolean needChangeBleMtu;
    private int bleScanStrategy;
    private boolean useMultiDevice;
    private boolean useDeviceAuth;
    private final BleConnectParam bleConnectParam = new BleConnectParam();
    private final SppConnectParam sppConnectParam = new SppConnectParam();

    public static BluetoothOption createDefaultOption() {
        return new BluetoothOption();
    }

    /**
     * Link used to connect: 0 BLE, 1 SPP.
     */
    public int getPriority() {
        return priority;
    }

    public BluetoothOption setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public String getScanFilterData() {
        return scanFilterData;
    }

    /**
     * Bytes (text) that the scan record of a reported device holds while the scan strategy filters.
     */
    public BluetoothOption setScanFilterData(String scanFilterData) {
        this.scanFilterData = scanFilterData;
        return this;
    }

    public int getMtu() {
        return mtu;
    }

    public BluetoothOption setMtu(int mtu) {
        this.mtu = mtu;
        return this;
    }

    public boolean isNeedChangeBleMtu() {
        return needChangeBleMtu;
    }

    public BluetoothOption setNeedChangeBleMtu(boolean needChangeBleMtu) {
        this.needChangeBleMtu = needChangeBleMtu;
        return this;
    }

    /**
     * -1: only named devices (holding the scan filter data, when set) are reported; 0: every device.
     */
    public int getBleScanStrategy() {
        return bleScanStrategy;
    }

    public BluetoothOption setBleScanStrategy(int bleScanStrategy) {
        this.bleScanStrategy = bleScanStrategy;
        return this;
    }

    public boolean isUseMultiDevice() {
        return useMultiDevice;
    }

    public BluetoothOption setUseMultiDevice(boolean useMultiDevice) {
        this.useMultiDevice = useMultiDevice;
        return this;
    }

    /**
     * Kept for the device-authentication handshake, which the devices of this stand-in do not run.
     */
    public BluetoothOption setUseDeviceAuth(boolean useDeviceAuth) {
        this.useDeviceAuth = useDeviceAuth;
        return this;
    }

    public BleConnectParam getBleConnectParam() {
        return bleConnectParam;
    }

    public SppConnectParam getSppConnectParam() {
        return sppConnectParam;
    }

    public UUID getSppUUID() {
        return sppConnectParam.getFirstUUID();
    }

    @Override
    public String toString() {
        return "BluetoothOption{priority=" + priority + ", scanFilterData='" + scanFilterData + "', mtu=" + mtu
                + ", needChangeBleMtu=" + needChangeBleMtu + ", bleScanStrategy=" + bleScanStrategy
                + ", useMultiDevice=" + useMultiDevice + ", useDeviceAuth=" + useDeviceAuth
                + ", " + bleConnectParam + ", " + sppConnectParam + '}';
    }
}
