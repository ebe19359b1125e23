// Stand-in for the JieLi RCSP SDK class (not served by any registry): what the app asks a peripheral to stream.
// Bytes: type, index, number, payload length, payload.
package com.jieli.jl_rcsp.model.command.streaming.transfer;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class PeripheralParam implements IDataOp, Parcelable {
    private int type;
    private int index;
    private int number;
    private byte[] payload;

    public PeripheralParam(int type, int index, int number, byte[] payload) {
        this.type = type;
        this.index = index;
        this.number = number;
        this.payload = payload;
    }

    public PeripheralParam(Parcel in) {
        type = in.readInt();
        index = in.readInt();
        number = in.readInt();
        payload = in.createByteArray();
    }

    /**
     * 1 mic, 2 camera.
     */
    public int getType() {
        return type;
    }

    /**
     * The session index the transfer runs under.
     */
    public int getIndex() {
        return index;
    }

    public int getNumber() {
        return number;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public int parse(byte[] data) {
        if (data == null || data.length < 4) return 0;
        int len = data[3] & 0xFF;
        if (data.length < 4 + len) return 0;
        type = data[0] & 0xFF;
        index = data[1] & 0xFF;
        number = data[2] & 0xFF;
        payload = Arrays.copyOfRange(data, 4, 4 + len);
        return 4 + len;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = payload == null ? new byte[0] : payload;
        out.write(type);
        out.write(index);
        out.write(number);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(index);
        dest.writeInt(number);
        dest.writeByteArray(payload);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Same peripheral under the same session index, so a repeated start is recognised.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeripheralParam)) return false;
        PeripheralParam that = (PeripheralParam) o;
        return type == that.type && index == that.index && number == that.number;
    }

    @Override
    public int hashCode() {
        return (type << 16) | (index << 8) | number;
    }

    @Override
    public String toString() {
        return "PeripheralParam{type=" + type + ", index=" + index + ", number=" + number + '}';
    }
}
