// Stand-in for the JieLi RCSP SDK class (not served by any registry): sends RCSP commands and answers over the link a
// subclass provides (IBluetoothProxy), through the in-tree RcspDataHandler (resend, timeout, answer matching), and
// hands commands the device starts to OnRcspCallbacks on the main thread. Frame layout: see BasePacket.
package com.jieli.jl_rcsp.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_rcsp.interfaces.bluetooth.IBluetoothProxy;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.model.ReceivedDataInfo;
import com.jieli.jl_rcsp.model.SendDataInfo;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.BasePacket;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.device.DeviceConfiguration;
import com.jieli.jl_rcsp.tool.CommandHelper;
import com.jieli.jl_rcsp.tool.datahandles.OnRcspHandlerListener;
import com.jieli.jl_rcsp.tool.datahandles.RcspDataHandler;
import com.jieli.jl_rcsp.util.JL_Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RcspOpImpl implements IBluetoothProxy, OnRcspHandlerListener {
    private static final String TAG = "RcspOpImpl";
    /**
     * Wait for an answer before the data handler sends again (three times at most).
     */
    private static final int TIMEOUT_MS = 2000;

    private final List<OnRcspCallback> callbacks = new CopyOnWriteArrayList<>();
    private final RcspDataHandler dataHandler = new RcspDataHandler(this, this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int sn;

    /**
     * Null while the device's configuration is not known.
     */
    public abstract DeviceConfiguration getDeviceConfiguration(BluetoothDevice device);

    public void registerOnRcspCallback(OnRcspCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void unregisterOnRcspCallback(OnRcspCallback callback) {
        callbacks.remove(callback);
    }

    public void sendRcspCommand(BluetoothDevice device, CommandBase command, RcspCommandCallback callback) {
        command.setOpCodeSn(nextSn());
        int hasResponse = command.isHasResponse() ? 1 : 0;
        BasePacket packet = new BasePacket(1, hasResponse, command.getId(), command.getOpCodeSn(), 0, command.getParamData());
        if (command.isHasResponse()) CommandHelper.getInstance().putCommandBase(device, command);
        dataHandler.addSendData(new SendDataInfo(device, command, packet, callback, TIMEOUT_MS));
    }

    /**
     * Answers a command the device started. A command built here (never sent, sn -1) goes out as a command the device
     * does not answer. Either way the callback gets the command back once it is written.
     */
    public void sendCommandResponse(BluetoothDevice device, CommandBase command, RcspCommandCallback callback) {
        BasePacket packet;
        if (command.getOpCodeSn() < 0) {
            command.setOpCodeSn(nextSn());
            packet = new BasePacket(1, 0, command.getId(), command.getOpCodeSn(), 0, command.getParamData());
        } else {
            packet = new BasePacket(0, 0, command.getId(), command.getOpCodeSn(), command.getStatus(), command.getResponseData());
        }
        dataHandler.addSendData(new SendDataInfo(device, command, packet, callback, TIMEOUT_MS));
    }

    /**
     * Bytes the device sent on the RCSP channel.
     */
    protected void notifyReceiveData(BluetoothDevice device, byte[] data) {
        dataHandler.addRecvData(new ReceivedDataInfo(device, data));
    }

    protected void notifyConnectStateChange(BluetoothDevice device, int state) {
        for (OnRcspCallback callback : callbacks) {
            callback.onConnectStateChange(device, state);
        }
    }

    @Override
    public void onReceivedCommand(BluetoothDevice device, CommandBase command) {
        // Answers reach the sender's RcspCommandCallback; only commands the device started go on from here.
        if (command.isResponseCmd()) return;
        mainHandler.post(() -> {
            for (OnRcspCallback callback : callbacks) {
                callback.onRcspCommand(device, command);
            }
        });
    }

    @Override
    public void onError(BluetoothDevice device, BaseError error) {
        JL_Log.w(TAG, "onError", "device : " + device + ", " + error);
    }

    private synchronized int nextSn() {
        sn = (sn + 1) & 0xFF;
        return sn;
    }
}
