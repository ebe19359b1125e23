// Stand-in for the JieLi RCSP SDK class (not served by any registry): one reassembled stream frame.
package com.jieli.jl_rcsp.model.command.streaming.data;

import com.jieli.jl_rcsp.model.command.streaming.transfer.PeripheralParam;

public class FrameData {
    private PeripheralParam peripheral;
    private int dataType;
    private int seq;
    private int frameSize;
    private long timestamp;
    private short crc;
    private byte[] data;

    public PeripheralParam getPeripheral() {
        return peripheral;
    }

    public FrameData setPeripheral(PeripheralParam peripheral) {
        this.peripheral = peripheral;
        return this;
    }

    /**
     * The session index of the peripheral, -1 without one.
     */
    public int getIndex() {
        return peripheral == null ? -1 : peripheral.getIndex();
    }

    /**
     * 1 base frame, 2 extension frame, 3 independent frame.
     */
    public int getDataType() {
        return dataType;
    }

    public FrameData setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public FrameData setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public FrameData setFrameSize(int frameSize) {
        this.frameSize = frameSize;
        return this;
    }

    public FrameData setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public short getCrc() {
        return crc;
    }

    public FrameData setCrc(short crc) {
        this.crc = crc;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public FrameData setData(byte[] data) {
        this.data = data;
        return this;
    }

    public boolean isVideoFrame() {
        return peripheral != null && peripheral.getType() == 2;
    }

    public boolean isAudioFrame() {
        return peripheral != null && peripheral.getType() == 1;
    }

    @Override
    public String toString() {
        return "FrameData{index=" + getIndex() + ", dataType=" + dataType + ", seq=" + seq + ", frameSize=" + frameSize
                + ", timestamp=" + timestamp + ", crc=" + crc + ", len=" + (data == null ? 0 : data.length) + '}';
    }
}
