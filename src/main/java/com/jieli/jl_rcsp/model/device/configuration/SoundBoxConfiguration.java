/*
 * Reads a sound box's capability flags from an LTV-encoded payload, which is handed to
 * DeviceConfiguration with type code 2 and then parsed again by the constructor. Only the first
 * entry with type 1 is used: bit positions 0, 1 and 2 of its first data byte, as tested by
 * CHexConver.checkBitValue, become the three Auracast flags.
 */
package com.jieli.jl_rcsp.model.device.configuration;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.model.device.DeviceConfiguration;
import com.jieli.jl_rcsp.util.CHexConver;

import java.util.List;

/**
 * 音响配置项
 */
public class SoundBoxConfiguration extends DeviceConfiguration {
    /**
     * LTV type tag of the entry that holds the capability byte.
     */
    private static final int TYPE_AURCAST = 1;
    private boolean isSupportAuracast;
    private boolean isSupportAuracastReceiver;
    private boolean isSupportAuracastTransmitter;

    public SoundBoxConfiguration() {
        this(0, new byte[0]);
    }

    public SoundBoxConfiguration(int version, byte[] payload) {
        super(2, version, payload);
        parsePayload(payload);
    }

    public boolean isSupportAuracast() {
        return isSupportAuracast;
    }

    public boolean isSupportAuracastReceiver() {
        return isSupportAuracastReceiver;
    }

    public boolean isSupportAuracastTransmitter() {
        return isSupportAuracastTransmitter;
    }

    @Override
    public int parsePayload(byte[] payload) {
        if (null == payload || payload.length < 1) return 0;
        List<LtvBean> ltyDataList = LtvBean.parseLTVData(payload);
        // A null, empty or unparseable payload gives 0. Any other payload returns its full length,
        // even with no type-1 entry; for example, a 6-byte payload lacking one returns 6 and no
        // flag changes.
        if (ltyDataList.isEmpty()) return 0;
        for (LtvBean ltvBean : ltyDataList) {
            if (ltvBean.getType() != TYPE_AURCAST) continue;
            byte[] data = ltvBean.getData();
            if (null != data && data.length != 0) {
                byte b = data[0];
                isSupportAuracast = CHexConver.checkBitValue(b, 0);
                isSupportAuracastReceiver = CHexConver.checkBitValue(b, 1);
                isSupportAuracastTransmitter = CHexConver.checkBitValue(b, 2);
            }
            // Only the first type-1 entry is read; empty data there stops the loop with the flags
            // left as they were.
            break;
        }
        return payload.length;
    }

    @Override
    public String toString() {
        return "SoundBoxConfiguration{" +
                "isSupportAuracast=" + isSupportAuracast +
                ", isSupportAuracastReceiver=" + isSupportAuracastReceiver +
                ", isSupportAuracastTransmitter=" + isSupportAuracastTransmitter +
                '}';
    }
}
