// Stand-in for the JieLi DV SDK interface (not served by any registry): connection state of the CTP
// client (0 connected, 1 disconnected, 3 connect failed, 4 connect timed out), on the main thread.
package com.jieli.lib.dv.control.connect.listener;

public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
