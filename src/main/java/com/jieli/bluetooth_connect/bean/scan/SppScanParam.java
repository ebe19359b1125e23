/*
 * Classic (SPP) scan settings: scan type 1 with a ClassicScanStrategy, and all other defaults from
 * ScanParam. The overridden setters only narrow the return type, so chained calls stay on
 * SppScanParam.
 */
package com.jieli.bluetooth_connect.bean.scan;

import com.jieli.bluetooth_connect.impl.scan.ClassicScanStrategy;
import com.jieli.bluetooth_connect.impl.scan.ScanStrategy;

/**
 * SPP设备的扫描参数
 */
public class SppScanParam extends ScanParam {
    /**
     * The strategy is built after super(1) has run the base field initialisers, so it receives
     * this instance's own strategy parameter object; a later setScanStrategyParam does not rebuild
     * the strategy.
     */
    public SppScanParam() {
        super(1); //扫描类型: SPP
        setScanDeviceStrategy(new ClassicScanStrategy(getScanStrategyParam()));
    }

    @Override
    public SppScanParam setAllowRepeatCallback(boolean allowRepeatCallback) {
        return (SppScanParam) super.setAllowRepeatCallback(allowRepeatCallback);
    }

    @Override
    public SppScanParam setSkipNoneNameDevice(boolean skipNoneNameDevice) {
        return (SppScanParam) super.setSkipNoneNameDevice(skipNoneNameDevice);
    }

    @Override
    public SppScanParam setScanTimeout(long scanTimeout) {
        return (SppScanParam) super.setScanTimeout(scanTimeout); //扫描超时时间
    }

    @Override
    public SppScanParam setScanDeviceStrategy(ScanStrategy scanStrategy) {
        return (SppScanParam) super.setScanDeviceStrategy(scanStrategy);
    }

    @Override
    public String toString() {
        return "SppScanParam{" +
                "isAllowRepeatCallback=" + isAllowRepeatCallback() +
                ", isSkipNoneNameDevice=" + isSkipNoneNameDevice() +
                ", scanTimeout=" + getScanTimeout() +
                ",\nscanStrategyParam=" + getScanStrategyParam() +
                ", scanStrategy=" + getScanDeviceStrategy() +
                '}';
    }
}
