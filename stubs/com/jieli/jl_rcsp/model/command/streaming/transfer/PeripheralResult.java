// Stand-in for the JieLi RCSP SDK class (not served by any registry): a device's answer for one peripheral.
// Bytes: type, index, code (0 accepted), payload length, payload.
package com.jieli.jl_rcsp.model.command.streaming.transfer;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PeripheralResult implements IDataOp {
    private int type;
    private int index;
    private int code;
    private byte[] payload;

    public PeripheralResult(int type, int index, int code, byte[] payload) {
        this.type = type;
        this.index = index;
        this.code = code;
        this.payload = payload;
    }

    public int getIndex() {
        return index;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int parse(byte[] data) {
        if (data == null || data.length < 4) return 0;
        int len = data[3] & 0xFF;
        if (data.length < 4 + len) return 0;
        type = data[0] & 0xFF;
        index = data[1] & 0xFF;
        code = data[2] & 0xFF;
        payload = Arrays.copyOfRange(data, 4, 4 + len);
        return 4 + len;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = payload == null ? new byte[0] : payload;
        out.write(type);
        out.write(index);
        out.write(code);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", index=" + index + ", code=" + code + '}';
    }
}
