// Stand-in for the JieLi RCSP SDK class (not served by any registry): one frame waiting to be sent, and its answer's
// callback.
package com.jieli.jl_rcsp.model;

import android.bluetooth.BluetoothDevice;

import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.model.base.BasePacket;
import com.jieli.jl_rcsp.model.base.CommandBase;

public class SendDataInfo {
    private final BluetoothDevice device;
    private final CommandBase command;
    private final BasePacket basePacket;
    private final RcspCommandCallback rcspCmdCallback;
    private final int timeoutMs;
    private int reSendCount;
    private long sendTime;

    public SendDataInfo(BluetoothDevice device, CommandBase command, BasePacket basePacket,
                        RcspCommandCallback rcspCmdCallback, int timeoutMs) {
        this.device = device;
        this.command = command;
        this.basePacket = basePacket;
        this.rcspCmdCallback = rcspCmdCallback;
        this.timeoutMs = timeoutMs;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public CommandBase getCommand() {
        return command;
    }

    public BasePacket getBasePacket() {
        return basePacket;
    }

    public RcspCommandCallback getRcspCmdCallback() {
        return rcspCmdCallback;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getOpCode() {
        return basePacket.getOpCode();
    }

    public int getSn() {
        return basePacket.getOpCodeSn();
    }

    public byte[] getSendData() {
        return basePacket.toData();
    }

    public int getReSendCount() {
        return reSendCount;
    }

    public void setReSendCount(int reSendCount) {
        this.reSendCount = reSendCount;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
