// Stand-in for the JieLi RCSP SDK interface (not served by any registry): the link RCSP frames are written to.
package com.jieli.jl_rcsp.interfaces.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothProxy {
    boolean sendDataToDevice(BluetoothDevice device, byte[] data);
}
