// Stand-in for the JieLi Bluetooth connection SDK interface (not served by any registry): classic-profile events.
package com.jieli.bluetooth_connect.interfaces;

import com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener;

public interface IBluetoothBrEdr extends IBluetoothBase {
    void addOnBrEdrListener(OnBrEdrListener listener);

    void removeOnBrEdrListener(OnBrEdrListener listener);
}
