// Stand-in for the JieLi stream SDK interface (not served by any registry): the events of the
// in-tree UdpClientImpl (socket ready, error code, one parsed reply).
package com.jieli.lib.stream.udp;

import com.jieli.lib.stream.beans.StateInfo;

public interface UdpDeviceListener {
    void onCreateSuccess();

    void onError(int code, String msg);

    void onReceive(StateInfo info);
}
