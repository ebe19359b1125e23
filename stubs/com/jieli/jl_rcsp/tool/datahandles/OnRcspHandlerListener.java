// Stand-in for the JieLi RCSP SDK interface (not served by any registry): what the RCSP queue hands on.
package com.jieli.jl_rcsp.tool.datahandles;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;

public interface OnRcspHandlerListener {
    void onReceivedCommand(BluetoothDevice device, CommandBase command);

    void onError(BluetoothDevice device, BaseError error);
}
