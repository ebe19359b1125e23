/*
 * Holds the RCSP protocol version carried in one byte: the high nibble is the major part of the
 * name and the low nibble the minor part.
 */
package com.jieli.jl_rcsp.model.response.device;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.RcspUtil;

/**
 * RCSP协议版本
 */
public class ProtocolVersion implements IDataOp {
    /**
     * 协议版本号
     */
    private int versionCode;
    /**
     * 协议版本名
     */
    private String versionName;

    /**
     * 获取版本码
     * @return 版本码
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 获取版本名
     * @return 版本名
     */
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int parse(byte[] data) {
        if (data == null || data.length < 1) return 0;
        byte first = data[0];
        this.versionCode = CHexConver.byteToInt(first);
        // Masking after the shift drops sign extension, so byte 0xA3 gives "10.3" and 0x21 gives
        // "2.1".
        this.versionName = RcspUtil.formatString("%d.%d", (first >> 4) & 0xf, first & 0xf);
        // Exactly one byte is consumed; any extra bytes are left for the caller.
        return 1;
    }

    public ProtocolVersion setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public ProtocolVersion setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    @Override
    public byte[] toData() {
        // Only versionCode is written. A name set through setVersionName isn't encoded, and the
        // name is rebuilt from the code only when parsed.
        return new byte[] {CHexConver.intToByte(versionCode)};
    }

    @Override
    public String toString() {
        return "ProtocolVersion{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                '}';
    }
}
