/*
 * Decodes the heart rate item of type TYPE_RATE into the rate switch and the continuous test flag.
 * They are read from bit indexes 0 and 1 of the first value byte.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 心率配置项
 */
public class RateSetting extends LtvBean {

    private boolean isOn;
    private boolean isEnableContinuousTest;

    public RateSetting() {
        this(new byte[0]);
    }

    public RateSetting(byte[] value) {
        super(HealthSettings.TYPE_RATE, value);
        parse(value);
    }

    public boolean isEnableContinuousTest() {
        return isEnableContinuousTest;
    }

    public boolean isOn() {
        return isOn;
    }

    /**
     * On success this returns LtvBean's parse length, and a wrong type or an empty value returns
     * 0. Every early return keeps both flags from the previous successful parse.
     */
    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_RATE)
            return 0;
        byte[] value = getData();
        if (value == null || value.length == 0) return 0;
        isOn = CHexConver.checkBitValue(value[0], 0);
        isEnableContinuousTest = CHexConver.checkBitValue(value[0], 1);
        return parseLen;
    }

    @Override
    public String toString() {
        return "RateSetting{" +
                "isOn=" + isOn +
                ", isEnableContinuousTest=" + isEnableContinuousTest +
                '}';
    }
}
