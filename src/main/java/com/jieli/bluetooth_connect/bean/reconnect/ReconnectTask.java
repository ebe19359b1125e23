/*
 * Holds one reconnect job: the target address, a connect way, a timeout that defaults to 30 * 1000
 * (30000), a start time and a history-record callback. Setters return this, so a task can be built
 * in one chain. Identity rests on the address alone, so lists, sets and maps treat two tasks for
 * the same address as one task whatever their other fields hold.
 */
package com.jieli.bluetooth_connect.bean.reconnect;

import com.jieli.bluetooth_connect.interfaces.callback.OnHistoryRecordCallback;
import com.jieli.bluetooth_connect.util.BluetoothUtil;

import java.util.Objects;

/**
 * 任务信息
 */
public class ReconnectTask {
    private String address;
    private int connectWay;
    private long taskTimeout = 30 * 1000; //任务超时时间
    private OnHistoryRecordCallback callback;
    private long startTime; //任务开始时间

    public ReconnectTask(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Address is the only key for equals and hashCode, so changing it on a task already stored in
     * a HashSet or HashMap leaves the task filed under its old hash; change it only while the task
     * is outside such collections.
     */
    public ReconnectTask setAddress(String address) {
        this.address = address;
        return this;
    }

    public int getConnectWay() {
        return connectWay;
    }

    public ReconnectTask setConnectWay(int connectWay) {
        this.connectWay = connectWay;
        return this;
    }

    public long getTaskTimeout() {
        return taskTimeout;
    }

    public ReconnectTask setTaskTimeout(long taskTimeout) {
        this.taskTimeout = taskTimeout;
        return this;
    }

    public OnHistoryRecordCallback getCallback() {
        return callback;
    }

    public ReconnectTask setCallback(OnHistoryRecordCallback callback) {
        this.callback = callback;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public ReconnectTask setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReconnectTask task = (ReconnectTask) o;
        return Objects.equals(address, task.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address);
    }

    @Override
    public String toString() {
        return "ReconnectTask{" +
                "address='" + address + '\'' +
                ", connectWay=" + BluetoothUtil.printConnectWay(connectWay) +
                ", taskTimeout=" + taskTimeout +
                ", callback=" + callback +
                ", startTime=" + startTime +
                '}';
    }
}
