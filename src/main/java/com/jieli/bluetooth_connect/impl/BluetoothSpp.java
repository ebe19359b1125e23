/*
 * Keeps SPP (RFCOMM) socket connections to Bluetooth devices as one process-wide instance, with
 * one SppDevice per device address holding its per-UUID states, sockets and the UUIDs still
 * waiting to connect. connectSPPDevice works out which UUIDs are not yet connected, arms a timeout
 * on the main-thread handler, then moves through pairing, an SDP UUID fetch and finally a posted
 * MSG_CONNECT_SPP that starts a ConnectSppThread, with at most one such thread held at a time. The
 * thread's result comes back through handleConnectionState, which starts a receive thread on
 * success and chains the next pending UUID. The pairing and BR/EDR listeners re-post
 * MSG_CONNECT_SPP when bonding ends, UUIDs arrive or A2DP/HFP settle. Most state changes go
 * through notifySppState, which updates the SppDevice, cancels timers, re-arms a queued device
 * switch and forwards the change to listeners.
 */
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.bean.spp.SppConnectParam;
import com.jieli.bluetooth_connect.bean.spp.SppDevice;
import com.jieli.bluetooth_connect.constant.BluetoothConstant;
import com.jieli.bluetooth_connect.interfaces.IBluetoothBrEdr;
import com.jieli.bluetooth_connect.interfaces.IBluetoothPair;
import com.jieli.bluetooth_connect.interfaces.IBluetoothSpp;
import com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtSppListener;
import com.jieli.bluetooth_connect.interfaces.listener.OnThreadStateListener;
import com.jieli.bluetooth_connect.tool.callback.SppEventCbManager;
import com.jieli.bluetooth_connect.tool.spp.ConnectSppThread;
import com.jieli.bluetooth_connect.tool.spp.ReceiveSppDataThread;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.CHexConverter;
import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothSpp extends BluetoothBase implements IBluetoothSpp {
    /**
     * Message ids handled by uiHandler; the timeout and connect messages carry the BluetoothDevice
     * in obj and the UUID in a Bundle under KEY_UUID.
     */
    private static final int MSG_CONNECT_SPP_TIMEOUT = 0x5000;
    private static final int MSG_CONNECT_SPP = 0x5001;
    private static final int MSG_RECONNECT_SPP = 0x5002;
    private static final String KEY_UUID = "uuid";
    /**
     * Milliseconds before a queued switch to another device is retried after the old device has
     * reported disconnect.
     */
    private static final int RECONNECT_SPP_DELAY = 1000;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile BluetoothSpp instance;
    /**
     * Keyed by BluetoothDevice.getAddress(); entries are added in connectSPPDevice and removed by
     * removeDevice or clearDevices.
     */
    private final Map<String, SppDevice> sppDeviceMap = Collections.synchronizedMap(new HashMap<>()); //设备连接状态列表。
    private final SppEventCbManager sppCallbackManager;
    /**
     * Held connect thread, at most one at a time; set to null by its onEnd callback or by
     * stopConnectSpp.
     */
    private ConnectSppThread connectSppThread;
    private final IBluetoothPair bluetoothPair;
    private final IBluetoothBrEdr bluetoothBrEdr;
    /**
     * Target of a pending device switch, set before the old device is disconnected; cleared once
     * this device reaches a state other than connecting.
     */
    private volatile BluetoothDevice bluetoothDevice;
    /**
     * Runs on the main looper, so delayed connects, timeouts and switch retries all run on the
     * main thread; returning false for a message whose obj is not a device lets Handler pass it on
     * to handleMessage.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case MSG_CONNECT_SPP_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                UUID uuid = null;
                if (null != msg.getData()) {
                    uuid = (UUID) msg.getData().getSerializable(KEY_UUID);
                }
                // A message sent without a UUID Bundle falls back to the default SPP UUID.
                if (null == uuid) uuid = BluetoothConstant.UUID_SPP;
                JL_Log.d(TAG, "MSG_CONNECT_SPP_TIMEOUT", "device : " + printDeviceInfo(device) + ", uuid = " + uuid);
                // Timeout expired: the disconnect reports state 0 itself; if it cannot run (bad
                // environment or untracked device), state 0 is reported directly.
                if (!disconnectSPPDevice(device, uuid)) {
                    notifySppState(device, uuid, 0);
                }
                break;
            }
            case MSG_CONNECT_SPP: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                UUID uuid = null;
                if (null != msg.getData()) {
                    uuid = (UUID) msg.getData().getSerializable(KEY_UUID);
                }
                if (null == uuid) uuid = BluetoothConstant.UUID_SPP;
                // Has no effect if a connect thread already exists.
                startConnectSpp(device, uuid);
                break;
            }
            case MSG_RECONNECT_SPP: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                SppDevice sppDevice = getSppDevice(device);
                // The device's own connect params are used while it is still tracked; once
                // notifySppState has removed it, the default params from the options are used
                // instead.
                SppConnectParam param = null == sppDevice ? getBluetoothOption().getSppConnectParam() : sppDevice.getParam();
                JL_Log.d(TAG, "MSG_RECONNECT_SPP", "device : " + printDeviceInfo(device));
                if (!connectSPPDevice(device, param)) {
                    // A failed retry is reported as a disconnect on the first UUID of the params
                    // used.
                    notifySppState(device, param.getFirstUUID(), 0);
                }
                break;
            }
        }
        return true;
    });

    /**
     * 绑定状态监听
     */
    private final OnBtDevicePairListener mOnBtDevicePairListener = new OnBtDevicePairListener() {
        @Override
        public void onAdapterStatus(boolean enable, boolean le) {
            if (!enable) clearDevices();
        }

        @Override
        public void onBtDeviceBond(BluetoothDevice device, int status) {
            handleDeviceBondState(device, status);
        }

        @Override
        public void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids) {
            handleDeviceUuids(device, uuids);
        }

        @Override
        public void onPairError(BluetoothDevice device, ErrorInfo errorInfo) {
            handleDeviceBondState(device, BluetoothDevice.BOND_NONE);
        }
    };

    /**
     * BrEdr状态监听
     */
    private final OnBrEdrListener mOnBrEdrListener = new OnBrEdrListener() {
        @Override
        public void onBrEdrConnection(BluetoothDevice device, int state) {
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int state) {
            handleBrEdrConnectionState(device, BluetoothProfile.HEADSET, state);
        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int state) {
            handleBrEdrConnectionState(device, BluetoothProfile.A2DP, state);
        }

        @Override
        public void onDeviceUuids(BluetoothDevice device, ParcelUuid[] uuids) {

        }

        @Override
        public void onEdrService(boolean connected, int service, BluetoothProfile proxy) {

        }
    };

    /**
     * 获取实例
     *
     * @return 单例对象
     */
    public static BluetoothSpp getInstance() {
        if (null == instance) {
            synchronized (BluetoothSpp.class) {
                if (null == instance) {
                    instance = new BluetoothSpp();
                }
            }
        }
        return instance;
    }

    /**
     * Registers on the pair and BR/EDR singletons; destroy removes these listeners again.
     */
    private BluetoothSpp() {
        this.sppCallbackManager = new SppEventCbManager();
        this.bluetoothPair = BluetoothPair.getInstance();
        bluetoothPair.addOnBtDevicePairListener(mOnBtDevicePairListener);
        this.bluetoothBrEdr = BluetoothBrEdr.getInstance();
        bluetoothBrEdr.addOnBrEdrListener(mOnBrEdrListener);
    }

    @Override
    public String getFunctionType() {
        return "spp";
    }

    @Override
    public void addOnBtSppListener(OnBtSppListener listener) {
        sppCallbackManager.addListener(listener);
    }

    @Override
    public void removeOnBtSppListener(OnBtSppListener listener) {
        sppCallbackManager.removeListener(listener);
    }

    @Override
    public boolean isSppConnecting() {
        // True when any tracked device reports that it is connecting.
        return null != getSppConnectingDevice();
    }

    @Override
    public boolean isConnectedSppDevice(BluetoothDevice device) {
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice) return false;
        return sppDevice.isSppConnected();
    }

    @Override
    public boolean isConnectedSppDevice(BluetoothDevice device, UUID uuid) {
        BluetoothSocket bluetoothSocket = getSppSocket(device, uuid);
        return null != bluetoothSocket && bluetoothSocket.isConnected();
    }

    @Override
    public BluetoothDevice getSppConnectingDevice() {
        // Returns the first match found; HashMap order is unspecified, so if several devices are
        // connecting, which one comes back is not fixed.
        for (SppDevice sppDevice : sppDeviceMap.values()) {
            if (sppDevice.isSppConnecting()) {
                return sppDevice.getDevice();
            }
        }
        return null;
    }

    @Override
    public BluetoothDevice getConnectedSPPDevice() {
        // The current device is one that is connected and marked as in use; setConnectedSppDevice
        // keeps at most one marked.
        for (SppDevice sppDevice : sppDeviceMap.values()) {
            if (sppDevice.isSppConnected() && sppDevice.isUsing()) {
                return sppDevice.getDevice();
            }
        }
        return null;
    }

    @Override
    public List<BluetoothDevice> getConnectedSppList() {
        List<BluetoothDevice> deviceList = new ArrayList<>();
        for (SppDevice sppDevice : sppDeviceMap.values()) {
            if (sppDevice.isSppConnected()) {
                deviceList.add(sppDevice.getDevice());
            }
        }
        return deviceList;
    }

    @Override
    public void setConnectedSppDevice(BluetoothDevice device) {
        BluetoothDevice lastDevice = getConnectedSPPDevice();
        if (!BluetoothUtil.deviceEquals(getConnectedSPPDevice(), device) && null != device) {
            SppDevice prevDevice = getSppDevice(lastDevice);
            if (null != prevDevice) prevDevice.setUsing(false);
            SppDevice currentDevice = getSppDevice(device);
            if (null != currentDevice) {
                currentDevice.setUsing(true);
                sppCallbackManager.onSwitchSppDevice(device);
            }
        }
    }

    @Override
    public boolean connectSPPDevice(BluetoothDevice device) {
        return connectSPPDevice(device, getBluetoothOption().getSppConnectParam());
    }

    @Override
    public boolean connectSPPDevice(BluetoothDevice device, SppConnectParam param) {
        if (checkBtEnvIsInvalid("connectSPPDevice", device)) return false;
        // If the params list no UUIDs, the default SPP UUID is added so there is always at least
        // one to connect.
        List<UUID> uuids = param.getSppUUIDs();
        if (uuids.isEmpty()) uuids.add(BluetoothConstant.UUID_SPP);
        List<UUID> connectingList = new ArrayList<>();
        // Keeps only the UUIDs not yet connected; for example, params A and B with A connected
        // gives [B].
        for (UUID uuid : uuids) {
            if (!isConnectedSppDevice(device, uuid)) {
                connectingList.add(uuid);
            }
        }
        if (connectingList.isEmpty()) {
            // Everything is already connected: connected (2) is posted straight to listeners for
            // the first UUID, bypassing the stored state.
            JL_Log.i(TAG, "connectSPPDevice", ConnectUtil.formatString("SPP[%s] is connected.", device));
            postSppConnection(device, uuids.get(0), 2);
            return true;
        }

        BluetoothDevice commDevice = getSppConnectingDevice();
        // A connection is already in progress. If it is for the same device, the request is
        // treated as done. Otherwise the new device is stored as the switch target, a 6000 ms
        // retry is armed and the busy device is disconnected; when that disconnect reaches
        // notifySppState, the retry is re-armed at RECONNECT_SPP_DELAY.
        if (null != commDevice) {
            JL_Log.i(TAG, "connectSPPDevice", ConnectUtil.formatString("SPP[%s] is connecting.", commDevice));
            if (BluetoothUtil.deviceEquals(commDevice, device)) return true;
            JL_Log.i(TAG, "connectSPPDevice", ConnectUtil.formatString("Disconnect the currently connected device(%s) and connect the new device(%s).", commDevice, device));
            bluetoothDevice = device;
            executeTimeoutTask(uiHandler, MSG_RECONNECT_SPP, device, 6000L);
            if (disconnectSPPDevice(commDevice)) {
                return true;
            }
            // The disconnect failed (device not tracked), so the retry is dropped and this connect
            // goes ahead at once.
            removeTimeoutTask(uiHandler, MSG_RECONNECT_SPP);
        }

        SppDevice sppDevice = getSppDevice(device);
        // An existing entry keeps the params it was created with; the new param only supplies the
        // timeout below.
        if (null == sppDevice) {
            sppDevice = new SppDevice(device, param);
            sppDeviceMap.put(device.getAddress(), sppDevice);
        }
        JL_Log.i(TAG, "connectSPPDevice", "device : " + printDeviceInfo(device) + ", " + param);
        List<UUID> connectingUUIDList = sppDevice.getConnectingUUIDList();
        // Replaces the pending list with this call's unconnected UUIDs; handleConnectionState
        // takes them off one by one.
        connectingUUIDList.clear();
        connectingUUIDList.addAll(connectingList); //添加未连接的UUID.
        //单设备连接的情况下，不同设备要互斥连接
        if (!getBluetoothOption().isUseMultiDevice()) {
            // Uses the same disconnect-then-retry switch as above, for a different device that is
            // already connected.
            BluetoothDevice connectedDevice = getConnectedSPPDevice();
            if (null != connectedDevice && !BluetoothUtil.deviceEquals(connectedDevice, device)) {
                JL_Log.i(TAG, "connectSPPDevice", ConnectUtil.formatString("The device is different from the currently connected device, so disconnect the currently connected device[%s].", printDeviceInfo(connectedDevice)));
                bluetoothDevice = device;
                executeTimeoutTask(uiHandler, MSG_RECONNECT_SPP, device, 6000L);
                if (disconnectSPPDevice(connectedDevice)) {
                    return true;
                }
                removeTimeoutTask(uiHandler, MSG_RECONNECT_SPP);
            }
        }

        // Only the first pending UUID is tried here; the others are started in turn from
        // handleConnectionState.
        UUID useUUID = connectingUUIDList.get(0);
        // The timeout is armed before state 1 is stored, so a stalled pairing, SDP fetch or socket
        // connect ends as a disconnect.
        executeSppTimeoutTask(MSG_CONNECT_SPP_TIMEOUT, device, useUUID, param.getTimeout());
        notifySppState(device, useUUID, 1);
        boolean result = tryToConnectSpp(sppDevice, useUUID);
        if (!result) {
            notifySppState(device, useUUID, 0);
        }
        return result;
    }

    @Override
    public boolean disconnectSPPDevice(BluetoothDevice device) {
        JL_Log.d(TAG, "disconnectSPPDevice", "device : " + printDeviceInfo(device));
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice) return false;
        for (UUID uuid : sppDevice.getUuidStateMap().keySet()) {
            disconnectSPPDevice(device, uuid);
        }
        return true;
    }

    @Override
    public boolean disconnectSPPDevice(BluetoothDevice device, UUID uuid) {
        // Fails when the Bluetooth environment check fails or the device is not tracked; these are
        // the only false results.
        if (checkBtEnvIsInvalid("disconnectSPPDevice", true, device)) {
            return false; //蓝牙环境不可用
        }
        SppDevice sppDevice = getSppDevice(device);
        if (sppDevice == null) return false;
        BluetoothSocket mmSocket = sppDevice.getSocket(uuid);
        int state = sppDevice.getConnection(uuid);

        if (state == 1) { //连接中：停止连接线程并关闭socket
            // Still connecting: the single connect thread is stopped whatever UUID it was serving,
            // and state 0 is reported before the socket is closed.
            stopConnectSpp();
            notifySppState(device, uuid, 0);
            if (null != mmSocket && mmSocket.isConnected()) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    JL_Log.e(TAG, "disconnectSPPDevice", "IOException while closing socket. " + e.getMessage());
                } catch (NullPointerException e) {
                    JL_Log.e(TAG, "disconnectSPPDevice", "NullPointerException while closing socket (Known Android BT bug). " + e.getMessage());
                } catch (Exception e) {
                    JL_Log.e(TAG, "disconnectSPPDevice", "Unexpected exception while closing socket. " + e.getMessage());
                }
            }
            return true;
        }
        // Otherwise any socket is closed; notifySppState ignores the 0 if that UUID was already
        // stored as disconnected.
        if (null != mmSocket) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                JL_Log.e(TAG, "disconnectSPPDevice", "1 IOException while closing socket. " + e.getMessage());
            } catch (NullPointerException e) {
                JL_Log.e(TAG, "disconnectSPPDevice", "1 NullPointerException while closing socket (Known Android BT bug). " + e.getMessage());
            } catch (Exception e) {
                JL_Log.e(TAG, "disconnectSPPDevice", "1 Unexpected exception while closing socket. " + e.getMessage());
            }
        }
        notifySppState(device, uuid, 0);
        return true;
    }

    @Override
    public synchronized boolean writeDataToSppDevice(BluetoothDevice device, byte[] bytes) {
        return writeDataToSppDevice(device, getBluetoothOption().getSppUUID(), bytes);
    }

    @Override
    public synchronized boolean writeDataToSppDevice(BluetoothDevice device, UUID uuid, byte[] bytes) {
        // Null or empty data, or a null device or UUID, is rejected before any socket lookup.
        if (device == null || bytes == null || bytes.length == 0 || uuid == null) {
            JL_Log.w(TAG, "writeDataToSppDevice", "Invalid Parameter.");
            return false;
        }
        BluetoothSocket mmSocket = getSppSocket(device, uuid);
        if (mmSocket == null || !mmSocket.isConnected()) {
            JL_Log.w(TAG, "writeDataToSppDevice", ConnectUtil.formatString("Spp[%s] is disconnect.", uuid));
            return false;
        }
        try {
            // Blocking write on the caller's thread; an IOException is logged and gives false and
            // does not change the connection state.
            mmSocket.getOutputStream().write(bytes);
            JL_Log.d(TAG, "writeDataToSppDevice", ConnectUtil.formatString("Successfully sent data to device(%s).\n %s", printDeviceInfo(device, false), CHexConverter.byte2HexStr(bytes)));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            JL_Log.w(TAG, "writeDataToSppDevice", "IO Exception." + e.getMessage());
            return false;
        }
    }

    @Override
    public void destroy() {
        JL_Log.i(TAG, "destroy", "");
        sppCallbackManager.destroy();
        bluetoothPair.removeOnBtDevicePairListener(mOnBtDevicePairListener);
        bluetoothBrEdr.removeOnBrEdrListener(mOnBrEdrListener);
        stopConnectSpp();
        clearDevices();
        uiHandler.removeCallbacksAndMessages(null);
        instance = null;
    }

    /**
     * 获取 SPP 设备
     *
     * @param device 蓝牙设备
     * @return SPP设备对象
     */
    private SppDevice getSppDevice(BluetoothDevice device) {
        // A null device gives null, so callers can pass getConnectedSPPDevice() results directly.
        if (null == device) return null;
        return sppDeviceMap.get(device.getAddress());
    }

    /**
     * 获SPP设备Socket
     *
     * @param device 蓝牙设备
     * @param uuid   uuid
     * @return Socket
     */
    private BluetoothSocket getSppSocket(BluetoothDevice device, UUID uuid) {
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice || uuid == null) return null;
        return sppDevice.getSocket(uuid);
    }

    /**
     * 添加连接引起的超时检测任务
     *
     * @param msgId   消息ID
     * @param device  蓝牙设备
     * @param uuid    uuid
     * @param timeout 超时时间
     */
    private void executeSppTimeoutTask(int msgId, BluetoothDevice device, UUID uuid, long timeout) {
        // Any queued message with the same id is removed first, so only one timeout and one
        // pending connect exist at a time across all devices.
        uiHandler.removeMessages(msgId);
        Message message = uiHandler.obtainMessage(msgId, device);
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_UUID, uuid);
        message.setData(bundle);
        uiHandler.sendMessageDelayed(message, timeout);
    }

    /**
     * 尝试连接 SPP
     *
     * @param sppDevice SPP设备
     * @param uuid      uuid
     * @return 是否成功
     */
    private boolean tryToConnectSpp(SppDevice sppDevice, UUID uuid) {
        // If the device is not paired, this waits for an ongoing bond or starts one and returns
        // whether it started; handleDeviceBondState continues the flow. The waiting flag tells
        // that handler the bond belongs to this connect.
        BluetoothDevice device = sppDevice.getDevice();
        if (!bluetoothPair.isPaired(device)) {  //检查配对情况
            boolean isBonding = bluetoothPair.isPairing(device);
            sppDevice.setWaitingBoundState(isBonding);
            if (isBonding) {
                JL_Log.d(TAG, "tryToConnectSpp", "device is pairing.");
                return true;
            }
            boolean isBound = bluetoothPair.tryToPair(device);
            sppDevice.setWaitingBoundState(isBound);
            JL_Log.d(TAG, "tryToConnectSpp", "tryToPair : " + isBound);
            return isBound;
        }
        // The device's UUIDs do not yet show this profile: a 6000 ms fallback connect is armed and
        // an SDP fetch is started, and handleDeviceUuids brings the connect forward when results
        // arrive.
        if (!BluetoothUtil.deviceHasProfile(getContext(), device, uuid)) { //先获取设备的UUID再进行连接
            executeSppTimeoutTask(MSG_CONNECT_SPP, device, uuid, 6000);
            boolean isStart = device.fetchUuidsWithSdp();
            sppDevice.setWaitingUUID(isStart);
            JL_Log.d(TAG, "tryToConnectSpp", "fetchUuidsWithSdp : " + isStart);
            if (isStart) return true; //已触发
        }
        // Zero delay replaces any 6000 ms fallback, so the thread starts on the next main-loop
        // pass; this also covers an SDP fetch that failed to start.
        executeSppTimeoutTask(MSG_CONNECT_SPP, device, uuid, 0);
        return true;
    }

    /**
     * 开始连接 SPP
     *
     * @param device 蓝牙设备
     * @param uuid   uuid
     */
    private void startConnectSpp(BluetoothDevice device, UUID uuid) {
        JL_Log.d(TAG, "startConnectSpp", "device : " + printDeviceInfo(device) + ", uuid : " + uuid);
        // Ignored while a connect thread is still held.
        if (null != device && null == connectSppThread) {
            connectSppThread = new ConnectSppThread(getContext(), device, uuid, new OnThreadStateListener() {
                @Override
                public void onStart(long id, String hint) {

                }

                @Override
                public void onEnd(long id, String hint) {
                    // Clears the field only when the thread that ended is the one held, so an
                    // older thread finishing late does not drop a newer one.
                    if (null != connectSppThread && connectSppThread.getId() == id) {
                        connectSppThread = null;
                    }
                }
            }, this::handleConnectionState);
            connectSppThread.start();
        }
    }

    /**
     * 停止连接 SPP
     */
    private void stopConnectSpp() {
        if (null != connectSppThread) {
            connectSppThread.stopThread();
            connectSppThread = null;
        }
    }

    /**
     * 处理SPP连接状态改变
     *
     * @param device 蓝牙设备
     * @param uuid   uuid
     * @param state  连接状态
     * @param socket socket
     */
    private void handleConnectionState(BluetoothDevice device, UUID uuid, int state, BluetoothSocket socket) {
        // Called with a connect thread's result; the UUID leaves the pending list whatever the
        // outcome, so it is not retried in this round.
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice) return;
        sppDevice.getConnectingUUIDList().remove(uuid); //移除连接中的UUID
        // Connected (2): a receive thread reads from the socket and passes incoming data to
        // listeners.
        if (state == 2) { //生成SPP接受数据的线程
            ReceiveSppDataThread thread = new ReceiveSppDataThread(device, uuid, socket, new ReceiveSppDataThread.OnRecvSppDataListener() {
                @Override
                public void onThreadStart(long sessionId, UUID uuid) {

                }

                @Override
                public void onRecvSppData(long sessionId, BluetoothDevice device, UUID uuid, byte[] data) {
                    JL_Log.i(TAG, "onRecvSppData", ConnectUtil.formatString("<<< device: %s, uuid: %s, \ndata: [%s]", device, uuid, CHexConverter.byte2HexStr(data)));
                    sppCallbackManager.onSppDataNotify(device, uuid, data);
                }

                @Override
                public void onThreadStop(long sessionId, int state, BluetoothDevice device, UUID uuid) {
                    // A receive thread that stops with state 1 only reports disconnect; any other
                    // stop also runs disconnectSPPDevice to close the socket, reporting 0 directly
                    // if that cannot run.
                    if (state == 1) {
                        notifySppState(device, uuid, 0);
                    } else {
                        if (!disconnectSPPDevice(device, uuid)) {
                            notifySppState(device, uuid, 0);
                        }
                    }
                }
            });
            thread.start();
            sppDevice.setReceiveSppDataThread(thread);
        }
        // After storing this UUID's state, the next pending UUID is started; for example, pending
        // [A, B] with A's result in leaves [B], which connects next.
        notifySppState(device, uuid, state);
        UUID waitUUID = sppDevice.getConnectingUUID(); //获取可连接的UUID
        if (null != waitUUID) { //继续连接
            startConnectSpp(device, waitUUID);
        }
    }

    /**
     * 清除通讯设备对象
     */
    private void clearDevices() {
        JL_Log.d(TAG, "clearDevices", "");
        // Only connected devices are disconnected, but the map is emptied in full, so entries that
        // were only connecting are dropped without a state callback.
        for (BluetoothDevice device : getConnectedSppList()) {
            disconnectSPPDevice(device);
        }
        sppDeviceMap.clear();
    }

    /**
     * 移除SPP设备对象。
     *
     * @param device 蓝牙设备
     */
    private void removeDevice(BluetoothDevice device) {
        SppDevice removed = sppDeviceMap.remove(device.getAddress());
        List<BluetoothDevice> deviceList = getConnectedSppList();
        // The device is no longer connected here, so its in-use flag tells whether it was in use.
        if (!deviceList.isEmpty() && removed != null && removed.isUsing()) {
            setConnectedSppDevice(deviceList.get(deviceList.size() - 1));
        }
    }

    /**
     * 处理设备配对状态改变
     *
     * @param device 蓝牙设备
     * @param status 配对状态
     */
    private void handleDeviceBondState(BluetoothDevice device, int status) {
        // Bond events are handled only for the device currently connecting.
        if (!BluetoothUtil.deviceEquals(device, getSppConnectingDevice())) return;
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice) return;

        //配对中等待配对的处理。
        if (sppDevice.isWaitingBoundState()) {
            UUID uuid = sppDevice.getConnectingUUID();
            JL_Log.d(TAG, "handleDeviceBondState", "device = " + printDeviceInfo(device) + ", state = " + status);
            // Bonded: if the device offers A2DP or HFP, the connect waits 6000 ms for those
            // profiles, and handleBrEdrConnectionState may bring it forward; otherwise it runs at
            // once.
            if (status == BluetoothDevice.BOND_BONDED) {
                long delayTime = 0;
                if (BluetoothUtil.deviceHasA2dp(getContext(), device) || BluetoothUtil.deviceHasHfp(getContext(), device)) {
                    JL_Log.d(TAG, "handleDeviceBondState", "Waiting for a2dp or hfp connect.");
                    delayTime = 6000;
                } else {
                    JL_Log.d(TAG, "handleDeviceBondState", "device has not a2dp and hfp.");
                }
                executeSppTimeoutTask(MSG_CONNECT_SPP, device, uuid, delayTime);
            } else if (status == BluetoothDevice.BOND_NONE) {
                notifySppState(device, uuid, 0);
            }
        } else if (status == BluetoothDevice.BOND_NONE) {
            disconnectSPPDevice(device);
        }
    }

    /**
     * 处理设备SDP连接的处理
     *
     * @param device  蓝牙设备
     * @param uuidArr UUID数组
     */
    private void handleDeviceUuids(BluetoothDevice device, ParcelUuid[] uuidArr) {
        if (!BluetoothUtil.deviceEquals(device, getSppConnectingDevice())) return;
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice) return;
        // Only an SDP fetch started by tryToConnectSpp counts; the connect then runs at once,
        // replacing the 6000 ms fallback.
        if (sppDevice.isWaitingUUID()) {
            JL_Log.d(TAG, "handleDeviceUuids", ConnectUtil.formatString("Successfully obtained the UUID list[%d] for the device[%s].", uuidArr.length, device));
            executeSppTimeoutTask(MSG_CONNECT_SPP, device, sppDevice.getConnectingUUID(), 0);
        }
    }

    /**
     * 处理BR/EDR的连接状态
     *
     * @param device  蓝牙设备
     * @param profile bredr 类型
     * @param state   连接状态
     */
    private void handleBrEdrConnectionState(BluetoothDevice device, int profile, int state) {
        if (!BluetoothUtil.deviceEquals(device, getSppConnectingDevice())) return;
        SppDevice sppDevice = getSppDevice(device);
        if (null == sppDevice) return;
        // Acts only while a delayed connect is queued; A2DP or HFP reaching connected or
        // disconnected sends it at once, and intermediate states are ignored.
        if (uiHandler.hasMessages(MSG_CONNECT_SPP)) {
            JL_Log.d(TAG, "handleBrEdrConnectionState", ConnectUtil.formatString("device : %s, profile : %d, state : %d", printDeviceInfo(device), profile, state));
            if (state == BluetoothProfile.STATE_DISCONNECTED ||
                    state == BluetoothProfile.STATE_CONNECTED) {
                executeSppTimeoutTask(MSG_CONNECT_SPP, device, sppDevice.getConnectingUUID(), 0);
            }
        }
    }

    /**
     * 通知 SPP 状态
     *
     * @param device 蓝牙设备
     * @param uuid   uuid
     * @param state  状态
     */
    private void notifySppState(BluetoothDevice device, UUID uuid, int state) {
        SppDevice sppDevice = getSppDevice(device);
        // Untracked devices and repeats of the stored state are ignored, so listeners see each
        // change for a UUID only once.
        if (sppDevice == null) return;
        int prevState = sppDevice.getConnection(uuid);
        if (prevState == state) return;
        JL_Log.d(TAG, "notifySppState", ConnectUtil.formatString("device : %s, uuid : %s,\n status : %s, prevState : %s",
                printDeviceInfo(device), uuid, BluetoothUtil.printConnectionState(state), BluetoothUtil.printConnectionState(prevState)));
        if (state != 1) {
            // This is checked before the new state is stored, while the device still reports
            // connecting, so its timeout and pending connect are cancelled.
            if (BluetoothUtil.deviceEquals(device, getSppConnectingDevice())) {
                uiHandler.removeMessages(MSG_CONNECT_SPP_TIMEOUT);
                uiHandler.removeMessages(MSG_CONNECT_SPP); //移除连接超时触发的任务
            }
            if (state == 0) {
                // A pending device switch is cancelled and re-armed at RECONNECT_SPP_DELAY (1000
                // ms) for the remembered target, or this device if none is stored. The disconnect
                // is stored first; the early return means it is not posted to listeners.
                boolean isHasReConnect = uiHandler.hasMessages(MSG_RECONNECT_SPP);
                if (isHasReConnect) uiHandler.removeMessages(MSG_RECONNECT_SPP);
                sppDevice.setConnection(uuid, state);
                // Once no UUID of the device is connected, its entry is removed and the in-use
                // mark may pass to another device.
                if (!sppDevice.isSppConnected()) { //没有其它UUID连接了SPP。
                    removeDevice(device);
                }
                if (isHasReConnect) {
                    executeTimeoutTask(uiHandler, MSG_RECONNECT_SPP, (null == bluetoothDevice ? device : bluetoothDevice), RECONNECT_SPP_DELAY);
                    return;
                }
            } else if (state == 2) {
                // The first device to connect becomes current when none is set.
                BluetoothDevice currentDevice = getConnectedSPPDevice();
                if (null == currentDevice) setConnectedSppDevice(device);
            }
            // The switch target has reached a final state, so the pending switch is over.
            if (BluetoothUtil.deviceEquals(bluetoothDevice, device)) {
                bluetoothDevice = null;
            }
        }
        // State is stored before listeners are told, so callbacks that query this class see the
        // new state.
        sppDevice.setConnection(uuid, state);
        postSppConnection(device, uuid, state);
    }

    /**
     * 发布SPP连接回调
     *
     * @param device  蓝牙设备
     * @param uuid    uuid
     * @param status 连接状态
     */
    private void postSppConnection(BluetoothDevice device, UUID uuid, int status) {
        sppCallbackManager.onSppConnection(device, uuid, status);
    }

}
