/*
 * Holds an SDK version carried as a 2-byte value whose four nibbles, from high to low, form a
 * dotted four-part name.
 */
package com.jieli.jl_rcsp.model.response.device;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.util.CHexConver;
import com.jieli.jl_rcsp.util.RcspUtil;

import java.nio.ByteBuffer;

/**
 * SDK版本信息
 */
public class Version implements IDataOp {

    /**
     * 版本名
     */
    private String versionName;

    /**
     * 版本码
     */
    private int versionCode;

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
        if (data == null || data.length < 2) return 0;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        int versionCode = byteBuffer.getShort() & 0xFFFF;
        this.versionCode = versionCode;
        this.versionName = RcspUtil.formatString("%d.%d.%d.%d", (versionCode >> 12) & 0xF, (versionCode >> 8) & 0xF,
                (versionCode >> 4) & 0xF, versionCode & 0xF);
        // Always 2 here; bytes beyond the first two are not read.
        return byteBuffer.position();
    }

    public Version setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public Version setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    @Override
    public byte[] toData() {
        // Only the code is serialized; the name is not written back.
        return CHexConver.int2byte2(versionCode);
    }

    @Override
    public String toString() {
        return "Version{" +
                "versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                '}';
    }
}
