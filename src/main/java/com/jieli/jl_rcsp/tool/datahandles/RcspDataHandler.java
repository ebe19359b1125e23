/*
 * Moves RCSP packets between the app and a Bluetooth device. Sending and receiving are both
 * processed on one background HandlerThread, so the pending-reply list, the timeout messages and
 * the duplicate check are handled in order; callbacks and errors go to the main thread.
 * addSendData writes a packet and, if a reply is expected, caches it in sendDataList and schedules
 * a TimeOutCheck keyed by sn and op code. addRecvData splits incoming bytes into packets, matches
 * replies to cached sends by op code, sn and device, then cancels their timeout. release fails
 * every pending send and stops the thread.
 */
package com.jieli.jl_rcsp.tool.datahandles;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.jieli.jl_rcsp.interfaces.bluetooth.IBluetoothProxy;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.model.ReceivedDataInfo;
import com.jieli.jl_rcsp.model.SendDataInfo;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.BasePacket;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.tool.CommandHelper;
import com.jieli.jl_rcsp.tool.DeviceStatusManager;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.JL_Log;
import com.jieli.jl_rcsp.util.RcspUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rcsp数据处理者
 */
public class RcspDataHandler implements DataHandler {
    //handle
    public final String tag = "RcspDataHandler";
    public final HandlerThread handlerThread;
    public final Handler mainHandler;
    public final Handler workHandler;
    //Proxy
    public final IBluetoothProxy bluetoothProxy;
    public final OnRcspHandlerListener listener;
    //parse
    public final DeviceStatusManager deviceStatusManager;
    public final BasePacketParse packetParser;

    /**
     * Holds sends that are waiting for a reply. Entries are added on the work thread and removed
     * on reply, on giving up after timeouts, on send failure, or on release.
     */
    public final CopyOnWriteArrayList<SendDataInfo> sendDataList;
    /**
     * The last non-response command passed to the listener. It is used to drop an immediately
     * repeated copy, and release resets it to null.
     */
    public CommandBase lastReceivedCommand;

    /**
     * 构造函数
     *
     * @param bluetoothProxy 蓝牙操作代理
     * @param listener       监听器
     * @throws NullPointerException 空指针错误
     */
    public RcspDataHandler(IBluetoothProxy bluetoothProxy, OnRcspHandlerListener listener) throws NullPointerException {
        this.handlerThread = new HandlerThread("DataHandlerModify");
        if (bluetoothProxy == null) throw new NullPointerException("IBluetoothProxy can not be null.");
        this.bluetoothProxy = bluetoothProxy;
        this.listener = listener;
        this.deviceStatusManager = DeviceStatusManager.getInstance();
        this.packetParser = new BasePacketParse();
        this.sendDataList = new CopyOnWriteArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.handlerThread.start();
        // Runnables given to post() run directly and bypass this callback. The callback only
        // handles messages whose obj is a Runnable, such as the delayed TimeOutCheck messages sent
        // with a what key; returning true marks them handled.
        this.workHandler = new Handler(handlerThread.getLooper(), msg -> {
            Object object = msg.obj;
            if (object instanceof Runnable) {
                ((Runnable) object).run();
            }
            return true;
        });
    }

