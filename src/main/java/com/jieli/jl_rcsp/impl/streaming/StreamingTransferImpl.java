/*
 * Runs the phone side of a streaming session with a connected watch over RCSP. It reads the
 * device's peripheral list, asks the device to start or stop streaming for chosen peripherals,
 * answers the same control requests when the device sends them, and turns incoming raw bytes into
 * complete frames for registered listeners. Commands go out through the RCSP operator. Replies
 * come back through action callbacks or the registered OnRcspCallback, and raw stream bytes arrive
 * through the data proxy listener. TransferState holds the shared session state: a transfer counts
 * as running exactly while its parameter list is non-empty, and every stop path ends in
 * handleStopTransfer. A main-looper Handler carries one timeout message per peripheral index and
 * stops that peripheral when the message fires.
 */
package com.jieli.jl_rcsp.impl.streaming;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_rcsp.constant.WatchError;
import com.jieli.jl_rcsp.impl.BasicFunction;
import com.jieli.jl_rcsp.impl.RcspOpImpl;
import com.jieli.jl_rcsp.interfaces.IHandleResult;
import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.interfaces.streaming.IStreamingDataProxy;
import com.jieli.jl_rcsp.interfaces.streaming.IStreamingTransfer;
import com.jieli.jl_rcsp.interfaces.streaming.OnStreamingStateCallback;
import com.jieli.jl_rcsp.model.WatchConfigure;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.command.streaming.StreamingCtrlCmd;
import com.jieli.jl_rcsp.model.command.streaming.data.FrameData;
import com.jieli.jl_rcsp.model.command.streaming.data.FrameError;
import com.jieli.jl_rcsp.model.command.streaming.data.StreamingData;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;
import com.jieli.jl_rcsp.model.command.streaming.transfer.CameraParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.CameraResult;
import com.jieli.jl_rcsp.model.command.streaming.transfer.MicParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.MicResult;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralResult;
import com.jieli.jl_rcsp.model.device.DeviceConfiguration;
import com.jieli.jl_rcsp.model.device.configuration.WatchConfiguration;
import com.jieli.jl_rcsp.tool.BooleanRcspActionCallback;
import com.jieli.jl_rcsp.tool.CustomRcspActionCallback;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.jieli.jl_rcsp.util.CryptoUtil;
import com.jieli.jl_rcsp.util.JL_Log;
import com.jieli.jl_rcsp.util.RcspUtil;
import com.jieli.jl_rcsp.util.WatchUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamingTransferImpl extends BasicFunction implements IStreamingTransfer {
    /**
     * Holder for the shared instance. It is volatile so the double-checked lock in instance() sees
     * a fully built object, and destroy() clears it so a later call builds a new one.
     */
    public static volatile StreamingTransferImpl sInstance;
    /**
     * Delay in milliseconds before a peripheral that stops delivering packets is stopped by the
     * handler: 20 * 1000 = 20000.
     */
    public static final int TIMEOUT_MS = 20 * 1000;
    /**
     * Largest packet size this side offers when starting a transfer, and the upper bound applied
     * when the device proposes its own size: 4 * 1024 = 4096 bytes. It is not final, so it can be
     * changed before a start.
     */
    public static int SDK_SEND_MTU = 4 * 1024;
    public final CallbackManager callbackManager;
    public final IStreamingDataProxy dataProxy;
    /**
     * Cache of the last peripheral list read from the device. readPeripheralInfos replaces it as a
     * whole, and callers only ever get copies.
     */
    public final List<PeripheralInfo> peripheralInfos;
    public final TransferState transferState;
    /**
     * Main-looper handler whose messages are the per-peripheral timeouts; each message's what and
     * arg1 both hold the peripheral index.
     */
    public final Handler handler;

    /**
     * Once an instance is built, later calls ignore their arguments until destroy() clears it. If
     * dataProxy is null the constructor throws and no instance is stored.
     */
    public static StreamingTransferImpl instance(RcspOpImpl rcspOp, IStreamingDataProxy dataProxy) throws RuntimeException {
        if (sInstance == null) {
            synchronized (StreamingTransferImpl.class) {
                if (sInstance == null) {
                    sInstance = new StreamingTransferImpl(rcspOp, dataProxy);
                }
            }
        }
        return sInstance;
    }

    public StreamingTransferImpl(RcspOpImpl rcspOp, IStreamingDataProxy dataProxy) throws RuntimeException {
        super(rcspOp);
        if (dataProxy == null) {
            throw new RuntimeException("IDataProxy can not be null.");
        }
        this.dataProxy = dataProxy;
        // Raw bytes from other devices are dropped, so the buffer in TransferState only ever holds
        // this device's stream.
        this.dataProxy.setOnStreamingDataListener((device, data) -> {
            if (!RcspUtil.deviceEquals(device, getDevice())) return;
            handleStreamingData(data);
        });
        peripheralInfos = new ArrayList<>();
        // A timeout message firing means no packet for that peripheral index arrived in time, so
        // only that peripheral is stopped.
        handler = new Handler(Looper.getMainLooper(), message -> {
            stopTransferByIndex(message.arg1);
            return true;
        });
        callbackManager = new CallbackManager(handler);
        transferState = new TransferState(handler);
        // Registration comes last, so control commands and connection changes can only reach the
        // handlers after every field above is set.
        rcspOp.registerOnRcspCallback(rcspCallback);
    }

    @Override
    public void addOnStreamingStateCallback(OnStreamingStateCallback callback) {
        callbackManager.registerCallback(callback);
    }

    @Override
    public void destroy() {
        // If peripherals are still active, a stop command is sent for all of them and its success
        // path clears them; otherwise the state is cleared directly.
        if (isTransferring()) {
            stopStreamingTransfer(transferState.getParams(), null);
        } else {
            transferState.reset();
        }
        mRcspOp.unregisterOnRcspCallback(rcspCallback);
        callbackManager.release();
        super.destroy();
        // Clearing the holder lets instance() build a new object on the next call.
        sInstance = null;
    }

    @Override
    public PeripheralInfo findPeripheralInfo(int index) {
        // Loops over a copy and returns the first info with a matching index, or null.
        for (PeripheralInfo info : getPeripheralInfos()) {
            if (info.getIndex() == index) return info;
        }
        return null;
    }

    @Override
    public List<PeripheralInfo> getPeripheralInfos() {
        // Returns a copy so callers cannot change the cache.
        return new ArrayList<>(peripheralInfos);
    }

    @Override
    public List<PeripheralParam> getPeripheralParams(PeripheralInfo info) {
        // getParams returns the live session list, so the null branch copies it before returning
        // it to the caller.
        List<PeripheralParam> params = transferState.getParams();
        if (info == null) {
            return new ArrayList<>(params);
        }
        List<PeripheralParam> result = new ArrayList<>();
        for (PeripheralParam param : params) {
            // A parameter matches an info when both type and number agree; the index is not
            // compared.
            if (param.getType() != info.getType()) continue;
            if (param.getNumber() != info.getNumber()) continue;
            result.add(param);
        }
        return result;
    }

    @Override
    public boolean isSupportStreamTransfer() {
        BluetoothDevice device = getDevice();
        DeviceConfiguration configuration = mRcspOp.getDeviceConfiguration(device);
        // Two configuration models are checked; any other configuration, or none, counts as
        // unsupported.
        if (configuration instanceof WatchConfiguration) {
            return ((WatchConfiguration) configuration).getExpandFunction().isSupportStreamingTransmission();
        } else if (configuration instanceof WatchConfigure) {
            return ((WatchConfigure) configuration).getFunctionOption().isSupportStreamingTransmission();
        }
        return false;
    }

    @Override
    public boolean isTransferring() {
        return transferState.isStreamingTransferring();
    }

    @Override
    public void readPeripheralInfos(OnOperationCallback<List<PeripheralInfo>> callback) {
        // Without device support the callback fails at once with error 4353 and no command is
        // sent.
        if (!isSupportStreamTransfer()) {
            WatchUtil.callbackOperationFailed(tag, "readPeripheralInfos", callback, new BaseError(4353));
            return;
        }
        mRcspOp.sendRcspCommand(getDevice(), StreamingCtrlCmd.buildReadPeripheralsCmd(), new CustomRcspActionCallback(tag, "readPeripheralInfos", callback, new IHandleResult<List<PeripheralInfo>, StreamingCtrlCmd>() {
            @Override
            public List<PeripheralInfo> handleResult(BluetoothDevice device, StreamingCtrlCmd cmd) {
                // Only a zero status carrying a ReadPeripheralsResponse updates the cache and
                // notifies listeners. Any other reply yields an empty list and leaves the cache
                // unchanged.
                if (cmd != null && cmd.getStatus() == 0) {
                    StreamingCtrlCmd.Response response = cmd.getResponse();
                    if (!(response instanceof StreamingCtrlCmd.ReadPeripheralsResponse)) {
                        return Collections.emptyList();
                    }
                    List<PeripheralInfo> infos = ((StreamingCtrlCmd.ReadPeripheralsResponse) response).getPeripheralInfos();
                    peripheralInfos.clear();
                    peripheralInfos.addAll(infos);
                    callbackManager.onPeripheralInfoChange(infos);
                    return infos;
                }
                return Collections.emptyList();
            }

            @Override
            public int hasResult(BluetoothDevice device, StreamingCtrlCmd cmd) {
                return 0;
            }
        }));
    }

    @Override
    public void removeOnStreamingStateCallback(OnStreamingStateCallback callback) {
        callbackManager.unregisterCallback(callback);
    }

    @Override
    public void startStreamingTransfer(List<PeripheralParam> params, OnOperationCallback<List<PeripheralResult>> callback) {
        if (!isSupportStreamTransfer()) {
            WatchUtil.callbackOperationFailed(tag, "readPeripheralInfos", callback, new BaseError(4353));
            return;
        }
        if (params == null || params.isEmpty()) {
            WatchUtil.callbackOperationFailed(tag, "startStreamingTransfer", callback,
                    new BaseError(4097, "Peripheral parameter list can not be null."));
            return;
        }
        // Parameters join the session before the command is sent, so isTransferring turns true at
        // once. Only parameters not already present are returned and sent. Example: with A active,
        // a request for [A, B] sends only [B], and a request for [A] alone fails with 4352.
        List<PeripheralParam> extras = transferState.addPeripheralParams(params);
        if (extras.isEmpty()) {
            WatchUtil.callbackOperationFailed(tag, "startStreamingTransfer", callback,
                    new BaseError(4352, "Already in the transmission process."));
            return;
        }
        // Offers SDK_SEND_MTU as the packet size; the size the device chooses comes back in the
        // response.
        mRcspOp.sendRcspCommand(getDevice(), StreamingCtrlCmd.buildStartStreamingTransferCmd(0, SDK_SEND_MTU, extras),
                new CustomRcspActionCallback(tag, "startStreamingTransfer", callback, new IHandleResult<List<PeripheralResult>, StreamingCtrlCmd>() {
                    @Override
                    public List<PeripheralResult> handleResult(BluetoothDevice device, StreamingCtrlCmd cmd) {
                        if (cmd != null && cmd.getStatus() == 0) {
                            StreamingCtrlCmd.Response response = cmd.getResponse();
                            if (!(response instanceof StreamingCtrlCmd.StartTransferResponse)) {
                                return Collections.emptyList();
                            }
                            StreamingCtrlCmd.StartTransferResponse startTransferResponse = (StreamingCtrlCmd.StartTransferResponse) response;
                            List<PeripheralResult> results = startTransferResponse.getResults();
                            // Reason 0 marks events that follow this side's own request; the
                            // device-initiated path in handleCtrlCmd passes 1.
                            handleStartTransferResponse(0, startTransferResponse);
                            return results;
                        }
                        return Collections.emptyList();
                    }

                    @Override
                    public int hasResult(BluetoothDevice device, StreamingCtrlCmd cmd) {
                        return 0;
                    }
                }));
    }

    @Override
    public void stopStreamingTransfer(List<PeripheralParam> params, OnOperationCallback<Boolean> callback) {
        if (!isSupportStreamTransfer()) {
            WatchUtil.callbackOperationFailed(tag, "readPeripheralInfos", callback, new BaseError(4353));
            return;
        }
        if (params == null || params.isEmpty()) {
            WatchUtil.callbackOperationFailed(tag, "stopStreamingTransfer", callback,
                    new BaseError(4097, "Peripheral parameter list can not be null."));
            return;
        }
        // This is the live session list and is only read here. Parameters are removed only after
        // the device accepts the stop.
        List<PeripheralParam> transferParams = transferState.getParams();
        if (transferParams.isEmpty()) {
            WatchUtil.callbackOperationFailed(tag, "stopStreamingTransfer", callback,
                    new BaseError(4100, "Not in streaming mode."));
            return;
        }
        List<PeripheralParam> parameters = new ArrayList<>();
        // Keeps only the requested parameters that are active, compared with equals. Example: with
        // indexes 1 and 2 active, a request for parameters with indexes 2 and 5 yields the index
        // array {2}.
        for (PeripheralParam param : params) {
            if (!transferParams.contains(param)) continue;
            parameters.add(param);
        }
        if (parameters.isEmpty()) {
            WatchUtil.callbackOperationFailed(tag, "stopStreamingTransfer", callback,
                    new BaseError(4097, "Peripheral parameter list is not valid parameters."));
            return;
        }
        int[] indexs = new int[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            indexs[i] = parameters.get(i).getIndex();
        }
        sendStopTransferCmd(indexs, callback);
    }

    /**
     * The target device is whatever the data proxy reports, so both commands and the stream filter
     * follow the proxy's current device.
     */
    public final BluetoothDevice getDevice() {
        return dataProxy.getDevice();
    }

    /**
     * Called from the timeout handler. It does nothing if the session has ended or the index is no
     * longer active, so a timeout that fires after a stop has no effect.
     */
    public final void stopTransferByIndex(int index) {
        if (isTransferring()) {
            PeripheralParam param = transferState.findPeripheralByIndex(index);
            if (param != null) {
                List<PeripheralParam> params = new ArrayList<>();
                params.add(param);
                stopStreamingTransfer(params, null);
            }
        }
    }

    public final PeripheralInfo findPeripheralInfoByType(int type, int number) {
        for (PeripheralInfo info : peripheralInfos) {
            if (info.getType() == type && info.getNumber() == number) return info;
        }
        return null;
    }

    /**
     * Builds the result object for a parameter with the given code, choosing the subclass by type.
     * Type 1 is read as MicParam, type 2 as CameraParam, and any other type gives a plain
     * PeripheralResult carrying the payload. The casts rely on the parameter object matching its
     * type value.
     */
    public final PeripheralResult buildResult(PeripheralParam param, int code) {
        if (param == null) return null;
        switch (param.getType()) {
            case 1:
                MicParam micParam = (MicParam) param;
                return new MicResult(micParam.getIndex(), code, micParam.getAudioType(), micParam.getSampleRate());
            case 2:
                CameraParam cameraParam = (CameraParam) param;
                return new CameraResult(cameraParam.getIndex(), code, cameraParam.getCodec(), cameraParam.getFps(), cameraParam.getWidth(), cameraParam.getHeight());
            default:
                return new PeripheralResult(param.getType(), param.getIndex(), code, param.getPayload());
        }
    }

    /**
     * Applies the device's answer to a start. Each result is matched by index to an active
     * parameter. A non-zero code removes that parameter; a zero code updates its cached info's
     * index and starts a timeout. Example: with indexes 1 and 2 active and results 1→0 and 2→5,
     * only index 1 stays active, its timeout starts, and onStartTransfer reports that one
     * parameter.
     */
    public final void handleStartTransferResponse(int reason, StreamingCtrlCmd.StartTransferResponse response) {
        if (response == null) return;
        List<PeripheralResult> results = response.getResults();
        // The negotiated packet size is stored before any per-peripheral handling.
        transferState.setSendMtu(response.getSendMtu());
        List<PeripheralParam> params = transferState.getParams();
        List<PeripheralParam> removeList = new ArrayList<>();
        List<PeripheralResult> removeResultList = new ArrayList<>();
        List<PeripheralParam> startTransferList = new ArrayList<>();
        for (PeripheralResult result : results) {
            for (PeripheralParam param : params) {
                if (param.getIndex() != result.getIndex()) continue;
                if (result.getCode() != 0) {
                    removeList.add(param);
                    removeResultList.add(result);
                } else {
                    PeripheralInfo info = findPeripheralInfoByType(param.getType(), param.getNumber());
                    if (info != null) {
                        info.setIndex(param.getIndex());
                    }
                    startTransferList.add(param);
                }
                break;
            }
        }
        // Removes from the live list held by TransferState, so the session state changes here.
        if (!removeList.isEmpty()) params.removeAll(removeList);
        // When every parameter was rejected, listeners get a finished stop carrying the failing
        // results, and no start event is sent.
        if (params.isEmpty()) {
            callbackManager.onStopTransfer(reason, true, removeResultList);
            return;
        }
        if (!startTransferList.isEmpty()) {
            for (PeripheralParam param : startTransferList) {
                // Each accepted peripheral must deliver a packet within TIMEOUT_MS or the handler
                // stops it.
                resetTimeout(handler, param.getIndex());
            }
            // start stream transfer
            callbackManager.onStartTransfer(reason, startTransferList);
        }
    }

    /**
     * Shared end point for all stop paths. It drops each active parameter whose index is listed
     * and reports it with the given code; inactive indexes are skipped. Example: with 1 and 2
     * active, indexs {2, 9} removes 2 and reports one result with isFinish false. A later call
     * with {1} empties the list, resets the state and reports isFinish true.
     */
    public final void handleStopTransfer(int reason, int[] indexs, int code) {
        List<PeripheralParam> params = transferState.getParams();
        if (params.isEmpty()) return;
        List<PeripheralParam> deleteList = new ArrayList<>();
        List<PeripheralResult> results = new ArrayList<>();
        for (int index : indexs) {
            PeripheralParam param = transferState.findPeripheralByIndex(index);
            if (param != null) {
                deleteList.add(param);
                results.add(buildResult(param, code));
            }
        }
        if (deleteList.isEmpty()) return;
        boolean isChange = params.removeAll(deleteList);
        if (isChange) {
            boolean isFinish = params.isEmpty();
            if (isFinish) {
                // Reset also clears the buffered bytes, the pending and base frames and the packet
                // size, so a new session starts empty.
                transferState.reset();
            }
            callbackManager.onStopTransfer(reason, isFinish, results);
        }
    }

    /**
     * Reports a lost frame to listeners. If the frame is still being assembled, it is taken out of
     * pendingFrames, so later packets with that seq start a new frame. Otherwise a frame record
     * holding only the peripheral and seq is built. Unknown indexes are ignored.
     */
    public final void handleFrameLost(int reason, int index, int seq, int lostReason) {
        if (!isTransferring()) return;
        FrameData frameData = transferState.removeFrameData(index, seq);
        if (frameData == null) {
            PeripheralParam param = transferState.findPeripheralByIndex(index);
            if (param == null) return;
            frameData = new FrameData().setPeripheral(param).setSeq(seq);
        }
        FrameError error = new FrameError().setFrameData(frameData).setReason(lostReason);
        callbackManager.onFrameLost(reason, error);
    }

    /**
     * Synchronized so that calls arriving on different threads parse and splice one at a time over
     * the shared buffer and frame maps.
     */
    public final synchronized void handleStreamingData(byte[] data) {
        if (!isTransferring()) return;
        // Parsing may return nothing while a record is still incomplete; the partial bytes stay
        // buffered for the next call.
        List<StreamingData> streamingDataList = transferState.parseStreamingData(data);
        if (streamingDataList.isEmpty()) {
            JL_Log.d(tag, "handleStreamingData", "No streaming data was parsed.");
            return;
        }
        transferState.splicingStreamingData(streamingDataList, new OnOperationCallback<FrameData>() {
            @Override
            public void onSuccess(FrameData frameData) {
                // Frames completed after the session has ended are not delivered.
                if (isTransferring()) {
                    callbackManager.onReceiveFrame(frameData);
                }
            }

            @Override
            public void onFailed(BaseError error) {
                // Splicing packs the peripheral index into sn, the frame seq into opCode and the
                // loss reason into code. The error number set there picks the action: the first
                // three cases report the lost frame to the device, and 8193, raised when no active
                // parameter has the index, asks the device to stop that index.
                if (error != null) {
                    int code = error.getSubCode();
                    int index = error.getSn();
                    int seq = error.getOpCode();
                    int lossReason = error.getCode();
                    switch (code) {
                        case 4100:
                        case 12544:
                        case 16387:
                            sendFrameErrorCmd(index, seq, lossReason, null);
                            break;
                        case 8193:
                            sendStopTransferCmd(new int[]{index}, null);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Sends a stop for the given indexes. Local state changes only when the device answers true. A
     * failed send instead ends every active peripheral through reportTransferError with the
     * error's sub code. The callback may be null; on success it runs after the local state is
     * updated.
     */
    public final void sendStopTransferCmd(int[] indexs, OnOperationCallback<Boolean> callback) {
        StreamingCtrlCmd cmd = StreamingCtrlCmd.buildStopStreamingTransferCmd(indexs);
        mRcspOp.sendRcspCommand(getDevice(), cmd, new BooleanRcspActionCallback(tag, "sendStopStreamingTransferCmd", new OnOperationCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    handleStopTransfer(0, indexs, 0);
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailed(BaseError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
                if (error != null) {
                    reportTransferError("sendStopStreamingTransferCmd", error.getSubCode());
                }
            }
        }));
    }

    /**
     * Tells the device a frame was lost, using sendCommandResponse rather than sendRcspCommand.
     * Once the device accepts, listeners get onFrameLost through handleFrameLost; a failure ends
     * the session as in sendStopTransferCmd.
     */
    public final void sendFrameErrorCmd(int index, int seq, int reason, OnOperationCallback<Boolean> callback) {
        mRcspOp.sendCommandResponse(getDevice(), StreamingCtrlCmd.buildReportStreamingErrorCmd(index, seq, reason), new BooleanRcspActionCallback(
                tag, "sendReportFrameErrorCmd",
                new OnOperationCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            handleFrameLost(0, index, seq, reason);
                        }
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailed(BaseError error) {
                        if (callback != null) {
                            callback.onFailed(error);
                        }
                        if (error != null) {
                            reportTransferError("sendReportFrameErrorCmd", error.getSubCode());
                        }
                    }
                }));
    }

    /**
     * Looks up the description for the code and ends the whole session with that code.
     */
    public final void reportTransferError(String operation, int code) {
        String errorDesc = WatchError.getErrorDesc(code);
        callbackTransferError(operation, code, errorDesc);
    }

    public final void callbackTransferError(String operation, int code, String errorDesc) {
        if (!isTransferring()) return;
        JL_Log.e(tag, "callbackTransferError", RcspUtil.formatString("(%s) ---> code : %s, %s", operation, RcspUtil.formatInt(code), errorDesc));
        // Stops every active index at once, so listeners get one onStopTransfer with isFinish true
        // and a result per peripheral carrying the error code. No command is sent to the device.
        handleStopTransfer(0, transferState.getIndexArray(), code);
    }

    /**
     * Answers control requests the device sends, choosing by op. Op 0 gets status 1, op 1 starts
     * the listed peripherals from the device side, op 2 stops them, and op 3 is acknowledged. Each
     * handled case rewrites the same command object as the reply; a parameter of an unexpected
     * class gets no reply at all.
     */
    public final void handleCtrlCmd(StreamingCtrlCmd cmd) {
        StreamingCtrlCmd.Param param = cmd.getParam();
        if (param == null) return;
        List<PeripheralParam> params;
        List<PeripheralResult> results;
        switch (param.getOp()) {
            case 0:
                // Reading peripherals is answered with a failed status
                cmd.setStatus(1);
                cmd.setParam(null);
                mRcspOp.sendCommandResponse(getDevice(), cmd, null);
                break;
            case 1:
                if (!(param instanceof StreamingCtrlCmd.StartTransferParam)) {
                    return;
                }
                StreamingCtrlCmd.StartTransferParam startTransferParam = (StreamingCtrlCmd.StartTransferParam) param;
                params = startTransferParam.getPeripherals();
                // Peripherals already active get code 1 in the reply and new ones code 0. Example:
                // with A active, a request for [A, B] answers A with 1 and B with 0, and only B
                // goes on to start.
                List<PeripheralParam> list = transferState.addPeripheralParams(params);
                results = new ArrayList<>();
                for (PeripheralParam p : params) {
                    results.add(buildResult(p, list.contains(p) ? 0 : 1));
                }
                // start transfer
                StreamingCtrlCmd.StartTransferResponse response = new StreamingCtrlCmd.StartTransferResponse(startTransferParam.getVersion());
                // The packet size is the smaller of the device's proposal and SDK_SEND_MTU: a
                // proposal of 8192 gives 4096, and 1024 gives 1024.
                response.setSendMtu(Math.min(startTransferParam.getSendMtu(), SDK_SEND_MTU));
                response.getResults().addAll(results);
                param = new StreamingCtrlCmd.Param(1, response.toData());
                cmd.setStatus(0);
                cmd.setParam(param);
                cmd.setResponse(response);
                // The reply is sent before local start handling, so listeners hear onStartTransfer
                // only after the device has its answer.
                mRcspOp.sendCommandResponse(getDevice(), cmd, null);

                if (!list.isEmpty()) {
                    // A second response listing only the new peripherals with code 0 drives the
                    // same start path as a local request, but with reason 1.
                    StreamingCtrlCmd.StartTransferResponse startResponse = new StreamingCtrlCmd.StartTransferResponse(startTransferParam.getVersion());
                    startResponse.setSendMtu(response.getSendMtu());
                    for (PeripheralParam p : list) {
                        startResponse.getResults().add(buildResult(p, 0));
                    }
                    handleStartTransferResponse(1, startResponse);
                }
                break;
            case 2:
                if (!(param instanceof StreamingCtrlCmd.StopTransferParam)) {
                    return;
                }
                int[] indexs = ((StreamingCtrlCmd.StopTransferParam) param).getIndexs();
                // Replies with status 7 for an empty index list and status 1 when nothing is
                // streaming. Otherwise the listed indexes are stopped locally before status 0 is
                // sent. Unknown indexes are skipped by handleStopTransfer, but the reply is still
                // 0.
                if (indexs == null || indexs.length == 0) {
                    cmd.setParam(null).setStatus(7);
                    mRcspOp.sendCommandResponse(getDevice(), cmd, null);
                    return;
                }
                if (transferState.getParams().isEmpty()) {
                    cmd.setParam(null).setStatus(1);
                    mRcspOp.sendCommandResponse(getDevice(), cmd, null);
                    return;
                }
                handleStopTransfer(1, indexs, 0);
                cmd.setParam(null).setStatus(0);
                mRcspOp.sendCommandResponse(getDevice(), cmd, null);
                break;
            case 3:
                if (!(param instanceof StreamingCtrlCmd.ReportErrorInfoParam)) {
                    return;
                }
                StreamingCtrlCmd.ReportErrorInfoParam reportParam = (StreamingCtrlCmd.ReportErrorInfoParam) param;
                // Only acknowledges, with status 1 or 0 depending on whether a session runs; the
                // reported error is not passed to listeners here.
                if (!isTransferring()) {
                    cmd.setParam(null).setStatus(1);
                    mRcspOp.sendCommandResponse(getDevice(), cmd, null);
                    return;
                }
                cmd.setParam(null).setStatus(0);
                mRcspOp.sendCommandResponse(getDevice(), cmd, null);
                break;
            default:
                break;
        }
    }

    /**
     * Receives events for every RCSP device but acts only on the proxy's current device.
     */
    public final OnRcspCallback rcspCallback = new OnRcspCallback() {
        @Override
        public void onConnectStateChange(BluetoothDevice device, int state) {
            // Any state other than 3 for this device ends the session with error 8192; when
            // nothing is transferring, reportTransferError does nothing.
            if (state != 3 && RcspUtil.deviceEquals(getDevice(), device)) {
                reportTransferError("onConnectStateChange", 8192);
            }
        }

        @Override
        public void onRcspCommand(BluetoothDevice device, CommandBase command) {
            if (command == null || !RcspUtil.deviceEquals(getDevice(), device)) {
                return;
            }
            // Only command id 55 that arrives as a StreamingCtrlCmd is handled; other commands are
            // ignored here.
            if (command.getId() == 55 && command instanceof StreamingCtrlCmd) {
                handleCtrlCmd((StreamingCtrlCmd) command);
            }
        }
    };

    /**
     * Starting and resetting are the same action: any timeout already pending for the index is
     * replaced.
     */
    public static void startTimeout(Handler handler, int index) {
        resetTimeout(handler, index);
    }

    public static void cancelTimeout(Handler handler, int index) {
        removeMessages(handler, index);
    }

    /**
     * Removes any earlier message for the index before posting a new one, so each index has at
     * most one timeout pending, due TIMEOUT_MS after the last reset. The index is the message
     * what, used for removal, and also arg1, which the handler reads.
     */
    public static void resetTimeout(Handler handler, int index) {
        if (handler == null) return;
        removeMessages(handler, index);
        handler.sendMessageDelayed(handler.obtainMessage(index, index, 0), TIMEOUT_MS);
    }

    public static void removeMessages(Handler handler, int index) {
        if (handler == null) return;
        handler.removeMessages(index);
    }

    /**
     * Mutable session state shared by the outer class: the active parameters, a byte buffer for
     * incomplete stream records, the frames being assembled and the latest base frame per
     * peripheral. Its methods do no locking of their own.
     */
    public static class TransferState {
        public static final String TAG = "StreamingTransferImpl";
        /**
         * Packet size from the last start response; reset sets it back to zero.
         */
        public int sendMtu;
        public final List<PeripheralParam> params;
        public final ByteArrayOutputStream streamBuffer;
        /**
         * Frames being assembled, keyed by seq alone.
         */
        public final Map<Integer, FrameData> pendingFrames;
        /**
         * Latest complete base frame per peripheral index, used to expand later extension frames.
         */
        public final Map<Integer, FrameData> baseFrames;
        public final Handler handler;

        public TransferState(Handler handler) {
            this.handler = handler;
            params = new ArrayList<>();
            streamBuffer = new ByteArrayOutputStream();
            pendingFrames = new HashMap<>();
            baseFrames = new HashMap<>();
        }

        /**
         * Appends each parameter not already present by equals and returns just those additions,
         * in input order; null input adds nothing. A parameter repeated within the input is added
         * once.
         */
        public List<PeripheralParam> addPeripheralParams(List<PeripheralParam> list) {
            if (list == null) return Collections.emptyList();
            List<PeripheralParam> extras = new ArrayList<>();
            for (PeripheralParam peripheralParam : list) {
                if (!this.params.contains(peripheralParam)) {
                    this.params.add(peripheralParam);
                    extras.add(peripheralParam);
                } else {
                    JL_Log.d(TAG, "addPeripheralParams", "Peripheral parameter already exists. " + peripheralParam);
                }
            }
            return extras;
        }

        public PeripheralParam findPeripheralByIndex(int index) {
            if (params.isEmpty()) return null;
            for (PeripheralParam param : params) {
                if (param.getIndex() == index) {
                    return param;
                }
            }
            return null;
        }

        /**
         * Index array in the order of the active list; it is empty when no parameter is active.
         */
        public int[] getIndexArray() {
            int[] indexs = new int[params.size()];
            for (int i = 0; i < indexs.length; i++) {
                indexs[i] = params.get(i).getIndex();
            }
            return indexs;
        }

        /**
         * Returns the live list, not a copy; code in the outer class removes from it directly.
         */
        public List<PeripheralParam> getParams() {
            return params;
        }

        public int getSendMtu() {
            return sendMtu;
        }

        public boolean isStreamingTransferring() {
            return !params.isEmpty();
        }

        /**
         * Appends the new bytes to whatever was left over and parses records back to back. Fewer
         * than 12 buffered bytes returns nothing but keeps the bytes. Parsing stops at the first
         * chunk StreamingData.parse rejects (length 0 or less), and those bytes are kept for the
         * next call. Example: with 30 bytes buffered, a 20-byte record is parsed, parse then
         * returns 0, and 10 bytes stay.
         */
        public List<StreamingData> parseStreamingData(byte[] bytes) {
            if (bytes == null || bytes.length == 0) return Collections.emptyList();
            try {
                streamBuffer.write(bytes);
                byte[] data = streamBuffer.toByteArray();
                if (data.length < 12)
                    return Collections.emptyList();
                List<StreamingData> result = new ArrayList<>();
                int consumed = 0;
                while (consumed < data.length) {
                    int remaining = data.length - consumed;
                    // consumed + remaining equals data.length, so each chunk is the whole unparsed
                    // tail.
                    byte[] chunk = Arrays.copyOfRange(data, consumed, consumed + remaining);
                    StreamingData streamingData = new StreamingData();
                    int length = streamingData.parse(chunk);
                    if (length <= 0) break;
                    consumed += length;
                    result.add(streamingData);
                    JL_Log.d(TAG, "parseStreamingData", "found streaming data. " + streamingData);
                }
                // Resets the buffer and writes the tail back, so the buffer holds only unconsumed
                // bytes.
                streamBuffer.reset();
                if (consumed < data.length) {
                    byte[] dropData = Arrays.copyOfRange(data, consumed, data.length);
                    streamBuffer.write(dropData);
                }
                return result;
            } catch (IOException e) {
                return Collections.emptyList();
            }
        }

        /**
         * Takes the pending frame for seq only when it belongs to the given index; otherwise the
         * map is left unchanged and null is returned.
         */
        public FrameData removeFrameData(int index, int seq) {
            if (pendingFrames.isEmpty()) return null;
            FrameData frameData = pendingFrames.get(seq);
            if (frameData == null) return null;
            if (frameData.getIndex() != index) return null;
            pendingFrames.remove(seq);
            return frameData;
        }

        /**
         * Clears all session data; the outer class calls it when the last peripheral is removed,
         * or from destroy when no transfer runs.
         */
        public void reset() {
            sendMtu = 0;
            params.clear();
            streamBuffer.reset();
            pendingFrames.clear();
            baseFrames.clear();
        }

        public void setSendMtu(int sendMtu) {
            this.sendMtu = sendMtu;
        }

        /**
         * Assembles packets into frames. A packet whose seq has no pending frame must start at
         * offset 0 and name an active index; otherwise an error is reported and the packet is
         * dropped. Payloads are appended in arrival order. A frame completes on the end flag or
         * when its data reaches frameSize, and then its CRC16 with seed 0 is checked. The code
         * field of an error holds 2 for a missing start, 3 for a CRC mismatch and 1 for a missing
         * base frame.
         */
        public void splicingStreamingData(List<StreamingData> list, OnOperationCallback<FrameData> callback) {
            if (list == null || list.isEmpty()) return;
            for (StreamingData streamingData : list) {
                int seq = streamingData.getSeq();
                FrameData frameData = pendingFrames.get(seq);
                if (frameData == null) {
                    int index = streamingData.getIndex();
                    if (streamingData.getOffset() != 0) { // lost packet
                        BaseError error = new BaseError(4100).setOpCode(seq).setSn(streamingData.getIndex()).setCode(2);
                        WatchUtil.callbackOperationFailed(TAG, "splicingStreamingData", callback, error);
                        continue;
                    }
                    PeripheralParam peripheralParam = findPeripheralByIndex(index);
                    if (peripheralParam == null) {
                        String desc = WatchError.getErrorDesc(8193);
                        BaseError error = new BaseError(8193, desc).setOpCode(seq).setSn(index);
                        WatchUtil.callbackOperationFailed(TAG, "splicingStreamingData", callback, error);
                        continue;
                    }
                    frameData = new FrameData()
                            .setPeripheral(peripheralParam)
                            .setDataType(streamingData.getDataType())
                            .setSeq(seq)
                            .setFrameSize(streamingData.getFrameSize())
                            .setTimestamp(streamingData.getTimestamp())
                            .setCrc(streamingData.getCrc());
                    pendingFrames.put(seq, frameData);
                }
                // concatBytes treats a null first array as empty, so a new frame's data is just
                // the first payload.
                byte[] payload = concatBytes(frameData.getData(), streamingData.getPayload());
                frameData.setData(payload);
                int index = frameData.getIndex();
                // Any packet for the peripheral clears its timeout; the timeout is posted again
                // only while a frame is still incomplete, in the else branch below.
                cancelTimeout(handler, index);
                int frameSize = frameData.getFrameSize();
                if (streamingData.isEndPacket() || payload.length >= frameSize) { // 数据片段合并完成
                    // Removed before the CRC check, so a corrupt frame is discarded and its seq is
                    // free for a new frame.
                    pendingFrames.remove(seq);
                    short frameCrc = frameData.getCrc();
                    short calcCrc = CryptoUtil.CRC16(payload, (short) 0);
                    if (frameCrc != calcCrc) { // CRC校验错误
                        int errCode = 12544;
                        String desc = WatchError.getErrorDesc(errCode);
                        desc = RcspUtil.formatString("%s. frame crc : %s, calc crc : %s", desc, RcspUtil.formatInt(frameCrc), RcspUtil.formatInt(calcCrc));
                        BaseError error = new BaseError(errCode, desc).setOpCode(seq).setSn(frameData.getIndex()).setCode(3);
                        WatchUtil.callbackOperationFailed(TAG, "splicingStreamingData", callback, error);
                        continue;
                    }
                    int dataType = frameData.getDataType();
                    switch (dataType) {
                        case 1: // 基础帧
                            // Base frames are stored, not delivered; a newer base for the same
                            // index replaces the older one.
                            baseFrames.put(frameData.getIndex(), frameData);
                            break;
                        case 2: // 扩展帧
                            FrameData baseData = baseFrames.get(frameData.getIndex());
                            if (baseData == null) { // 丢失基础帧
                                String desc = WatchError.getErrorDesc(16387);
                                BaseError error = new BaseError(16387, desc).setOpCode(seq).setSn(frameData.getIndex()).setCode(1);
                                WatchUtil.callbackOperationFailed(TAG, "splicingStreamingData", callback, error);
                                continue;
                            }
                            // The delivered frame is the base data followed by the extension data,
                            // relabelled as type 3 with a CRC over the joined bytes. Example: a
                            // 100-byte base and a 40-byte extension give 140 bytes.
                            byte[] combinePayload = concatBytes(baseData.getData(), frameData.getData());
                            frameData.setDataType(3).setCrc(CryptoUtil.CRC16(combinePayload, (short) 0)).setData(combinePayload);
                            JL_Log.d(TAG, "splicingStreamingData", "Callback spliced frame data. " + frameData);
                            if (callback != null) callback.onSuccess(frameData);
                            break;
                        case 3: // 独立帧
                            JL_Log.d(TAG, "splicingStreamingData", "Callback frame data. " + frameData);
                            if (callback != null) callback.onSuccess(frameData);
                            break;
                        // Any other data type passes the CRC check and is then dropped without a
                        // callback.
                        default:
                            break;
                    }
                } else {
                    // The frame is still incomplete, so the timeout restarts and the next packet
                    // has TIMEOUT_MS to arrive.
                    startTimeout(handler, index);
                }
            }
        }

        /**
         * Null arrays count as empty; two nulls give an empty array.
         */
        public final byte[] concatBytes(byte[] first, byte[] second) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                if (first != null) outputStream.write(first);
                if (second != null) outputStream.write(second);
            } catch (IOException ignored) {
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * Fans each state event out to every registered listener through
     * BaseCallbackManager.callbackEvent. It is built on the outer class's main-looper handler.
     */
    public static class CallbackManager extends BaseCallbackManager<OnStreamingStateCallback> implements OnStreamingStateCallback {
        public final String logTag = "StreamingTransferImpl";

        public CallbackManager(Handler handler) {
            super(handler);
        }

        @Override
        public void onFrameLost(int reason, FrameError error) {
            callbackEvent(callback -> callback.onFrameLost(reason, error));
        }

        @Override
        public void onPeripheralInfoChange(List<PeripheralInfo> infos) {
            callbackEvent(callback -> callback.onPeripheralInfoChange(infos));
        }

        @Override
        public void onReceiveFrame(FrameData frameData) {
            // Unlike the other events, frames go through callbackEvent with an extra false
            // argument.
            callbackEvent(callback -> callback.onReceiveFrame(frameData), false);
        }

        @Override
        public void onStartTransfer(int reason, List<PeripheralParam> paramList) {
            callbackEvent(callback -> callback.onStartTransfer(reason, paramList));
        }

        @Override
        public void onStopTransfer(int reason, boolean isFinish, List<PeripheralResult> results) {
            JL_Log.d(logTag, "onStopTransfer",
                    RcspUtil.formatString("reason : " + reason + ", isFinish : " + isFinish + ", " + results));
            callbackEvent(callback -> callback.onStopTransfer(reason, isFinish, results));
        }
    }
}
