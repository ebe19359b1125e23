// Stand-in for the JieLi RCSP SDK interface (not served by any registry): answer to one sent command.
package com.jieli.jl_rcsp.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;

public interface RcspCommandCallback<T extends CommandBase> {
    void onCommandResponse(BluetoothDevice device, T cmd);

    void onErrCode(BluetoothDevice device, BaseError error);
}
