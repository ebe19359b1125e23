/*
 * Manages real-time streaming from a BLE peripheral. It creates the library's streaming transfer
 * object, connects it to BLE writes and notifications through a data proxy, and turns its
 * callbacks into LiveData results for the UI. After init, each peripheral info change rebuilds a
 * list of camera states, and a current-camera index into that list selects the camera that
 * openRts, closeRts and switchCamera act on. Video frame payloads go to a registered GPS listener,
 * and custom RCSP commands in both directions are handed to ProtocolOfQZ for unpacking. init must
 * run before any method that touches the streaming transfer, and destroy undoes the registrations
 * made there.
 */
package com.Util.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfQZ;
import com.alrenia.bean.result.OpResult;
import com.alrenia.bean.result.StateResult;
import com.alrenia.bean.streaming.CameraState;
import com.alrenia.bean.streaming.MicState;
import com.alrenia.bean.streaming.PeripheralState;
import com.alrenia.rxdrone.MainApplication;
import com.jieli.bluetooth_connect.bean.ble.BleSendParam;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.UuidUtil;
import com.jieli.jl_rcsp.impl.streaming.StreamingTransferImpl;
import com.jieli.jl_rcsp.interfaces.OnOperationCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.RcspCommandCallback;
import com.jieli.jl_rcsp.interfaces.streaming.IStreamingDataProxy;
import com.jieli.jl_rcsp.interfaces.streaming.OnStreamingDataListener;
import com.jieli.jl_rcsp.interfaces.streaming.OnStreamingStateCallback;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.base.CommandBase;
import com.jieli.jl_rcsp.model.command.custom.CustomCmd;
import com.jieli.jl_rcsp.model.command.streaming.StreamingCtrlCmd;
import com.jieli.jl_rcsp.model.command.streaming.data.FrameData;
import com.jieli.jl_rcsp.model.command.streaming.data.FrameError;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.CameraInfo;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;
import com.jieli.jl_rcsp.model.command.streaming.transfer.CameraParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.MicParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;
import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralResult;
import com.jieli.jl_rcsp.model.parameter.CustomParam;
import com.jieli.jl_rcsp.model.response.CustomResponse;
import com.jieli.jl_rcsp.util.CommandBuilder;
import com.task.IGpsListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton, so all state below is shared by every caller of getInstance. destroy
 * unregisters callbacks but does not reset that state or the instance.
 */
@SuppressWarnings(value = {"all", "deprecation"})
public class StreamingCtrlManager {
    // Operation codes placed in OpResult and StateResult so observers can tell which request a
    // result belongs to.
    public static final int OP_READ_PERIPHERAL_INFO = 0x3701;
    public static final int OP_START_STREAMING_TRANSFER = 0x3702;
    public static final int OP_STOP_STREAMING_TRANSFER = 0x3703;

    // Values passed to StateResult.setState by the streaming callbacks. Every state event,
    // including stop and frame loss, is tagged with OP_START_STREAMING_TRANSFER.
    public static final int STATE_TRANSMISSION_STOP = 0x00;
    public static final int STATE_TRANSMISSION_START = 0x01;
    public static final int STATE_RECEIVE_FRAME = 0x02;
    public static final int STATE_FRAME_LOST = 0x03;

    // volatile so the double-checked locking in getInstance never publishes a partly constructed
    // object.
    private static volatile StreamingCtrlManager instance;

    protected final BluetoothHelper mBluetoothHelper = BluetoothHelper.getInstance();
    protected final WatchManager mWatchManager = WatchManager.getInstance();
    // Assigned in init, so methods that call it directly will throw if used before init.
    private StreamingTransferImpl streamingTransfer;

    // Captured once in init from the watch manager. It is both the device the proxy reports and
    // the filter for incoming BLE notifications.
    private BluetoothDevice device;

    // Session number for the next start request; it is incremented on each start and capped at
    // 255.
    private volatile int sessionId = 0x00;
    // Index into stateList of the camera in use. Only 0 or 1 is ever assigned to it.
    private int currentCamera = 0;
    // Set by switchCamera so that the next successful stop restarts streaming on the newly
    // selected camera.
    private boolean isSwitchCamera;

    // postValue can be called from any thread but coalesces: if several results are posted before
    // the main thread runs, observers see only the last one.
    private final MutableLiveData<OpResult<Object>> opResultMLD = new MutableLiveData<>();
    private final MutableLiveData<List<PeripheralInfo>> peripheralInfoMLD = new MutableLiveData<>();
    private final MutableLiveData<StateResult<Object>> streamingStateMLD = new MutableLiveData<>();

