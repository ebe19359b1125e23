/*
 * BLE scan settings: adds a scan mode to ScanParam. A plain BLE scan gets scan type 0, the
 * balanced Android scan mode and a JLScanStrategy. Subclasses use the protected constructor to
 * choose their own type, and that path skips these defaults.
 */
package com.jieli.bluetooth_connect.bean.scan;

import android.bluetooth.le.ScanSettings;

import com.jieli.bluetooth_connect.impl.scan.JLScanStrategy;
import com.jieli.bluetooth_connect.impl.scan.ScanStrategy;

/**
 * BLE设备的扫描参数
 */
public class BleScanParam extends ScanParam {

    private int bleScanMode; //扫描模式

    /**
     * The chained constructor runs ScanParam's field initialisers first, so getScanStrategyParam
     * already returns this object's own parameter instance when the JLScanStrategy is built around
     * it.
     */
    public BleScanParam() {
        this(0); //扫描类型: BLE
        bleScanMode = ScanSettings.SCAN_MODE_BALANCED;
        setScanDeviceStrategy(new JLScanStrategy(getScanStrategyParam()));
    }

    protected BleScanParam(int scanType) {
        super(scanType);
    }

    @Override
    public BleScanParam setAllowRepeatCallback(boolean allowRepeatCallback) {
        return (BleScanParam) super.setAllowRepeatCallback(allowRepeatCallback);
    }

    @Override
    public BleScanParam setSkipNoneNameDevice(boolean skipNoneNameDevice) {
        return (BleScanParam) super.setSkipNoneNameDevice(skipNoneNameDevice);
    }

    @Override
    public BleScanParam setScanTimeout(long scanTimeout) {
        return (BleScanParam) super.setScanTimeout(scanTimeout);
    }

    @Override
    public BleScanParam setScanDeviceStrategy(ScanStrategy scanStrategy) {
        return (BleScanParam) super.setScanDeviceStrategy(scanStrategy);
    }

    public int getBleScanMode() {
        return bleScanMode;
    }

    /**
     * Takes an int such as ScanSettings.SCAN_MODE_BALANCED, the default for a plain BLE scan, and
     * stores it without a range check.
     */
    public BleScanParam setBleScanMode(int bleScanMode) {
        this.bleScanMode = bleScanMode;
        return this;
    }

    @Override
    public String toString() {
        return "BleScanParam{" +
                "isAllowRepeatCallback=" + isAllowRepeatCallback() +
                ", isSkipNoneNameDevice=" + isSkipNoneNameDevice() +
                ", scanTimeout=" + getScanTimeout() +
                ", bleScanMode=" + bleScanMode +
                ",\nScanStrategyParam=" + getScanStrategyParam() +
                ", ScanStrategy=" + getScanDeviceStrategy() +
                '}';
    }
}
