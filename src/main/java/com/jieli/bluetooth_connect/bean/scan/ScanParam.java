/*
 * Base of all scan settings: a fixed scan type chosen by the subclass constructor, filters for
 * duplicate and unnamed devices, a timeout, and a device strategy with its parameter object. Each
 * setter returns this, and subclasses override the setters only to narrow the return type for
 * chained calls. Defaults are no repeat callbacks, skip unnamed devices, an 8000 timeout and a
 * NoneScanStrategy.
 */
package com.jieli.bluetooth_connect.bean.scan;

import com.jieli.bluetooth_connect.impl.scan.NoneScanStrategy;
import com.jieli.bluetooth_connect.impl.scan.ScanStrategy;

/**
 * 扫描参数
 */
public abstract class ScanParam {
    /**
     * Lower bound used by setScanTimeout; the field is public static and not final, so changing it
     * affects every later setter call on any instance.
     */
    public static int SCAN_MIN_TIMEOUT = 2000;
    private final int scanType; //扫描类型
    private boolean isAllowRepeatCallback = false; //是否允许回调重复设备
    private boolean isSkipNoneNameDevice = true; //是否跳过无名称设备
    private ScanStrategy.Param scanStrategyParam = new ScanStrategy.Param(); //设备扫描策略参数
    private ScanStrategy scanStrategy = new NoneScanStrategy(); //设备扫描策略
    private long scanTimeout = 8000; //扫描超时时间

    public ScanParam(int scanType) {
        this.scanType = scanType;
    }

    public int getScanType() {
        return scanType;
    }

    public boolean isAllowRepeatCallback() {
        return isAllowRepeatCallback;
    }

    public ScanParam setAllowRepeatCallback(boolean allowRepeatCallback) {
        isAllowRepeatCallback = allowRepeatCallback;
        return this;
    }

    public boolean isSkipNoneNameDevice() {
        return isSkipNoneNameDevice;
    }

    public ScanParam setSkipNoneNameDevice(boolean skipNoneNameDevice) {
        isSkipNoneNameDevice = skipNoneNameDevice;
        return this;
    }

    public ScanStrategy.Param getScanStrategyParam() {
        return scanStrategyParam;
    }

    public ScanParam setScanStrategyParam(ScanStrategy.Param scanStrategyParam) {
        this.scanStrategyParam = scanStrategyParam;
        return this;
    }

    public ScanParam setScanDeviceStrategy(ScanStrategy scanStrategy) {
        this.scanStrategy = scanStrategy;
        return this;
    }

    public ScanStrategy getScanDeviceStrategy() {
        return scanStrategy;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    /**
     * Clamps the value up to SCAN_MIN_TIMEOUT: 500 becomes 2000, 10000 stays 10000, and zero or a
     * negative value also becomes 2000. The 8000 field default is set directly and does not pass
     * through this check.
     */
    public ScanParam setScanTimeout(long scanTimeout) {
        this.scanTimeout = scanTimeout < SCAN_MIN_TIMEOUT ? SCAN_MIN_TIMEOUT : scanTimeout;
        return this;
    }

    @Override
    public String toString() {
        return "ScanParam{" +
                "scanType=" + scanType +
                ", isAllowRepeatCallback=" + isAllowRepeatCallback +
                ", isSkipNoneNameDevice=" + isSkipNoneNameDevice +
                ", scanTimeout=" + scanTimeout +
                ",\nscanStrategyParam=" + scanStrategyParam +
                ", scanStrategy=" + scanStrategy +
                '}';
    }
}
