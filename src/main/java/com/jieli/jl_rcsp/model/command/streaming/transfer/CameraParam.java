/*
 * Describes a camera peripheral for stream transfer and converts it to and from a byte payload and
 * an Android Parcel. The constructor encodes codec, fps, width and height into the payload it
 * hands to PeripheralParam with type code 2. parse lets the base class split the frame first, then
 * decodes the four fields back out of getPayload. Parceling writes the base-class state before the
 * four ints.
 */
package com.jieli.jl_rcsp.model.command.streaming.transfer;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.constant.RcspConstant;
import com.jieli.jl_rcsp.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 摄像头参数
 */
public class CameraParam extends PeripheralParam {
    private int codec;
    private int fps;
    private int width;
    private int height;

    public CameraParam() {
        this(0, 0, 0, 0, 0, 0);
    }

    public CameraParam(int index, int number, int codec, int fps, int width, int height) {
        super(2, index, number, convertData(codec, fps, width, height));
        this.codec = codec;
        this.fps = fps;
        this.width = width;
        this.height = height;
    }

    /**
     * parse expects this block to be at least 6 bytes: one byte each for codec and fps, then two
     * each for width and height.
     */
    private static byte[] convertData(int codec, int fps, int width, int height) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a codec or fps above 255
        // is cut down; for example, 300 is stored as 44.
        baos.write(codec);
        baos.write(fps);
        try {
            baos.write(CHexConver.int2byte2(width));
            baos.write(CHexConver.int2byte2(height));
        } catch (IOException e) {
            //ignore
        }
        return baos.toByteArray();
    }

    /**
     * Reads in the same order that writeToParcel writes: base state first, then codec, fps, width
     * and height.
     */
    public CameraParam(Parcel in) {
        super(in);
        codec = in.readInt();
        fps = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    @Override
    public int parse(byte[] data) {
        // The base parse fills getType and getPayload, so it must run first; a non-positive result
        // from it is passed straight through.
        int offset = super.parse(data);
        if (offset <= 0) return offset;
        // Returns 0, leaving the camera fields unchanged, when the type is not the camera code 2
        // or the payload is shorter than 6 bytes.
        if (getType() != 2) return 0;
        byte[] payload = getPayload();
        if (null == payload || payload.length < 6) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        codec = CHexConver.byteToInt(buffer.get());//1byte
        fps = CHexConver.byteToInt(buffer.get());//1byte
        // ByteBuffer reads big-endian by default, and getShort is signed, so width and height come
        // back in the range -32768 to 32767.
        width = buffer.getShort();//short
        height = buffer.getShort();//short
        return offset;
    }

    @Override
    public String toString() {
        return "CameraParam{" +
                "index=" + getIndex() +
                ", number=" + getNumber() +
                ", codec=" + RcspConstant.printVideoType(codec) +
                ", fps=" + fps +
                ", WxH=" + width + "x" + height +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(codec);
        dest.writeInt(fps);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCodec() {
        return codec;
    }

    public int getFps() {
        return fps;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public static final Parcelable.Creator<CameraParam> CREATOR = new Parcelable.Creator<CameraParam>() {
        @Override
        public CameraParam createFromParcel(Parcel in) {
            return new CameraParam(in);
        }

        @Override
        public CameraParam[] newArray(int size) {
            return new CameraParam[size];
        }
    };
}
