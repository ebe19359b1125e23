/*
 * Connect settings for a BR/EDR device: two flags, both true by default, mark A2DP audio and HFP
 * voice support, and setters return this for chaining. getType returns a fixed 2, distinct from
 * the 1 that SppConnectParam returns, so callers can tell the two ConnectParam kinds apart.
 */
package com.jieli.bluetooth_connect.bean.spp;

import com.jieli.bluetooth_connect.bean.base.ConnectParam;

/**
 * BR/EDR连接参数
 */
public class BrEdrConnectParam extends ConnectParam {

    private boolean isSupportA2DP; //是否支持音频协议
    private boolean isSupportHFP; //是否支持语音协议

    public BrEdrConnectParam() {
        isSupportA2DP = true;
        isSupportHFP = true;
    }

    public boolean isSupportA2DP() {
        return isSupportA2DP;
    }

    public BrEdrConnectParam setSupportA2DP(boolean supportA2DP) {
        isSupportA2DP = supportA2DP;
        return this;
    }

    public boolean isSupportHFP() {
        return isSupportHFP;
    }

    public BrEdrConnectParam setSupportHFP(boolean supportHFP) {
        isSupportHFP = supportHFP;
        return this;
    }

    @Override
    public String toString() {
        return "BrEdrConnectParam{" +
                "isSupportA2DP=" + isSupportA2DP +
                ", isSupportHFP=" + isSupportHFP +
                '}';
    }

    @Override
    public int getType() {
        return 2;
    }
}
