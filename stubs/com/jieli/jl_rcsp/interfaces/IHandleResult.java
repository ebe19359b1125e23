// Stand-in for the JieLi RCSP SDK interface (not served by any registry): turns a command's response into a result.
package com.jieli.jl_rcsp.interfaces;

import android.bluetooth.BluetoothDevice;

public interface IHandleResult<T, C> {
    /**
     * 0 when the response holds a result, otherwise the error code to report.
     */
    int hasResult(BluetoothDevice device, C cmd);

    T handleResult(BluetoothDevice device, C cmd);
}
