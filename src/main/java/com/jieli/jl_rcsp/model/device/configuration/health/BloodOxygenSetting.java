/*
 * Decodes the blood oxygen switch from one LTV item. parse first checks that the item's type is
 * TYPE_BLOOD_OXYGEN and only then reads isOn from bit index 0 of the first value byte.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 血氧配置项
 */
public class BloodOxygenSetting extends LtvBean {
    private boolean isOn;

    public BloodOxygenSetting() {
        this(new byte[0]);
    }

    public BloodOxygenSetting(byte[] value) {
        super(HealthSettings.TYPE_BLOOD_OXYGEN, value);
        parse(value);
    }

    public boolean isOn() {
        return isOn;
    }

    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_BLOOD_OXYGEN)
            return 0;
        byte[] value = getData();
        // This check comes before value[0] is read, because indexing an empty value would throw.
        // In that case 0 is returned and isOn is left unchanged.
        if (value == null || value.length == 0) return 0;
        isOn = CHexConver.checkBitValue(value[0], 0);
        return parseLen;
    }

    @Override
    public String toString() {
        return "BloodOxygenSetting{" +
                "isOn=" + isOn +
                '}';
    }
}
