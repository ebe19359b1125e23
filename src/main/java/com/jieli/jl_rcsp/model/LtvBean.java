/*
 * Holds one length-type-value record whose version fixes the type field at one or two bytes, with
 * the length byte counting type plus value bytes. toData encodes the record, parse decodes one
 * record from the front of a buffer, and parseLTVData chains parse calls to split a byte array
 * into consecutive records. Parcelable support carries all four fields across Android processes.
 */
package com.jieli.jl_rcsp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LTV结构
 *                  +--------+--------+--------+
 *                  |Length  | Type   | Value  |
 *                  +--------+--------+--------+
 */

public class LtvBean implements IDataOp, Parcelable {
    public final static int VERSION_0 = 0x00;                 //Length: 1 byte; Type: 1 byte; Value: n byte
    public final static int VERSION_1 = 0x01;                 //Length: 1 byte; Type: 2 byte; Value: n byte
    private final int version;
    /**
     * Counts the type bytes plus the value bytes, excluding the length byte itself.
     */
    private int len;
    private int type;
    private byte[] data;

    public LtvBean() {
        this(VERSION_0);
    }

    public LtvBean(int version) {
        this(version, 0, 0, new byte[0]);
    }

    public LtvBean(int type, byte[] data) {
        // Length assumes a one-byte type, matching VERSION_0: three data bytes give len 4, and
        // null data gives len 1.
        this(null == data ? 1 : data.length + 1, type, data);
    }

    public LtvBean(int len, int type, byte[] data) {
        this(VERSION_0, len, type, data);
    }

    public LtvBean(int version, int len, int type, byte[] data) {
        this.version = version;
        this.len = len;
        this.type = type;
        this.data = data;
    }

    public LtvBean(Parcel in) {
        version = in.readInt();
        len = in.readInt();
        type = in.readInt();
        data = in.createByteArray();
    }

    public static final Creator<LtvBean> CREATOR = new Creator<LtvBean>() {
        @Override
        public LtvBean createFromParcel(Parcel in) {
            return new LtvBean(in);
        }

        @Override
        public LtvBean[] newArray(int size) {
            return new LtvBean[size];
        }
    };

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return len;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // ByteArrayOutputStream.write keeps only the low eight bits, so a len above 255 is
            // truncated in the output.
            bos.write(len);
            if (version == VERSION_0) {
                bos.write(type);
            } else {
                bos.write(CHexConver.int2byte2(type));
            }
            if (null != data)
                bos.write(data);
        } catch (IOException ignored) {
        }
        return bos.toByteArray();
    }

    @Override
    public int parse(byte[] datas) {
        if (null == datas || datas.length < 1) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(datas);
        // The length byte is read as unsigned, so it ranges from 0 to 255.
        int dataLen = CHexConver.byteToInt(buffer.get());
        // A length too short for the type field, or longer than the bytes left, yields 0, which
        // parseLTVData treats as the end.
        if (dataLen < (version == VERSION_0 ? 1 : 2) || dataLen > buffer.remaining())
            return 0;
        setLen(dataLen);
        if (version == VERSION_0) {
            setType(CHexConver.byteToInt(buffer.get()));
        } else {
            // ByteBuffer reads big-endian and signed by default, so types above 0x7FFF come out
            // negative.
            setType(buffer.getShort());
        }
        // Bytes 03 01 AA BB give len 3, type 1, value AA BB, and parse returns 4 bytes consumed.
        byte[] cData = new byte[dataLen - (version == VERSION_0 ? 1 : 2)];
        buffer.get(cData);
        setData(cData);
        return buffer.position();
    }

    public static List<LtvBean> parseLTVData(byte[] data) {
        return parseLTVData(LtvBean.VERSION_0, data);
    }

    public static List<LtvBean> parseLTVData(int version, byte[] data) {
        // One byte can hold only a length, never a whole record, so short input gives an empty
        // list.
        if (null == data || data.length <= 1) return new ArrayList<>();
        List<LtvBean> ltvBeans = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            LtvBean ltvBean = new LtvBean(version);
            // A malformed record stops the loop, keeping the records already read and dropping the
            // remaining bytes.
            int size = ltvBean.parse(Arrays.copyOfRange(data, offset, data.length));
            if (size <= 0) break;
            offset += size;
            ltvBeans.add(ltvBean);
        }
        return ltvBeans;
    }

    public LtvBean setData(byte[] data) {
        this.data = data;
        return this;
    }

    public LtvBean setLen(int len) {
        this.len = len;
        return this;
    }

    public LtvBean setType(int type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "LtvBean{" +
                "len=" + len +
                ", type=" + type +
                ", data=" + CHexConver.byte2HexStr(data) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor.
        parcel.writeInt(version);
        parcel.writeInt(len);
        parcel.writeInt(type);
        parcel.writeByteArray(data);
    }
}
