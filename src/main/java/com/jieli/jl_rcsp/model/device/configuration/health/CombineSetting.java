/*
 * Decodes one LTV item of type TYPE_COMBINE_FUNC into eight capability flags, one for each bit
 * index 0 to 7 of the first value byte. HealthSettings keeps one instance and calls parse on it
 * for each matching item. The flags therefore reflect the latest item that passed the type and
 * length checks. Value bytes after the first are never read.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 组合配置项
 */
public class CombineSetting extends LtvBean {
    /**
     * This is bit index 0, and bit indexes 1 to 7 map to the fields below in declaration order.
     */
    private boolean isSupportHealthMonitoring;  // 支持设置身心健康检测配置项
    private boolean isSupportPersonalInfo;  // 支持设置个人信息配置项
    private boolean isSupportSleepDetection; // 支持设置睡眠检测配置项
    private boolean isSupportSedentaryReminder; // 支持设置久坐提醒配置项
    private boolean isSupportSportRateReminder; // 支持设置运动心率提醒配置项
    private boolean isSupportAutoPressureDetection; // 支持自动检测压力配置项
    private boolean isSupportFallDetection; // 支持设置跌倒检测配置项
    private boolean isSupportSensorSettings; // 支持设置传感器配置项

    public CombineSetting() {
        this(new byte[0]);
    }

    public CombineSetting(byte[] value) {
        super(HealthSettings.TYPE_COMBINE_FUNC, value);
        parse(value);
    }

    public boolean isSupportAutoPressureDetection() {
        return isSupportAutoPressureDetection;
    }

    public boolean isSupportFallDetection() {
        return isSupportFallDetection;
    }

    public boolean isSupportHealthMonitoring() {
        return isSupportHealthMonitoring;
    }

    public boolean isSupportPersonalInfo() {
        return isSupportPersonalInfo;
    }

    public boolean isSupportSedentaryReminder() {
        return isSupportSedentaryReminder;
    }

    public boolean isSupportSensorSettings() {
        return isSupportSensorSettings;
    }

    public boolean isSupportSleepDetection() {
        return isSupportSleepDetection;
    }

    public boolean isSupportSportRateReminder() {
        return isSupportSportRateReminder;
    }

    /**
     * On success this returns the LtvBean parse length. A non-positive length from LtvBean is
     * passed through, and a wrong type or an empty value gives 0. In all of these failure cases no
     * flag is touched.
     */
    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_COMBINE_FUNC)
            return 0;

        byte[] value = getData();
        // This check comes before value[0] is read, so an item with an empty value cannot throw
        // ArrayIndexOutOfBoundsException.
        if (value == null || value.length == 0) return 0;
        // All eight flags are reassigned together from the new byte. Each one takes whatever
        // checkBitValue gives now, replacing any value set by an earlier item.
        isSupportHealthMonitoring = CHexConver.checkBitValue(value[0], 0);
        isSupportPersonalInfo = CHexConver.checkBitValue(value[0], 1);
        isSupportSleepDetection = CHexConver.checkBitValue(value[0], 2);
        isSupportSedentaryReminder = CHexConver.checkBitValue(value[0], 3);
        isSupportSportRateReminder = CHexConver.checkBitValue(value[0], 4);
        isSupportAutoPressureDetection = CHexConver.checkBitValue(value[0], 5);
        isSupportFallDetection = CHexConver.checkBitValue(value[0], 6);
        isSupportSensorSettings = CHexConver.checkBitValue(value[0], 7);
        return parseLen;
    }

    @Override
    public String toString() {
        return "CombineSetting{" +
                "isSupportHealthMonitoring=" + isSupportHealthMonitoring +
                ", isSupportPersonalInfo=" + isSupportPersonalInfo +
                ", isSupportSleepDetection=" + isSupportSleepDetection +
                ", isSupportSedentaryReminder=" + isSupportSedentaryReminder +
                ", isSupportSportRateReminder=" + isSupportSportRateReminder +
                ", isSupportAutoPressureDetection=" + isSupportAutoPressureDetection +
                ", isSupportFallDetection=" + isSupportFallDetection +
                ", isSupportSensorSettings=" + isSupportSensorSettings +
                '}';
    }
}