    @Override
    public void addRecvData(ReceivedDataInfo receivedDataInfo) {
        workHandler.post(() -> {
            BluetoothDevice device = receivedDataInfo.getDevice();
            // Packets are split using the communication MTU, not the receive MTU that sendToDevice
            // checks against.
            ArrayList<BasePacket> basePackets = packetParser.findPacketData(
                    getCommunicationMtu(device),
                    receivedDataInfo.getData()
            );
            if (null == basePackets || basePackets.isEmpty()) {
                JL_Log.w(tag, "addRecvData", "Not found command.");
                return;
            }
            //命令数据
            for (BasePacket basePacket : basePackets) {
                // Type 1 packets are dispatched directly without looking for a cached send. Every
                // other type must match a pending send, or it is skipped with a warning.
                if (basePacket.getType() == 1) {
                    dispatchReceivedCommand(device, ParseHelper.convert2Command(device, basePacket));
                } else {
                    SendDataInfo sendDataInfo = findSendDataInfo(device, basePacket);
                    if (null == sendDataInfo) {
                        JL_Log.w(tag, "addRecvData", "No cached command found. " + basePacket);
                        continue;
                    }
                    CommandBase command = ParseHelper.convert2Command(device, basePacket);
                    // A reply that can't be converted still ends the wait: the sender gets error
                    // 12289, and the cleanup below runs anyway.
                    if (command == null){
                        callError(sendDataInfo, new BaseError(12289));
                    }else {
                        dispatchReceivedCommand(device, command);
                        notifyResponse(sendDataInfo, command);
                    }
                    // The entry and its timeout message are removed together, which stops
                    // TimeOutCheck from resending or failing a command that already got its reply.
                    sendDataList.remove(sendDataInfo);
                    workHandler.removeMessages(getMessageWhat(sendDataInfo));
                    CommandHelper.getInstance().removeCommandBase(sendDataInfo.getDevice(), basePacket);
                }
            }
        });
    }

    @Override
    public void addSendData(SendDataInfo sendData) {
        JL_Log.d(tag, "addSendData", RcspUtil.formatString("SendDataInfo ---> device : %s, op : %s, sn : %s.",
                sendData.getDevice(), RcspUtil.formatInt(sendData.getOpCode()), RcspUtil.formatInt(sendData.getSn())));
        workHandler.post(() -> {
            // A send that fails outright, including a resend from TimeOutCheck, is dropped from
            // the pending list and reported with error 12288 instead of waiting for a timeout.
            if (!sendToDevice(sendData)) {
                sendDataList.remove(sendData);
                callError(sendData, new BaseError(12288));
                return;
            }
            BluetoothDevice device = sendData.getDevice();
            JL_Log.d(tag, "TX", "device : " + device + ", " + sendData.getCommand());
            sendData.setSendTime(getCurrentTimeMillis());
            // A reply is expected only when this flag equals 1. The contains check keeps a resent
            // entry from being added to the list twice.
            if (sendData.getBasePacket().getHasResponse() == 1) {
                if (!sendDataList.contains(sendData)) {
                    sendDataList.add(sendData);
                }
                int messageWhat = getMessageWhat(sendData);
                // Any earlier check with the same key is cancelled first, so each resend restarts
                // the timeout instead of stacking checks.
                workHandler.removeMessages(messageWhat);
                workHandler.sendMessageDelayed(workHandler.obtainMessage(messageWhat, new TimeOutCheck(sendData)), sendData.getTimeoutMs());
                return;
            }
            // When no reply is expected, the sent command itself is handed to the callback as the
            // response right after a successful write.
            notifyResponse(sendData, sendData.getCommand());
        });
    }

    @Override
    public void release() {
        JL_Log.i(tag, "release", "=====>>>");
        lastReceivedCommand = null;
        // Queued work and timeout checks are dropped first, so no TimeOutCheck can resend or fail
        // a command while the pending list is being emptied.
        mainHandler.removeCallbacksAndMessages(null);
        workHandler.removeCallbacksAndMessages(null);
        packetParser.release();
        CommandHelper.getInstance().release();
        if (!sendDataList.isEmpty()) {
            // The list is copied and cleared before the callbacks run. The callbacks run on the
            // calling thread with error 8192, and the listener is not told.
            ArrayList<SendDataInfo> cacheList = new ArrayList<>(sendDataList);
            sendDataList.clear();
            for (SendDataInfo sendData : cacheList) {
                RcspCommandCallback rcspCmdCallback = sendData.getRcspCmdCallback();
                if (null != rcspCmdCallback) {
                    rcspCmdCallback.onErrCode(sendData.getDevice(), new BaseError(8192));
                }
            }
        }
        // Lets the looper finish whatever is left in its queue and then stops it; work posted
        // after this no longer runs.
        handlerThread.quitSafely();
    }

