// Stand-in for the JieLi RCSP SDK class (not served by any registry): a camera the device reports; its payload is
// width and height, two big-endian bytes each.
package com.jieli.jl_rcsp.model.command.streaming.peripheral;

import android.os.Parcel;

public class CameraInfo extends PeripheralInfo {

    public CameraInfo() {
    }

    protected CameraInfo(Parcel in) {
        super(in);
    }

    public int getWidth() {
        byte[] payload = getPayload();
        return payload.length < 4 ? 0 : ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
    }

    public int getHeight() {
        byte[] payload = getPayload();
        return payload.length < 4 ? 0 : ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
    }

    public static final Creator<CameraInfo> CREATOR = new Creator<CameraInfo>() {
        @Override
        public CameraInfo createFromParcel(Parcel in) {
            return new CameraInfo(in);
        }

        @Override
        public CameraInfo[] newArray(int size) {
            return new CameraInfo[size];
        }
    };

    @Override
    public String toString() {
        return "CameraInfo{index=" + getIndex() + ", number=" + getNumber() + ", WxH=" + getWidth() + "x" + getHeight() + '}';
    }
}
