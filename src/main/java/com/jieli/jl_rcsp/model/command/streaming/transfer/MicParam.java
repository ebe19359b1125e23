/*
 * Describes a microphone peripheral for stream transfer by encoding audio type and sample rate
 * into a two-byte payload for PeripheralParam with type code 1. The sample rate is not sent as a
 * value but as its position in RcspConstant.AUDIO_SAMPLE_RATE_ARRAY, and parse maps that position
 * back to a rate. Parcel support writes base state, then audioType and sampleRate, and the Parcel
 * constructor reads them back in that order.
 */
package com.jieli.jl_rcsp.model.command.streaming.transfer;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 麦克风参数
 */
public class MicParam extends PeripheralParam {
    private int audioType;
    private int sampleRate;

    public MicParam() {
        this(0, 0, 0, 0);
    }

    public MicParam(int index, int number, int audioType, int sampleRate) {
        super(1, index, number, convertData(audioType, sampleRate));
        this.audioType = audioType;
        this.sampleRate = sampleRate;
    }

    /**
     * A rate missing from the table is sent as index 0, so it is read back as the table's first
     * entry, while this object's own sampleRate field keeps the caller's value.
     */
    private static byte[] convertData(int audioType, int sampleRate) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the low 8 bits of audioType are written.
        baos.write(audioType);
        int rate_index = 0;
        for (int i = 0; i < RcspConstant.AUDIO_SAMPLE_RATE_ARRAY.length; i++) {
            if (RcspConstant.AUDIO_SAMPLE_RATE_ARRAY[i] == sampleRate) {
                rate_index = i;
                break;
            }
        }
        baos.write(rate_index);
        return baos.toByteArray();
    }

    public MicParam(Parcel in) {
        super(in);
        audioType = in.readInt();
        sampleRate = in.readInt();
    }

    @Override
    public int parse(byte[] data) {
        // Runs the base parse first so getType and getPayload are filled; a non-positive result is
        // returned unchanged.
        int offset = super.parse(data);
        if (offset <= 0) return offset;
        // Returns 0 for any type other than 1 or a payload under 2 bytes, without touching
        // audioType or sampleRate.
        if (getType() != 1) return 0;
        byte[] payload = getPayload();
        if (null == payload || payload.length < 2) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        audioType = CHexConver.byteToInt(buffer.get());//1byte
        int rate_index = CHexConver.byteToInt(buffer.get());//1byte
        // An index past the end of the table falls back to entry 0 instead of throwing.
        if (rate_index >= RcspConstant.AUDIO_SAMPLE_RATE_ARRAY.length) {
            sampleRate = RcspConstant.AUDIO_SAMPLE_RATE_ARRAY[0];
        } else {
            sampleRate = RcspConstant.AUDIO_SAMPLE_RATE_ARRAY[rate_index];
        }
        return offset;
    }

    @Override
    public String toString() {
        return "MicParam{" +
                "index=" + getIndex() +
                ", number=" + getNumber() +
                ", audioType=" + RcspConstant.printAudioType(audioType) +
                ", sampleRate=" + sampleRate +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(audioType);
        dest.writeInt(sampleRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAudioType() {
        return audioType;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public static final Parcelable.Creator<MicParam> CREATOR = new Parcelable.Creator<MicParam>() {
        @Override
        public MicParam createFromParcel(Parcel in) {
            return new MicParam(in);
        }

        @Override
        public MicParam[] newArray(int size) {
            return new MicParam[size];
        }
    };
}
