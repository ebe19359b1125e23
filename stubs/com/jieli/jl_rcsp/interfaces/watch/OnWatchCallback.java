// Stand-in for the JieLi RCSP SDK class (not served by any registry): device-state events, all optional.
package com.jieli.jl_rcsp.interfaces.watch;

import android.bluetooth.BluetoothDevice;

public abstract class OnWatchCallback {
    /**
     * 0 once the device's target info has been read, otherwise the error code.
     */
    public void onWatchSystemInit(int status) {
    }

    public void onResourceUpdateUnfinished(BluetoothDevice device) {
    }

    public void onMandatoryUpgrade(BluetoothDevice device) {
    }
}
