/*
 * Decodes the GPS switch from one LTV item of type TYPE_GPS. isOn comes from bit index 0 of the
 * first value byte, and any further bytes are ignored.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * GPS配置项
 */
public class GPSSetting extends LtvBean {
    private boolean isOn;
    public GPSSetting() {
        this(new byte[0]);
    }

    public GPSSetting(byte[] value) {
        super(HealthSettings.TYPE_GPS, value);
        parse(value);
    }

    public boolean isOn() {
        return isOn;
    }

    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        // Non-positive lengths from LtvBean are returned unchanged. Like the type check and the
        // empty-value check, this leaves isOn untouched.
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_GPS)
            return 0;
        byte[] value = getData();
        if (value == null || value.length == 0) return 0;
        isOn = CHexConver.checkBitValue(value[0], 0);
        return parseLen;
    }

    @Override
    public String toString() {
        return "GPSSetting{" +
                "isOn=" + isOn +
                '}';
    }
}
