/*
 * Tracks SPP links to one device with one entry per UUID: each UUIDState holds a BluetoothProfile
 * state and, once attached, the ReceiveSppDataThread that owns the socket. setConnection creates
 * entries and drops an entry when it changes to disconnected, stopping its thread.
 * setReceiveSppDataThread attaches threads only to entries that already exist. A separate list
 * records UUIDs still being connected, and reset clears everything.
 */
package com.jieli.bluetooth_connect.bean.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import com.jieli.bluetooth_connect.tool.spp.ReceiveSppDataThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * SPP协议设备实体类
 */
public class SppDevice {
    private final BluetoothDevice device; //设备信息
    private final SppConnectParam param; //设备连接参数
    private final Map<UUID, UUIDState> uuidStateMap = new HashMap<>(); //uuid与状态映射
    /**
     * Kept apart from the state map and never touched by setConnection; callers add and remove
     * entries through the live list that getConnectingUUIDList returns.
     */
    private final List<UUID> connectingUUIDs = new ArrayList<>(); //正在连接SPP的UUID列表
    private boolean isWaitingBoundState; //是否正在等待系统配对结果
    private boolean isWaitingUUID; //是否正在等待获取设备UUID
    private boolean isUsing;

    public SppDevice(BluetoothDevice device, SppConnectParam param) {
        this.device = device;
        this.param = param;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public SppConnectParam getParam() {
        return param;
    }

    /**
     * A null or unknown UUID reads as STATE_DISCONNECTED, the same as a UUID whose entry has been
     * removed.
     */
    public int getConnection(UUID uuid) {
        UUIDState state = getUUIDState(uuid);
        if (state == null) return BluetoothProfile.STATE_DISCONNECTED;
        return state.getState();
    }

    /**
     * Only a real change has an effect, so repeating the current state does nothing. A change to
     * STATE_DISCONNECTED removes the entry and stops its thread, so a later
     * setReceiveSppDataThread for that UUID is ignored until a new state is set.
     */
    public SppDevice setConnection(UUID uuid, int connection) {
        UUIDState state = getUUIDState(uuid);
        if (state == null) {
            state = new UUIDState(uuid);
            uuidStateMap.put(uuid, state);
        }
        if (state.getState() != connection) {
            state.setState(connection);
            if (connection == BluetoothProfile.STATE_DISCONNECTED) {
                removeUUIDState(uuid);
            }
        }
        return this;
    }

    public Map<UUID, UUIDState> getUuidStateMap() {
        return uuidStateMap;
    }

    public List<UUID> getConnectingUUIDList() {
        return connectingUUIDs;
    }

    public boolean isWaitingBoundState() {
        return isWaitingBoundState;
    }

    public SppDevice setWaitingBoundState(boolean waitingBoundState) {
        isWaitingBoundState = waitingBoundState;
        return this;
    }

    public boolean isWaitingUUID() {
        return isWaitingUUID;
    }

    public SppDevice setWaitingUUID(boolean waitingUUID) {
        isWaitingUUID = waitingUUID;
        return this;
    }

    public boolean isUsing() {
        return isUsing;
    }

    public SppDevice setUsing(boolean using) {
        isUsing = using;
        return this;
    }

    /**
     * Loops over a copy of the keys because removeUUIDState removes from the map; iterating the
     * live key set would throw ConcurrentModificationException. Each removal also stops that
     * UUID's thread.
     */
    public void reset() {
        for (UUID uuid : new HashSet<>(uuidStateMap.keySet())) {
            removeUUIDState(uuid);
        }
        connectingUUIDs.clear();
        isWaitingBoundState = false;
        isWaitingUUID = false;
        isUsing = false;
    }

    public UUID getConnectingUUID() {
        return connectingUUIDs.isEmpty() ? null : connectingUUIDs.get(0);
    }

    /**
     * Looks up the entry by the thread's own UUID; if setConnection has not created that entry,
     * the thread is neither stored nor stopped here.
     */
    public void setReceiveSppDataThread(ReceiveSppDataThread thread) {
        if (null == thread) return;
        UUIDState state = getUUIDState(thread.getUuid());
        if (state != null) {
            state.setRecvThread(thread);
        }
    }

    /**
     * True only when some UUID is marked STATE_CONNECTED and also has a thread whose socket
     * reports connected; a connected state with no thread does not count.
     */
    public boolean isSppConnected() {
        for (UUIDState uuidState : uuidStateMap.values()) {
            if (uuidState.getState() != BluetoothProfile.STATE_CONNECTED) continue;
            ReceiveSppDataThread recvThread = uuidState.getRecvThread();
            if (recvThread == null) continue;
            if (recvThread.getSocket().isConnected()) return true;
        }
        return false;
    }

    public boolean isSppConnecting() {
        for (UUIDState uuidState : uuidStateMap.values()) {
            if (uuidState.getState() == BluetoothProfile.STATE_CONNECTING) return true;
        }
        return false;
    }

    public BluetoothSocket getSocket(UUID uuid) {
        UUIDState state = getUUIDState(uuid);
        if (state == null) return null;
        ReceiveSppDataThread recvThread = state.getRecvThread();
        if (recvThread == null) return null;
        return recvThread.getSocket();
    }

    private UUIDState getUUIDState(UUID uuid) {
        if (uuid == null) return null;
        return uuidStateMap.get(uuid);
    }

    /**
     * The state is detached and marked disconnected after removal, so any caller still holding
     * this UUIDState sees no thread and a disconnected state.
     */
    private void removeUUIDState(UUID uuid) {
        if (null == uuid) return;
        UUIDState state = uuidStateMap.remove(uuid);
        if (null == state) return;
        ReceiveSppDataThread recvThread = state.getRecvThread();
        if (recvThread != null) {
            recvThread.stopThread();
        }
        state.setRecvThread(null).setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    @Override
    public String toString() {
        return "SppDevice{" +
                "device=" + device +
                ", param=" + param +
                ", connectedUUIDs=" + uuidStateMap.keySet() +
                ", isWaitingBoundState=" + isWaitingBoundState +
                ", isWaitingUUID=" + isWaitingUUID +
                ", isUsing=" + isUsing +
                '}';
    }
}
