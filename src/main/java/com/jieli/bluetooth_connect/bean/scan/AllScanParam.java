/*
 * Scan settings for the combined scan type 2: BLE settings come from the BleScanParam base, and a
 * nested SppScanParam holds the classic side. The overridden setters only narrow the return type,
 * so chained calls keep an AllScanParam.
 */
package com.jieli.bluetooth_connect.bean.scan;

import com.jieli.bluetooth_connect.impl.scan.ScanStrategy;

/**
 * 所有设备的扫描参数
 */
public class AllScanParam extends BleScanParam {
    private SppScanParam sppScanParam;

    /**
     * The protected base constructor skips BleScanParam's defaults, so bleScanMode starts at 0 and
     * the strategy stays the base NoneScanStrategy until it is set.
     */
    public AllScanParam() {
        super(2); //扫描类型: 全部
        sppScanParam = new SppScanParam();
    }

    /**
     * Copies the strategy, BLE mode, repeat and unnamed-device flags, and the timeout from param;
     * the nested SPP settings keep their defaults.
     */
    public static AllScanParam createByBleScanParam(BleScanParam param) {
        return new AllScanParam()
                .setScanDeviceStrategy(param.getScanDeviceStrategy())
                .setBleScanMode(param.getBleScanMode())
                .setAllowRepeatCallback(param.isAllowRepeatCallback())
                .setSkipNoneNameDevice(param.isSkipNoneNameDevice())
                .setScanTimeout(param.getScanTimeout());
    }

    @Override
    public AllScanParam setAllowRepeatCallback(boolean allowRepeatCallback) {
        return (AllScanParam) super.setAllowRepeatCallback(allowRepeatCallback);
    }

    @Override
    public AllScanParam setSkipNoneNameDevice(boolean skipNoneNameDevice) {
        return (AllScanParam) super.setSkipNoneNameDevice(skipNoneNameDevice);
    }

    @Override
    public AllScanParam setScanTimeout(long scanTimeout) {
        return (AllScanParam) super.setScanTimeout(scanTimeout);
    }

    @Override
    public AllScanParam setScanDeviceStrategy(ScanStrategy scanStrategy) {
        return (AllScanParam) super.setScanDeviceStrategy(scanStrategy);
    }

    @Override
    public AllScanParam setBleScanMode(int bleScanMode) {
        return (AllScanParam) super.setBleScanMode(bleScanMode);
    }

    public SppScanParam getSppScanParam() {
        return sppScanParam;
    }

    public AllScanParam setSppScanParam(SppScanParam sppScanParam) {
        this.sppScanParam = sppScanParam;
        return this;
    }
}
