// Stand-in for the JieLi RCSP SDK interface (not served by any registry): the channel stream packets come in on.
package com.jieli.jl_rcsp.interfaces.streaming;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.interfaces.OnOperationCallback;

public interface IStreamingDataProxy {
    BluetoothDevice getDevice();

    void setOnStreamingDataListener(OnStreamingDataListener listener);

    void writeStreamingData(BluetoothDevice device, byte[] data, OnOperationCallback<Boolean> callback);
}
