// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): worker thread start and end.
package com.jieli.bluetooth_connect.interfaces.listener;

public interface OnThreadStateListener {
    void onStart(long id, String name);

    void onEnd(long id, String name);
}
