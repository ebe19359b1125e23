// Stand-in for the JieLi RCSP SDK interface (not served by any registry): raw bytes of the stream channel.
package com.jieli.jl_rcsp.interfaces.streaming;

import android.bluetooth.BluetoothDevice;

public interface OnStreamingDataListener {
    void onStreamingData(BluetoothDevice device, byte[] data);
}
