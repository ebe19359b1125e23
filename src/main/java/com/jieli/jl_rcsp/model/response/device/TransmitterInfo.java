/*
 * Packs the emitter support flag and emitter status into one byte, with the low nibble for support
 * and the high nibble for status.
 */
package com.jieli.jl_rcsp.model.response.device;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 发射器信息
 */
public class TransmitterInfo implements IDataOp {
    private int emitterStatus;
    private boolean emitterSupport;

    /**
     * 获取发射器状态
     * @return 发射器状态
     */
    public int getEmitterStatus() {
        return emitterStatus;
    }

    /**
     * 获取发射器支持状态
     * @return true 支持发射器功能； false 不支持发射器功能
     */
    public boolean isEmitterSupport() {
        return emitterSupport;
    }
    @Override
    public int parse(byte[] data) {
        if (data == null || data.length < 1) return 0;
        byte first = data[0];
        // Support is true only when the low nibble is exactly 1. So 0x31 gives support true with
        // status 3, while 0x32 gives support false with status 3.
        setEmitterSupport((first & 0xF) == 1).setEmitterStatus((first >> 4) & 0xF);
        return 1;
    }

    public TransmitterInfo setEmitterStatus(int emitterStatus) {
        this.emitterStatus = emitterStatus;
        return this;
    }

    public TransmitterInfo setEmitterSupport(boolean emitterSupport) {
        this.emitterSupport = emitterSupport;
        return this;
    }

    @Override
    public byte[] toData() {
        // Inverse of parse: support true with status 3 yields 0x31. Status must stay within 0 to
        // 15 for parse, which keeps only 4 bits, to read back the same value.
        return new byte[]{CHexConver.intToByte((emitterSupport ? 1 : 0) | (emitterStatus << 4))};
    }

    @Override
    public String toString() {
        return "TransmitterInfo{" +
                "emitterSupport=" + emitterSupport +
                ", emitterStatus=" + emitterStatus +
                '}';
    }
}
