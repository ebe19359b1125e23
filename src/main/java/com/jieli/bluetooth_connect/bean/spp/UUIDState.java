/*
 * Per-UUID record kept by SppDevice: a fixed UUID, a BluetoothProfile state that starts at
 * STATE_DISCONNECTED, and the receive thread for that link. Setters return this, so removal can
 * clear the thread and the state in one chain.
 */
package com.jieli.bluetooth_connect.bean.spp;

import android.bluetooth.BluetoothProfile;

import com.jieli.bluetooth_connect.tool.spp.ReceiveSppDataThread;

import java.util.UUID;

/**
 * UUID连接状态和接收线程
 */
public class UUIDState {

    private final UUID uuid;
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Null until SppDevice attaches a thread, and set back to null when the entry is removed.
     */
    private ReceiveSppDataThread recvThread;

    public UUIDState(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getState() {
        return state;
    }

    public UUIDState setState(int state) {
        this.state = state;
        return this;
    }

    public ReceiveSppDataThread getRecvThread() {
        return recvThread;
    }

    public UUIDState setRecvThread(ReceiveSppDataThread recvThread) {
        this.recvThread = recvThread;
        return this;
    }

    @Override
    public String toString() {
        return "UUIDState{" +
                "uuid=" + uuid +
                ", state=" + state +
                ", recvThread=" + recvThread +
                '}';
    }
}
