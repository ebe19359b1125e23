/*
 * Decodes the sport mode item of type TYPE_SPORT_MODE into four support flags taken from bit
 * indexes 0 to 3 of the first value byte. Higher bits and later bytes are not read. HealthSettings
 * routes items of type 0xFE here.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.model.LtvBean;
import com.jieli.jl_rcsp.util.CHexConver;

/**
 * 运动模式配置项
 */
public class SportSetting extends LtvBean {
    /**
     * Bit indexes 0 to 3 map to these four fields in declaration order.
     */
    private boolean isSupportRecord; // 支持运动记录配置项
    private boolean isSupportCount; // 支持计次配置项
    private boolean isSupportOutDoor; // 支持户外运动配置项
    private boolean isSupportInDoor; // 支持室内运动配置项

    public SportSetting() {
        this(new byte[0]);
    }

    public SportSetting(byte[] value) {
        super(HealthSettings.TYPE_SPORT_MODE, value);
        parse(value);
    }

    public boolean isSupportCount() {
        return isSupportCount;
    }

    public boolean isSupportInDoor() {
        return isSupportInDoor;
    }

    public boolean isSupportOutDoor() {
        return isSupportOutDoor;
    }

    public boolean isSupportRecord() {
        return isSupportRecord;
    }

    /**
     * Returns LtvBean's parse length on success, and 0 for a mismatched type or an item with no
     * value bytes. The flags change only on success, when all four are reassigned together.
     */
    @Override
    public int parse(byte[] data) {
        int parseLen = super.parse(data);
        if (parseLen <= 0) return parseLen;
        if (getType() != HealthSettings.TYPE_SPORT_MODE)
            return 0;
        byte[] value = getData();
        if (value == null || value.length == 0) return 0;
        isSupportRecord = CHexConver.checkBitValue(value[0], 0);
        isSupportCount = CHexConver.checkBitValue(value[0], 1);
        isSupportOutDoor = CHexConver.checkBitValue(value[0], 2);
        isSupportInDoor = CHexConver.checkBitValue(value[0], 3);
        return parseLen;
    }

    @Override
    public String toString() {
        return "SportSetting{" +
                "isSupportRecord=" + isSupportRecord +
                ", isSupportCount=" + isSupportCount +
                ", isSupportOutDoor=" + isSupportOutDoor +
                ", isSupportInDoor=" + isSupportInDoor +
                '}';
    }
}
