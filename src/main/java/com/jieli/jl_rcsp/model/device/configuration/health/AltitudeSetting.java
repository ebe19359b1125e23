/*
 * Decodes the altitude switch from one LTV item: LtvBean splits it into type and value, then parse
 * reads isOn from bit index 0 of the first value byte. Every early return leaves isOn as it was.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 海拔配置项
 */
public class AltitudeSetting extends LtvBean {
    private boolean isOn;

    public AltitudeSetting() {
        this(new byte[0]);
    }

    public AltitudeSetting(byte[] value) {
        super(HealthSettings.TYPE_ALTITUDE, value);
        parse(value);
    }

    public boolean isOn() {
        return isOn;
    }

    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        // A result of 0 or less from LtvBean means nothing was read, so the flag keeps its last
        // value.
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_ALTITUDE)
            return 0;
        byte[] value = getData();
        if (value == null || value.length == 0) return 0;
        isOn = CHexConver.checkBitValue(value[0], 0);
        return parseLen;
    }

    @Override
    public String toString() {
        return "AltitudeSetting{" +
                "isOn=" + isOn +
                '}';
    }
}
