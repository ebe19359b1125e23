package com.fh.listener;

import android.net.wifi.WifiInfo;

/**
 * onRssiChanged has an empty default, so implementers must provide only onConnected and onError.
 */
public interface OnWifiCallBack {

    /**
     * 成功
     * @param info 信息
     */
    void onConnected(WifiInfo info);

    /**
     * 异常
     * @param code 错误码
     */
    void onError(int code);

    /**
     * 信號强度改變
     * @param rssi 信号强度
     * @param level 信号等级
     */
    default void onRssiChanged(int rssi, int level){}

}
