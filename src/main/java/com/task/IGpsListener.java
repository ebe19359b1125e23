package com.task;

/**
 * Data callback of the UDP, TCP and BLE receivers: each received packet, or an error.
 */
public interface IGpsListener {

    void onGpsResult(byte[] buffer);

    void onError(int code, String msg);
}
