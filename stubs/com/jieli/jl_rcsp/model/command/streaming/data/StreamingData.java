// Stand-in for the JieLi RCSP SDK class (not served by any registry): one packet of the stream channel, in this
// stand-in's own layout (numbers big-endian), 24 header bytes then the payload:
//   AB CD | index | dataType | seq (2) | flags (bit 0: last packet of the frame) | offset (4) | frameSize (4)
//   | timestamp (4) | crc (2, CRC16 of the whole frame) | payload length (2) | sum of header bytes 2..22 (1)
//   | payload
package com.jieli.jl_rcsp.model.command.streaming.data;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class StreamingData {
    private static final int HEAD_LEN = 24;

    private int index;
    private int dataType;
    private int seq;
    private boolean isEndPacket;
    private int offset;
    private int frameSize;
    private long timestamp;
    private short crc;
    private byte[] payload;

    /**
     * Reads the first whole packet in data. Bytes before its magic (RCSP frames that share the channel) are
     * skipped and counted as read. Returns 0 while no whole packet is there.
     */
    public int parse(byte[] data) {
        if (data == null) return 0;
        for (int start = 0; start + HEAD_LEN <= data.length; start++) {
            if ((data[start] & 0xFF) != 0xAB || (data[start + 1] & 0xFF) != 0xCD) continue;
            int sum = 0;
            for (int i = start + 2; i < start + HEAD_LEN - 1; i++) sum += data[i] & 0xFF;
            if ((sum & 0xFF) != (data[start + HEAD_LEN - 1] & 0xFF)) continue;
            ByteBuffer buffer = ByteBuffer.wrap(data, start + 2, HEAD_LEN - 3);
            index = buffer.get() & 0xFF;
            dataType = buffer.get() & 0xFF;
            seq = buffer.getShort() & 0xFFFF;
            isEndPacket = (buffer.get() & 0x01) != 0;
            offset = buffer.getInt();
            frameSize = buffer.getInt();
            timestamp = buffer.getInt() & 0xFFFFFFFFL;
            crc = buffer.getShort();
            int len = buffer.getShort() & 0xFFFF;
            int end = start + HEAD_LEN + len;
            if (end > data.length) return 0;
            payload = Arrays.copyOfRange(data, start + HEAD_LEN, end);
            return end;
        }
        return 0;
    }

    public int getIndex() {
        return index;
    }

    public int getDataType() {
        return dataType;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isEndPacket() {
        return isEndPacket;
    }

    public int getOffset() {
        return offset;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public short getCrc() {
        return crc;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "StreamingData{index=" + index + ", dataType=" + dataType + ", seq=" + seq + ", end=" + isEndPacket
                + ", offset=" + offset + ", frameSize=" + frameSize + ", len=" + payload.length + '}';
    }
}