    /**
     * 等待回复超时检查，超时后重发命令或回调错误
     */
    public class TimeOutCheck implements Runnable {
        public final SendDataInfo sendDataInfo;

        public TimeOutCheck(SendDataInfo sendDataInfo) {
            this.sendDataInfo = sendDataInfo;
            // Restamps the send time when the check is built, right after addSendData has set it.
            this.sendDataInfo.setSendTime(System.currentTimeMillis());
        }

        @Override
        public void run() {
            if (sendDataInfo != null) {
                BasePacket basePacket = sendDataInfo.getBasePacket();
                if (basePacket == null) return;
                BluetoothDevice device = sendDataInfo.getDevice();
                int opCode = basePacket.getOpCode();
                int opCodeSn = basePacket.getOpCodeSn();
                int reSendCount = sendDataInfo.getReSendCount();
                JL_Log.w(tag, "TimeOutCheck", RcspUtil.formatString("Waiting for reply command timeout.\ndevice : %s, op : %s, sn : %s, reSendCount : %d.",
                        device, RcspUtil.formatInt(opCode), RcspUtil.formatInt(opCodeSn), reSendCount));
                //超时，重复发送
                if (reSendCount < 3) {
                    // While the count is below 3, it is raised by one and the same SendDataInfo
                    // goes back through addSendData, which queues it behind this run and schedules
                    // a fresh check. Once the count reaches 3, the command is given up.
                    sendDataInfo.setReSendCount(reSendCount + 1);
                    addSendData(sendDataInfo);
                    return;
                }
                //重新发送超过3次，返回错误
                sendDataList.remove(sendDataInfo);
                // The command is cleared from both the pending list and CommandHelper before error
                // 12290 is reported, so a late reply finds no cached send.
                CommandHelper.getInstance().removeCommandBase(device, basePacket);
                callError(sendDataInfo, new BaseError(12290));
            }
        }
    }

    /**
     * 查找发送队列是否有缓存的命令
     *
     * @param device     发送命令的目标
     * @param basePacket 数据包
     * @return 缓存命令
     */
    public final SendDataInfo findSendDataInfo(BluetoothDevice device, BasePacket basePacket) {
        if (null == basePacket || sendDataList.isEmpty()) return null;
        for (SendDataInfo sendDataInfo : sendDataList) {
            // The first pending send with the same op code, sn and device is returned.
            if (sendDataInfo.getOpCode() == basePacket.getOpCode() &&
                    sendDataInfo.getSn() == basePacket.getOpCodeSn() && RcspUtil.deviceEquals(sendDataInfo.getDevice(), device))
                return sendDataInfo;
        }
        return null;
    }

    public final int getMessageWhat(SendDataInfo sendData) {
        if (sendData == null) return Integer.MAX_VALUE;
        // Timeout message key with sn in the upper 16 bits and op code in the lower 16. For
        // example, sn 5 and op 0x07 give 0x00050007. A null send maps to Integer.MAX_VALUE.
        return (sendData.getSn() << 16) | sendData.getOpCode();
    }

