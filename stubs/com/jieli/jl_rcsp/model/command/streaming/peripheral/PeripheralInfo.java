// Stand-in for the JieLi RCSP SDK class (not served by any registry): a peripheral the device reports.
// Bytes: type (1 mic, 2 camera), index, number, payload length, payload.
package com.jieli.jl_rcsp.model.command.streaming.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class PeripheralInfo implements Parcelable {
    private int type;
    private int index;
    private int number;
    private byte[] payload = new byte[0];

    public PeripheralInfo() {
    }

    protected PeripheralInfo(Parcel in) {
        type = in.readInt();
        index = in.readInt();
        number = in.readInt();
        payload = in.createByteArray();
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getNumber() {
        return number;
    }

    protected byte[] getPayload() {
        return payload;
    }

    /**
     * Returns the number of bytes read, 0 when data is short.
     */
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

    public static final Creator<PeripheralInfo> CREATOR = new Creator<PeripheralInfo>() {
        @Override
        public PeripheralInfo createFromParcel(Parcel in) {
            return new PeripheralInfo(in);
        }

        @Override
        public PeripheralInfo[] newArray(int size) {
            return new PeripheralInfo[size];
        }
    };

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", index=" + index + ", number=" + number + '}';
    }
}
