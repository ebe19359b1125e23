/*
 * A plain mutable holder for one upgrade run's progress and outcome. Fields are written through
 * setters and most are read back through matching getters. Nothing is checked or synchronized, so
 * code that shares one instance across threads must order its calls itself.
 */
package com.Util.ble.upgrade;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * State of one upgrade run as FirmwareUpgradeBleDialog shows it.
 */
public class OtaState {
    private int state;
    private int otaType;
    private int otaIndex;
    private int otaTotal;
    /**
     * Stored as given; nothing here clamps it to a range.
     */
    private float otaProgress;
    private String otaFileInfo;
    private int stopResult;
    /**
     * Stays null until setError is called, and setState never clears it, so a reused holder keeps
     * the earlier error until it is overwritten.
     */
    private BaseError error;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOtaType() {
        return otaType;
    }

    public void setOtaType(int otaType) {
        this.otaType = otaType;
    }

    public int getOtaIndex() {
        return otaIndex;
    }

    public void setOtaIndex(int otaIndex) {
        this.otaIndex = otaIndex;
    }

    public int getOtaTotal() {
        return otaTotal;
    }

    public void setOtaTotal(int otaTotal) {
        this.otaTotal = otaTotal;
    }

    public float getOtaProgress() {
        return otaProgress;
    }

    public void setOtaProgress(float otaProgress) {
        this.otaProgress = otaProgress;
    }

    public void setOtaFileInfo(String otaFileInfo) {
        this.otaFileInfo = otaFileInfo;
    }

    public int getStopResult() {
        return stopResult;
    }

    public void setStopResult(int stopResult) {
        this.stopResult = stopResult;
    }

    public BaseError getError() {
        return error;
    }

    public void setError(BaseError error) {
        this.error = error;
    }
}