    public final long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 发送出去
     *
     * @param sendData 发送的数据包
     * @return 是否发送成功
     */
    public final boolean sendToDevice(SendDataInfo sendData) {
        if (sendData == null) return false;
        byte[] data = sendData.getSendData();
        if (data == null || data.length == 0) {
            JL_Log.i(tag, "sendData", "Packing data failed.");
            return false;
        }
        // Data larger than the device's maximum receive size is refused before any write is tried.
        int maxMtu = getReceiveMtu(sendData.getDevice());
        if (data.length > maxMtu) {
            JL_Log.e(tag, "sendData", "The length of the sent data exceeds the limit[" + maxMtu + "].");
            return false;
        }
        boolean result = false;
        //失败重试
        int transfer_retry_count = 3;
        // Makes up to 3 write attempts with a 10 ms pause after each failure, so a device that
        // keeps refusing blocks the work thread for about 30 ms.
        for (int i = 0; i < transfer_retry_count; ++i) {
            result = bluetoothProxy.sendDataToDevice(sendData.getDevice(), data);
            if (result) break;
            //wait a moment
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        JL_Log.d(tag, "sendData", RcspUtil.formatString("result : %s, data : [%s]", result, CHexConver.byte2HexStr(data)));
        return result;
    }

    /**
     * 获取接收数据的MTU
     *
     * @param device 远端设备
     * @return mtu
     */
    public final int getReceiveMtu(BluetoothDevice device) {
        return deviceStatusManager.getMaxReceiveMtu(device);
    }

    /**
     * 获取通信MTU，可接收或发送
     *
     * @param device 远端设备
     * @return mtu
     */
    private int getCommunicationMtu(BluetoothDevice device) {
        return deviceStatusManager.getMaxCommunicationMtu(device);
    }

    /**
     * 让来自底层回调运行在主线程中，回调错误码
     */
    public final void callError(SendDataInfo sendData, BaseError error) {
        if (sendData == null || error == null) return;
        BluetoothDevice device = sendData.getDevice();
        // Stamps the error with the command's op code and sn so receivers can tell which command
        // failed.
        error.setOpCode(sendData.getOpCode())
                .setSn(sendData.getSn());
        JL_Log.w(tag, "callError", "device : " + device + ", " + error);
        // Both the per-command callback and the shared listener get the error, on the main thread.
        runOnMainThread(() -> {
            RcspCommandCallback rcspCmdCallback = sendData.getRcspCmdCallback();
            if (rcspCmdCallback != null) {
                rcspCmdCallback.onErrCode(device, error);
            }
            if (listener != null) {
                listener.onError(device, error);
            }
        });
    }

    /**
     * 分发接收到的命令，并增加重复命令判断，重复不返回
     */
    public final void dispatchReceivedCommand(BluetoothDevice device, CommandBase command) {
        if (null == device || null == command) return;
        JL_Log.d(tag, "RX", "device : " + device + ", " + command);
        // Only non-response commands are checked, and one equal to the immediately previous
        // command is dropped. Response commands always pass and never update the stored command.
        if (!command.isResponseCmd()) {
            if (command.equals(lastReceivedCommand)) {
                JL_Log.w(tag, "RX", "Same as the previous command, skip this commands. opCode : " + RcspUtil.formatInt(command.getId()) + ", sn : " + RcspUtil.formatInt(command.getOpCodeSn()));
                return;
            }
            lastReceivedCommand = command;
        }
        if (null != listener) {
            listener.onReceivedCommand(device, command);
        }
    }

    /**
     * 让来自底层回调运行在主线程中，并回调一个命令
     *
     * @param command 命令
     */
    private void notifyResponse(SendDataInfo sendData, CommandBase command) {
        if (sendData == null || command == null) return;
        RcspCommandCallback rcspCmdCallback = sendData.getRcspCmdCallback();
        if (rcspCmdCallback != null) {
            // Unlike callError, this notifies only the per-command callback and not the shared
            // listener.
            runOnMainThread(() -> rcspCmdCallback.onCommandResponse(sendData.getDevice(), command));
        }
    }

    /**
     * 在主线程中执行
     *
     * @param runnable 需要执行的方法
     */
    public final void runOnMainThread(Runnable runnable) {
        if (runnable == null) return;
        // Runs the runnable inline when already on the main thread and posts it otherwise, so
        // callbacks run on the main thread either way.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId())
            runnable.run();
        else {
            mainHandler.post(runnable);
        }
    }
}
