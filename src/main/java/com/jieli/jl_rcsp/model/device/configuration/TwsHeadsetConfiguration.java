/*
 * Reads a headset's feature flags from the first byte of its payload, which is passed to
 * DeviceConfiguration with type code 1 and parsed again in the constructor. Bit positions 0
 * through 6 of that byte, as tested by CHexConver.checkBitValue, map in order to replace tone,
 * translation, A2DP playback, health data and the three Auracast flags. Any later bytes are
 * ignored.
 */
package com.jieli.jl_rcsp.model.device.configuration;

import com.jieli.jl_rcsp.model.device.DeviceConfiguration;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 耳机配置项
 */
public class TwsHeadsetConfiguration extends DeviceConfiguration {
    private boolean isSupportReplaceTone;
    private boolean isSupportTranslation;
    private boolean isUseA2dpPlay;
    private boolean isSupportHealthData;
    private boolean isSupportAuracast;
    private boolean isSupportAuracastReceiver;
    private boolean isSupportAuracastTransmitter;

    /**
     * The default empty payload makes parsePayload return 0, so every flag stays false.
     */
    public TwsHeadsetConfiguration() {
        this(0, new byte[0]);
    }

    public TwsHeadsetConfiguration(int version, byte[] payload) {
        super(1, version, payload);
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

    public boolean isSupportHealthData() {
        return isSupportHealthData;
    }

    public boolean isSupportReplaceTone() {
        return isSupportReplaceTone;
    }

    public boolean isSupportTranslation() {
        return isSupportTranslation;
    }

    public boolean isUseA2dpPlay() {
        return isUseA2dpPlay;
    }

    @Override
    public int parsePayload(byte[] payload) {
        // A null or empty payload returns 0 and leaves every flag as it was. Otherwise exactly one
        // byte is consumed, so the result is 1 even for a longer payload.
        if (null == payload || payload.length == 0) return 0;
        // Every flag is overwritten from this single byte, so a second parse fully replaces the
        // results of the first.
        byte b = payload[0];
        isSupportReplaceTone = CHexConver.checkBitValue(b, 0);
        isSupportTranslation = CHexConver.checkBitValue(b, 1);
        isUseA2dpPlay = CHexConver.checkBitValue(b, 2);
        isSupportHealthData = CHexConver.checkBitValue(b, 3);
        isSupportAuracast = CHexConver.checkBitValue(b, 4);
        isSupportAuracastReceiver = CHexConver.checkBitValue(b, 5);
        isSupportAuracastTransmitter = CHexConver.checkBitValue(b, 6);
        return 1;
    }

    @Override
    public String toString() {
        return "TwsHeadsetConfiguration{" +
                "version=" + getVersion() +
                ", isSupportReplaceTone=" + isSupportReplaceTone +
                ", isSupportTranslation=" + isSupportTranslation +
                ", isUseA2dpPlay=" + isUseA2dpPlay +
                ", isSupportHealthData=" + isSupportHealthData +
                ", isSupportAuracast=" + isSupportAuracast +
                ", isSupportAuracastReceiver=" + isSupportAuracastReceiver +
                ", isSupportAuracastTransmitter=" + isSupportAuracastTransmitter +
                '}';
    }
}
