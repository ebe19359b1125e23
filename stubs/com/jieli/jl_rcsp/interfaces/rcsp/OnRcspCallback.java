// Stand-in for the JieLi RCSP SDK class (not served by any registry): RCSP link events, all optional.
package com.jieli.jl_rcsp.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.model.base.CommandBase;

public abstract class OnRcspCallback {
    /**
     * state 3: the RCSP link is ready; 0: the device is gone.
     */
    public void onConnectStateChange(BluetoothDevice device, int state) {
    }

    /**
     * A command the device started (never a response to one of ours).
     */
    public void onRcspCommand(BluetoothDevice device, CommandBase command) {
    }
}
