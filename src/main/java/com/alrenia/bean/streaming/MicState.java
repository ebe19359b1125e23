/*
 * Microphone peripheral state that adds an audio codec type and a sample rate to the shared
 * peripheral fields and carries them across a Parcel. Parent fields go first, then audioType, then
 * sampleRate. writeToParcel and the Parcel constructor follow that one order, so a new field must
 * be added to both at the same position.
 */
package com.alrenia.bean.streaming;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.model.command.streaming.peripheral.PeripheralInfo;

/**
 * 麦克风状态
 */
public class MicState extends PeripheralState {
    /**
     * Starts at -1 for an instance built from a PeripheralInfo, while sampleRate starts at 0.
     */
    private int audioType = -1;//音频编码
    private int sampleRate;//采样率

    protected MicState(Parcel in) {
        super(in);
        this.audioType = in.readInt();
        this.sampleRate = in.readInt();
    }

    public MicState(PeripheralInfo info) {
        super(info);
    }

    public int getAudioType() {
        return audioType;
    }

    public MicState setAudioType(int audioType) {
        this.audioType = audioType;
        return this;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public MicState setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    @Override
    public String toString() {
        return "MicState{" +
                "info=" + getInfo() +
                ", state=" + getState() +
                ", audioType=" + RcspConstant.printAudioType(audioType) +
                ", sampleRate=" + sampleRate +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.audioType);
        dest.writeInt(this.sampleRate);
    }

    /**
     * Has its own CREATOR so unparcelling yields a MicState with both audio fields read back.
     */
    public static final Parcelable.Creator<MicState> CREATOR = new Parcelable.Creator<MicState>() {
        @Override
        public MicState createFromParcel(Parcel source) {
            return new MicState(source);
        }

        @Override
        public MicState[] newArray(int size) {
            return new MicState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
