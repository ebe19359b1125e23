/*
 * Decodes the G-sensor item of type TYPE_GSENSOR into two flags, the sensor switch and step
 * counting. They are read from bit indexes 0 and 1 of the first value byte.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * G-Sensor配置项
 */
public class GSensorSetting extends LtvBean {

    private boolean isOn; // 是否开启
    private boolean isEnableSportStep; // 动作计步

    public GSensorSetting() {
        this(new byte[0]);
    }

    public GSensorSetting(byte[] value) {
        super(HealthSettings.TYPE_GSENSOR, value);
        parse(value);
    }

    public boolean isEnableSportStep() {
        return isEnableSportStep;
    }

    public boolean isOn() {
        return isOn;
    }

    /**
     * On success this returns LtvBean's parse length. A wrong type or an empty value returns 0,
     * and on any early return both flags keep their earlier values.
     */
    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_GSENSOR)
            return 0;
        byte[] value = getData();
        if (value == null || value.length == 0) return 0;
        isOn = CHexConver.checkBitValue(value[0], 0);
        isEnableSportStep = CHexConver.checkBitValue(value[0], 1);
        return parseLen;
    }

    @Override
    public String toString() {
        return "GSensorSetting{" +
                "isOn=" + isOn +
                ", isEnableSportStep=" + isEnableSportStep +
                '}';
    }
}
