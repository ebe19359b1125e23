// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): base of the connect parameters.
package com.jieli.bluetooth_connect.bean.base;

public abstract class ConnectParam {
    private static final int DEFAULT_TIMEOUT = 20 * 1000;

    /**
     * 0 BLE, 1 SPP.
     */
    public abstract int getType();

    /**
     * How long a connect may take, in ms.
     */
    public int getTimeout() {
        return DEFAULT_TIMEOUT;
    }
}
