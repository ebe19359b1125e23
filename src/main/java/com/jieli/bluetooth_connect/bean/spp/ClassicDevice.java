/*
 * Mutable state record for one classic Bluetooth device: the fixed BluetoothDevice and its BR/EDR
 * connect settings, plus a connection state, the current profile, and two waiting flags for
 * pairing and UUID discovery. Setters return this for chaining. Nothing here checks values or
 * links one field to another, so callers must keep them consistent.
 */
package com.jieli.bluetooth_connect.bean.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.jieli.bluetooth_connect.util.BluetoothUtil;

/**
 * 经典蓝牙设备实体类
 */
public class ClassicDevice {
    private final BluetoothDevice device; //设备信息
    private final BrEdrConnectParam param; //设备连接参数
    /**
     * Holds a BluetoothProfile connection-state constant and starts at STATE_DISCONNECTED;
     * toString prints it through BluetoothUtil rather than as a bare int.
     */
    private int connection = BluetoothProfile.STATE_DISCONNECTED; //设备连接状态
    /**
     * Has no initialiser, so it reads 0 until setProfile is called.
     */
    private int profile; //当前连接协议
    /**
     * Both waiting flags start false and change only through their setters.
     */
    private boolean isWaitingBoundState; //是否正在等待系统配对结果
    private boolean isWaitingUUID; //是否正在等待获取设备UUID

    public ClassicDevice(BluetoothDevice device, BrEdrConnectParam param) {
        this.device = device;
        this.param = param;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public BrEdrConnectParam getParam() {
        return param;
    }

    public int getConnection() {
        return connection;
    }

    public ClassicDevice setConnection(int connection) {
        this.connection = connection;
        return this;
    }

    public int getProfile() {
        return profile;
    }

    public ClassicDevice setProfile(int profile) {
        this.profile = profile;
        return this;
    }

    public boolean isWaitingBoundState() {
        return isWaitingBoundState;
    }

    public ClassicDevice setWaitingBoundState(boolean waitingBoundState) {
        isWaitingBoundState = waitingBoundState;
        return this;
    }

    public boolean isWaitingUUID() {
        return isWaitingUUID;
    }

    public ClassicDevice setWaitingUUID(boolean waitingUUID) {
        isWaitingUUID = waitingUUID;
        return this;
    }

    @Override
    public String toString() {
        return "ClassicDevice{" +
                "device=" + device +
                ", param=" + param +
                ", connection=" + BluetoothUtil.printConnectionState(connection) +
                ", profile=" + profile +
                ", isWaitingBoundState=" + isWaitingBoundState +
                ", isWaitingUUID=" + isWaitingUUID +
                '}';
    }
}
