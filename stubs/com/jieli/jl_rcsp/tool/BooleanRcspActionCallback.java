// Stand-in for the JieLi RCSP SDK class (not served by any registry): reports whether the device answered status 0.
package com.jieli.jl_rcsp.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.util.WatchUtil;

public class BooleanRcspActionCallback implements RcspCommandCallback<CommandBase> {
    private final String tag;
    private final String operation;
    private final OnOperationCallback<Boolean> callback;

    public BooleanRcspActionCallback(String tag, String operation, OnOperationCallback<Boolean> callback) {
        this.tag = tag;
        this.operation = operation;
        this.callback = callback;
    }

    @Override
    public void onCommandResponse(BluetoothDevice device, CommandBase cmd) {
        if (callback != null) callback.onSuccess(cmd.getStatus() == 0);
    }

    @Override
    public void onErrCode(BluetoothDevice device, BaseError error) {
        WatchUtil.callbackOperationFailed(tag, operation, callback, error);
    }
}
