/*
 * Parses the device's health configuration. LtvBean.parseLTVData splits the input into items, and
 * each item is re-encoded and passed to the child setting chosen by its type. The seven children
 * are created once and reused, so each parse updates them in place. Types missing from new input
 * keep their earlier values, and the raw input is kept for toData.
 */
package com.jieli.jl_rcsp.model.device.configuration.health;

import com.jieli.jl_rcsp.interfaces.cmd.IDataOp;
import com.jieli.jl_rcsp.model.LtvBean;

import java.util.List;

/**
 * 健康配置项
 */
public class HealthSettings implements IDataOp {

    //项目分组ID
    public static final int TYPE_GSENSOR = 0;
    /**
     * Each constant selects one child in parse. The child also checks its item against the same
     * constant and returns 0 on a mismatch.
     */
    public static final int TYPE_RATE = 1;
    public static final int TYPE_BLOOD_OXYGEN = 2;
    public static final int TYPE_ALTITUDE = 3;
    public static final int TYPE_GPS = 4;
    public static final int TYPE_SPORT_MODE = 0xFE;
    public static final int TYPE_COMBINE_FUNC = 0xFF;

    private final int version;  // 版本
    private final GSensorSetting gSensorSetting;
    private final RateSetting rateSetting;
    private final BloodOxygenSetting bloodOxygenSetting;
    private final AltitudeSetting altitudeSetting;
    private final GPSSetting gpsSetting;
    private final SportSetting sportSetting;
    private final CombineSetting combineSetting;

    /**
     * Holds the last input that produced at least one LTV item. parse replaces it, and it is never
     * rebuilt from the children.
     */
    private byte[] data;

    public HealthSettings() {
        this(0);
    }

    public HealthSettings(int version) {
        this(version, new byte[0]);
    }

    /**
     * The given data is only stored here, not parsed, so the children stay at their defaults until
     * parse is called.
     */
    public HealthSettings(int version, byte[] data) {
        this.version = version;
        this.data = data;
        gSensorSetting = new GSensorSetting();
        rateSetting = new RateSetting();
        bloodOxygenSetting = new BloodOxygenSetting();
        altitudeSetting = new AltitudeSetting();
        gpsSetting = new GPSSetting();
        sportSetting = new SportSetting();
        combineSetting = new CombineSetting();
    }

    public AltitudeSetting getAltitudeSetting() {
        return altitudeSetting;
    }

    public BloodOxygenSetting getBloodOxygenSetting() {
        return bloodOxygenSetting;
    }

    public CombineSetting getCombineSetting() {
        return combineSetting;
    }

    public byte[] getData() {
        return data;
    }

    public GPSSetting getGpsSetting() {
        return gpsSetting;
    }

    public RateSetting getRateSetting() {
        return rateSetting;
    }

    public SportSetting getSportSetting() {
        return sportSetting;
    }

    public int getVersion() {
        return version;
    }

    public GSensorSetting getgSensorSetting() {
        return gSensorSetting;
    }

    public int getType() {
        return 4;
    }

    /**
     * Returns the summed byte lengths of the recognised items. Null input, empty input or input
     * yielding no items returns 0 and leaves data and all children unchanged.
     */
    @Override
    public int parse(byte[] data) {
        int parseLen = 0;
        if (data == null || data.length == 0) return parseLen;
        List<LtvBean> infoList = LtvBean.parseLTVData(data);
        if (infoList.isEmpty()) return parseLen;
        this.data = data;
        for (LtvBean info: infoList) {
            // The item is re-encoded because each child's parse takes a whole LTV item and checks
            // its type itself.
            byte[] temp = info.toData();
            switch (info.getType()) {
                case TYPE_GSENSOR:
                    gSensorSetting.parse(temp);
                    break;
                case TYPE_RATE:
                    rateSetting.parse(temp);
                    break;
                case TYPE_BLOOD_OXYGEN:
                    bloodOxygenSetting.parse(temp);
                    break;
                case TYPE_ALTITUDE:
                    altitudeSetting.parse(temp);
                    break;
                case TYPE_GPS:
                    gpsSetting.parse(temp);
                    break;
                case TYPE_SPORT_MODE:
                    sportSetting.parse(temp);
                    break;
                case TYPE_COMBINE_FUNC:
                    combineSetting.parse(temp);
                    break;
                // continue skips the length addition below, so unknown types are not counted. For
                // example, items of types 0 and 0xFF encoded as 3 bytes each, plus one item of
                // type 7, give 6.
                default:
                    // 未知类型不计入解析长度
                    continue;
            }
            // The length is added even when the child's parse returned 0. A repeated type is
            // counted twice, and the later item overwrites the earlier one's flags if it parses.
            parseLen += temp.length;
        }
        return parseLen;
    }

    @Override
    public byte[] toData() {
        return data == null ? new byte[0] : data;
    }

    @Override
    public String toString() {
        return "HealthSettings{" +
                "version=" + version +
                ", gSensorSetting=" + gSensorSetting +
                ",\nrateSetting=" + rateSetting +
                ",\nbloodOxygenSetting=" + bloodOxygenSetting +
                ",\naltitudeSetting=" + altitudeSetting +
                ",\ngpsSetting=" + gpsSetting +
                ",\nsportSetting=" + sportSetting +
                ",\ncombineSetting=" + combineSetting +
                '}';
    }

}
