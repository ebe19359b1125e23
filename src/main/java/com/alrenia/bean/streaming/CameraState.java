/*
 * Camera peripheral state that adds a video codec and a frame rate to the shared peripheral fields
 * and carries them across a Parcel. writeToParcel appends codec then fps after the parent's
 * fields, and the Parcel constructor reads them back in that same order, so the two must change
 * together.
 */
package com.alrenia.bean.streaming;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;

/**
 * 摄像头状态
 */
public class CameraState extends PeripheralState {
    private int codec;//视频编码
    private int fps;//视频帧率

    public CameraState(PeripheralInfo info) {
        super(info);
    }

    public int getCodec() {
        return codec;
    }

    public CameraState setCodec(int codec) {
        this.codec = codec;
        return this;
    }

    public int getFps() {
        return fps;
    }

    public CameraState setFps(int fps) {
        this.fps = fps;
        return this;
    }

    @Override
    public String toString() {
        // The codec number is shown through RcspConstant.printVideoType rather than as a raw int.
        return "CameraState{" +
                "info=" + getInfo() +
                ", state=" + getState() +
                ", codec=" + RcspConstant.printVideoType(codec) +
                ", fps=" + fps +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.codec);
        dest.writeInt(this.fps);
    }

    protected CameraState(Parcel in) {
        super(in);
        this.codec = in.readInt();
        this.fps = in.readInt();
    }

    /**
     * Has its own CREATOR so unparcelling yields a CameraState; the parent's CREATOR would build a
     * PeripheralState from the parent fields only.
     */
    public static final Parcelable.Creator<CameraState> CREATOR = new Parcelable.Creator<CameraState>() {
        @Override
        public CameraState createFromParcel(Parcel source) {
            return new CameraState(source);
        }

        @Override
        public CameraState[] newArray(int size) {
            return new CameraState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