    private IGpsListener iGpsListener;
    private OnStreamingDataListener dataListener;
    // Listener the streaming transfer calls with peripheral and transfer events; it is registered
    // in init.
    private final OnStreamingStateCallback streamingStateCallback = new OnStreamingStateCallback() {
        @Override
        public void onPeripheralInfoChange(List<PeripheralInfo> peripheralInfos) {
        Dbug.i("StreamingCtrlManager", "BluetoothTEST onPeripheralInfoChange=" + peripheralInfos.size());

            // Raw info goes to observers first. The list is then rebuilt from scratch, replacing
            // any previous list.
            peripheralInfoMLD.postValue(peripheralInfos);
            stateList = new ArrayList<>();
            for (PeripheralInfo peripheralInfo : peripheralInfos) {
                PeripheralState state;
                // Type 1 and other types produce a state that is not kept. Only type 2 entries are
                // added, so stateList holds cameras only and its indexes are camera positions.
                switch (peripheralInfo.getType()) {
                    case 1: {
                        state = new MicState(peripheralInfo);
                        break;
                    }
                    case 2: {
                        state = new CameraState(peripheralInfo);
                        // New camera states start at state 0 and mark the application as
                        // BLE-connected.
                        state.setState(0);
                        stateList.add(state);
                        MainApplication.getApplication().connectedBle = true;
                        break;
                    }
                    default:
                        state = new PeripheralState(peripheralInfo);
                        break;
                }
            }
            // Keeps currentCamera a valid index when the camera count shrinks; for example, index
            // 1 with a new list of one camera becomes 0. An empty list also resets it to 0, and
            // getPeripheralState then returns null.
            if (currentCamera >= stateList.size()) {
                currentCamera = 0;
            }
            // Two or more cameras mean a rear view exists. The flag is only ever set to true here
            // and is never cleared.
            if (stateList.size() > 1) {
                MainApplication.getApplication().getDeviceSettingInfo().setExistRearView(true);
            }
        }

        @Override
        public void onStartTransfer(int reason, List<PeripheralParam> peripheralParams) {
            // setValue, unlike postValue, must be called on the main thread, so this callback and
            // the other setValue callbacks below rely on the transfer delivering them there.
            streamingStateMLD.setValue(new StateResult<>(OP_START_STREAMING_TRANSFER, reason)
                    .setState(STATE_TRANSMISSION_START).setResult(peripheralParams));
        }

        @Override
        public void onReceiveFrame(FrameData frameData) {
            // A postValue happens on every frame, so at high frame rates intermediate frame states
            // are coalesced and observers may see only the latest.
            streamingStateMLD.postValue(new StateResult<>(OP_START_STREAMING_TRANSFER, 0)
                    .setState(STATE_RECEIVE_FRAME).setResult(frameData));
            // Video frames continue to the GPS listener path. Audio frames reach observers only
            // through the state posted above.
            if (frameData.isVideoFrame()) {
                onVideoFrameReceived(frameData);
            } else if (frameData.isAudioFrame()) {
                // Audio frames are not handled.
            }
        }

        @Override
        public void onFrameLost(int reason, FrameError frameError) {
        Dbug.i("StreamingCtrlManager", "BluetoothTEST onFrameLost=" + reason + " ,error=" + frameError);

            streamingStateMLD.setValue(new StateResult<>(OP_START_STREAMING_TRANSFER, reason)
                    .setState(STATE_FRAME_LOST)
                    .setResult(frameError));
        }

        @Override
        public void onStopTransfer(int reason, boolean isFinish, List<PeripheralResult> peripheralResults) {
        Dbug.i("StreamingCtrlManager", "BluetoothTEST onStopTransfer=" + reason);

            // Progress is 1.0 when the transfer reports it finished and 0 otherwise, so observers
            // can tell a completed stop from an interrupted one.
            streamingStateMLD.setValue(new StateResult<>(OP_START_STREAMING_TRANSFER, reason)
                    .setState(STATE_TRANSMISSION_STOP).setResult(peripheralResults)
                    .setProgress(isFinish ? 1.0f : 0f));
        }
    };
    // Camera states built by onPeripheralInfoChange; null until the first info change arrives.
    List<PeripheralState> stateList;
    private final BluetoothEventCallback btEventCallback = new BluetoothEventCallback() {
        @Override
        public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
            // Only notifications from the captured device on the streaming service's notification
            // characteristic are forwarded. Everything else on the shared BLE callback is ignored.
            if(BluetoothUtil.deviceEquals(StreamingCtrlManager.this.device, device)
                    && UuidUtil.equalUUID(BluetoothConstant.UUID_SERVICE, serviceUuid)
                    && UuidUtil.equalUUID(ConfigHelper.UUID_DATA_NOTIFICATION, characteristicsUuid)) {
                // dataListener is supplied by the streaming transfer through the proxy set up in
                // init. Until it is set, incoming data is dropped.
                if (dataListener != null) {
                    dataListener.onStreamingData(device, data);
                }
            }
        }
    };
    private final BluetoothEventListener mBluetoothEventListener = new BluetoothEventListener() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            AppUtils.convertWatchConnectStatus(status);
        }
    };
    private final OnWatchCallback mWatchCallback = new OnWatchCallback() {

        @Override
        public void onWatchSystemInit(int status) {

        }

        @Override
        public void onMandatoryUpgrade(BluetoothDevice device) {

        }
    };

    private StreamingCtrlManager() {

    }

    // Double-checked locking: the unsynchronized check avoids taking the lock once the instance
    // exists, and the second check inside the lock stops two threads from each creating one.
    public static StreamingCtrlManager getInstance() {
        if (instance == null) {
            synchronized (StreamingCtrlManager.class) {
                if (instance == null) {
                    instance = new StreamingCtrlManager();
                }
            }
        }
        return instance;
    }

    // Registers the connection, watch and RCSP listeners and builds the streaming transfer around
    // a proxy bound to the currently connected device. It then hooks BLE notifications and
    // transfer events, and reads peripheral info at once if the device supports streaming.
    public void init() {
        mBluetoothHelper.addBluetoothEventListener(mBluetoothEventListener);
        mWatchManager.registerOnWatchCallback(mWatchCallback);
        mWatchManager.registerOnRcspCallback(mRcspCallback);

        device = mWatchManager.getConnectedDevice();
        // The proxy is how the library reaches the BLE link: through it the library asks for the
        // device, hands over its data listener and writes outgoing packets.
        streamingTransfer = StreamingTransferImpl.instance(mWatchManager, new IStreamingDataProxy() {
            @Override
            public BluetoothDevice getDevice() {
                return device;
            }

            @SuppressLint("MissingPermission")
            @Override
            public void setOnStreamingDataListener(OnStreamingDataListener listener) {
                dataListener = listener;
            }

            @SuppressLint("MissingPermission")
            @Override
            public void writeStreamingData(BluetoothDevice device, byte[] data, OnOperationCallback<Boolean> callback) {
                // Writes go to the write characteristic asynchronously. The write result, success
                // or not, is reported through onSuccess with isSuccess, never through onFailed.
                mBluetoothHelper.getBluetoothOp().writeDataByBleAsync(
                        new BleSendParam(device, BluetoothConstant.UUID_SERVICE,
                                ConfigHelper.UUID_DATA_WRITE, data, (device1, serviceUUid, characteristicUUid, isSuccess, reason) -> {
                            if (callback != null) callback.onSuccess(isSuccess);
                        }));
            }
        });
        // Notifications reach the transfer only once it has set dataListener through the proxy.
        mBluetoothHelper.getBluetoothOp().registerBluetoothCallback(btEventCallback);
        streamingTransfer.addOnStreamingStateCallback(streamingStateCallback);
        Dbug.i("StreamingCtrlManager", "BluetoothTEST init=" +isSupportStreamingTransfer());
        // Peripheral info is read only when streaming is supported. Otherwise stateList stays as
        // it was, and on a first init the camera controls then do nothing.
        if (isSupportStreamingTransfer()) {
           readPeripheralInfos();
        }
    }

    // Reverses the registrations made in init. stateList, currentCamera and the listeners set by
    // the register methods are left as they are.
    public void destroy() {
        mBluetoothHelper.removeBluetoothEventListener(mBluetoothEventListener);
        mWatchManager.unregisterOnWatchCallback(mWatchCallback);
        mWatchManager.unregisterOnRcspCallback(mRcspCallback);

        mBluetoothHelper.getBluetoothOp().unregisterBluetoothCallback(btEventCallback);
        // The null check covers destroy being called without a prior init.
        if (streamingTransfer != null) {
            streamingTransfer.removeOnStreamingStateCallback(streamingStateCallback);
            streamingTransfer.destroy();
        }
    }

    public LiveData<OpResult<Object>> getOpResultMLD() {
        return opResultMLD;
    }

    public LiveData<List<PeripheralInfo>> getPeripheralInfoMLD() {
        return peripheralInfoMLD;
    }

    public LiveData<StateResult<Object>> getStreamingStateMLD() {
        return streamingStateMLD;
    }

    // Requires init, since streamingTransfer is only assigned there.
    public boolean isSupportStreamingTransfer() {
        return streamingTransfer.isSupportStreamTransfer();
     }

    public boolean isTransferring() {
        return streamingTransfer.isTransferring();
    }

    public PeripheralInfo findPeripheralInfo(int type) {
        return streamingTransfer.findPeripheralInfo(type);
    }

    // The result and any failure go to opResultMLD as OP_READ_PERIPHERAL_INFO. The camera list
    // itself is rebuilt by onPeripheralInfoChange, not here.
    public void readPeripheralInfos() {
        streamingTransfer.readPeripheralInfos(new OnOperationCallback<List<PeripheralInfo>>() {
            @Override
            public void onSuccess(List<PeripheralInfo> message) {
                opResultMLD.postValue(new OpResult<>(OP_READ_PERIPHERAL_INFO, 0).setResult(message));
                // The read-info callback fires only for a non-empty list, after resetting to the
                // first camera. An empty list is posted but not signalled.
                if (onReadInfoCallback != null && message.size() > 0) {
                    currentCamera = 0;
                    onReadInfoCallback.onResult(true);
                }
            }

            @Override
            public void onFailed(BaseError error) {
                // A null error is ignored and nothing is posted, so observers get no result in
                // that case.
                if (error == null) return;
                opResultMLD.postValue(new OpResult<>(OP_READ_PERIPHERAL_INFO, error.getSubCode())
                        .setMessage(error.getMessage()));
            }
        });
    }

    // Builds one parameter set for the given peripheral with a fresh session number and starts a
    // transfer of it alone. The outcome arrives on opResultMLD as OP_START_STREAMING_TRANSFER.
    public void startStreamingTransfer(PeripheralState state) {
        PeripheralInfo info = state.getInfo();
        // Session numbers run 1, 2 and upward and stop at 255: from 254 the next is 255, and from
        // 255 it stays 255.
        sessionId = Math.min(sessionId + 1, 255);
        PeripheralParam param = null;
        // The casts require the state subclass to match the type. Type 1 must be a MicState, and
        // type 2 must be a CameraState with CameraInfo, which onPeripheralInfoChange provides for
        // cameras.
        switch (info.getType()) {
            case 1: {
                MicState micState = (MicState)state;
                param = new MicParam(sessionId, info.getNumber(), micState.getAudioType(),
                        micState.getSampleRate());
                break;
            }
            case 2: {
                CameraState cameraState = (CameraState) state;
                CameraInfo cameraInfo = (CameraInfo) info;
                param = new CameraParam(sessionId, info.getNumber(), cameraState.getCodec(), cameraState.getFps()
                        , cameraInfo.getWidth(), cameraInfo.getHeight());
                break;
            }
        }
        // Types other than 1 and 2 have no parameter class, so the call ends with code 4097 and
        // nothing is sent.
        if (param == null) {
            opResultMLD.postValue(new OpResult<>(OP_START_STREAMING_TRANSFER, 4097));
            return;
        }
        // Stored on the state so it carries the session number it was started with.
        state.setIndex(sessionId);
        List<PeripheralParam> peripheralParams = new ArrayList<>();
        peripheralParams.add(param);
        Dbug.i("StreamingCtrlManager", "BluetoothTEST startStreamingTransfer" );

        streamingTransfer.startStreamingTransfer(peripheralParams, new OnOperationCallback<List<PeripheralResult>>() {
            @Override
            public void onSuccess(List<PeripheralResult> message) {
                // Only the first result's code decides the outcome, and the result list is
                // attached only when that code converts to 0. An empty list is reported as code
                // 4100.
                if (!message.isEmpty()) {
                    int errCode = StreamingCtrlCmd.code2Error(message.get(0).getCode());
                    opResultMLD.postValue(new OpResult<>(OP_START_STREAMING_TRANSFER, errCode)
                            .setResult(errCode != 0 ? null : message));
                    Dbug.i("StreamingCtrlManager", "BluetoothTEST onSuccess startStreaming" );
                } else {
                    Dbug.i("StreamingCtrlManager", "BluetoothTEST onSuccess startStreaming ERR_OP_FAILED" );

                    opResultMLD.postValue(new OpResult<>(OP_START_STREAMING_TRANSFER, 4100));
                }
            }

            @Override
            public void onFailed(BaseError error) {
                if (error == null) return;
                opResultMLD.postValue(new OpResult<>(OP_START_STREAMING_TRANSFER, error.getSubCode(),
                        error.getMessage()));
                Dbug.i("StreamingCtrlManager", "BluetoothTEST onSuccess startStreaming="+ error);
            }
        });
    }

    // Stops whatever parameters the transfer holds for this peripheral. If it holds none, it posts
    // 4097 and sends nothing.
    public void stopStreamingTransfer(PeripheralState state) {
        List<PeripheralParam> peripheralParams = streamingTransfer.getPeripheralParams(state.getInfo());
        if (peripheralParams == null || peripheralParams.isEmpty()) {
            opResultMLD.postValue(new OpResult<>(OP_STOP_STREAMING_TRANSFER, 4097));
            return;
        }
        streamingTransfer.stopStreamingTransfer(peripheralParams, new OnOperationCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean message) {
                opResultMLD.postValue(new OpResult<>(OP_STOP_STREAMING_TRANSFER, 0).setResult(message));
                Dbug.i("StreamingCtrlManager", "BluetoothTEST onSuccess stopStreaming=" );
                // Second half of switchCamera: a successful stop clears the flag and starts the
                // camera that switchCamera selected. If the stop fails, the flag stays set, so the
                // next successful stop also restarts streaming.
                if (isSwitchCamera) {
                    isSwitchCamera = false;
                    openRts();
                }
            }

            @Override
            public void onFailed(BaseError error) {
                if (error == null) return;
                opResultMLD.postValue(new OpResult<>(OP_STOP_STREAMING_TRANSFER, error.getSubCode(), error.getMessage()));
                Dbug.i("StreamingCtrlManager", "BluetoothTEST onSuccess stopStreaming="+ error );
            }
        });
    }

    // Returns the current camera state, or null when no camera has been reported yet.
    public PeripheralState getPeripheralState() {
        if (stateList != null && stateList.size() > 0) {
            return stateList.get(currentCamera);
        }
        return null;
    }

    // Holds one listener at a time; registering replaces the previous one.
    public void registerGpsListener(IGpsListener iGpsListener) {
        this.iGpsListener = iGpsListener;
    }

    public void unregisterGpsListener() {
        this.iGpsListener = null;
    }

    // For video frames with data, records the frame rate from the camera parameters and passes the
    // raw payload to the GPS listener.
    private void onVideoFrameReceived(FrameData frameData) {
        if (frameData == null) return;
        if (frameData.isVideoFrame()) {
            if (frameData.getData() != null) {
                PeripheralParam param = frameData.getPeripheral();
                if (param instanceof CameraParam) {
                    int fps = ((CameraParam) param).getFps();
                    // A zero or negative rate falls back to 25. The threshold is a third of the
                    // rate with a floor of 2; for example, 30 fps gives 10 and 5 fps gives 2,
                    // since 5/3 is 1.
                    videoFps.set(fps > 0 ? fps : 25);
                    videoSyncThreshold.set(Math.max(fps / 3, 2));
                }
                byte[] videoData = frameData.getData();
                // Empty payloads are not passed on.
                if (videoData != null && videoData.length != 0){
                    if (iGpsListener != null) {
                        iGpsListener.onGpsResult(videoData);
                    }
                }
            }
        }
    }

    private final AtomicInteger videoFps = new AtomicInteger(25);
    private final AtomicInteger videoSyncThreshold = new AtomicInteger(3);

    // Handles custom commands pushed by the device: it acknowledges those with id 240 and hands
    // the payload to ProtocolOfQZ.
    private OnRcspCallback mRcspCallback = new OnRcspCallback() {

        @Override
        public void onRcspCommand(BluetoothDevice device, CommandBase command) {
            if (command instanceof CustomCmd) {
                CustomCmd customCmd = (CustomCmd) command;
                CustomParam customParam = customCmd.getParam();
                // An id-240 command without parameters is answered with status 1 and not processed
                // further.
                if (customParam == null && command.getId() == 240) {
                    customCmd.setStatus(1);
                    mWatchManager.sendCommandResponse(device, customCmd, null);
                    return;
                }
                byte[] data = customParam.getData();
                // Id-240 commands are acknowledged with status 0 before their data is parsed, so
                // the reply does not depend on how parsing goes.
                if (command.getId() == 240){
                    customCmd.setStatus(0);
                    mWatchManager.sendCommandResponse(device, customCmd, null);
                }

                // Payloads of three bytes or fewer are dropped, because the header check below
                // reads four bytes.
                if (data == null || data.length <= 3) return;
                // The first four bytes select the parser: a match with this fixed header goes to
                // unpackageData, anything else to unpackageADescData.
                if (data[0] == -52 && data[1] == 90 && data[2] == 1 && data[3] == -126) {
                    ProtocolOfQZ.getInstance().unpackageData(data);
                } else {
                    ProtocolOfQZ.getInstance().unpackageADescData(data);
                }
            }
        }
    };

    // Sends data as a custom RCSP command to the watch manager's target device. With formatType
    // true the command is built without a response; otherwise replies are checked and their data
    // unpacked.
    public void sendCustomCommand(byte[] data, boolean formatType) {
        CommandBase command = null;
        if (formatType) {
            command = CommandBuilder.buildCustomCmdWithoutResponse(data);
        }else {
            command = CommandBuilder.buildCustomCmd(data);
        }
        mWatchManager.sendRcspCommand(mWatchManager.getTargetDevice(), command, new RcspCommandCallback<CustomCmd>() {
            @Override
            public void onCommandResponse(BluetoothDevice device, CustomCmd cmd) {
                // A nonzero reply status goes to onErrCode with code 12293 and a missing response
                // with code 12289, and onErrCode only logs them.
                if (cmd.getStatus() != 0) {
                    onErrCode(device, new BaseError(12293,
                            "Device Reply an bad state: " + cmd.getStatus()));
                    return;
                }
                CustomResponse response = cmd.getResponse();
                if (response == null) {
                    onErrCode(device, new BaseError(12289,
                            "Response data is error."));
                    return;
                }
                byte[] data = response.getData();
                // Empty reply data is ignored. Otherwise it goes to the same parser that handles
                // device pushes with the matching header.
                if (data == null || data.length <= 0) return;
                ProtocolOfQZ.getInstance().unpackageData(data);
            }

            @Override
            public void onErrCode(BluetoothDevice device, BaseError error) {
                Dbug.i("StreamingCtrlManager", "BluetoothTEST onErrCode="+ error.getMessage() + " ,code="+ error.getCode());
            }
        });
    }

    // Tells a registered caller that peripheral info was read with at least one entry; the shown
    // code only ever calls it with true.
    public interface OnReadInfoCallback {
        void onResult(boolean isSuccess);
    }

    private StreamingCtrlManager.OnReadInfoCallback onReadInfoCallback;

    // Starts streaming the current camera, and does nothing until a camera list exists.
    public void openRts() {
        if (stateList != null && stateList.size() > 0) {
            startStreamingTransfer(stateList.get(currentCamera));
        }
    }

    // True when two or more cameras were reported, the same condition that sets the rear-view
    // flag.
    public boolean isHasRearCamera() {
        if (stateList == null || stateList.size() <= 1) {
            return false;
        }
        return true;
    }

    // Stops the current camera, flips the index between 0 and 1 and sets the switch flag; the new
    // camera starts only when the stop succeeds, in stopStreamingTransfer. A third camera is never
    // selected here, and the restart depends on the stop callback arriving after this method has
    // set the flag.
    public void switchCamera() {
        if (stateList == null || stateList.size() <= 1) {
            return;
        }
        stopStreamingTransfer(stateList.get(currentCamera));
        if (currentCamera == 0) {
            currentCamera = 1;
        } else {
            currentCamera = 0;
        }
        isSwitchCamera = true;
    }

    // Stops the current camera without setting the switch flag, so no restart follows unless an
    // earlier switch is still pending.
    public void closeRts() {
        if (stateList != null && stateList.size() > 0) {
            stopStreamingTransfer(stateList.get(currentCamera));
        }
    }

    // Replaces any earlier callback, since only one is held.
    public void registerOnReadInfoCallback(OnReadInfoCallback onReadInfoCallback){
        this.onReadInfoCallback = onReadInfoCallback;
    }

    public void unregisterOnReadInfoCallback(){
        this.onReadInfoCallback = null;
    }

}
