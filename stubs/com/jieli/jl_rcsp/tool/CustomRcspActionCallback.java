// Stand-in for the JieLi RCSP SDK class (not served by any registry): turns a command's answer into a result with an
// IHandleResult.
package com.jieli.jl_rcsp.tool;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.interfaces.IHandleResult;
import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.util.WatchUtil;

public class CustomRcspActionCallback<T, C extends CommandBase> implements RcspCommandCallback<C> {
    private final String tag;
    private final String operation;
    private final OnOperationCallback<T> callback;
    private final IHandleResult<T, C> handleResult;

    public CustomRcspActionCallback(String tag, String operation, OnOperationCallback<T> callback, IHandleResult<T, C> handleResult) {
        this.tag = tag;
        this.operation = operation;
        this.callback = callback;
        this.handleResult = handleResult;
    }

    @Override
    public void onCommandResponse(BluetoothDevice device, C cmd) {
        int code = handleResult.hasResult(device, cmd);
        if (code != 0) {
            onErrCode(device, new BaseError(code));
            return;
        }
        if (callback != null) callback.onSuccess(handleResult.handleResult(device, cmd));
    }

    @Override
    public void onErrCode(BluetoothDevice device, BaseError error) {
        WatchUtil.callbackOperationFailed(tag, operation, callback, error);
    }
}
