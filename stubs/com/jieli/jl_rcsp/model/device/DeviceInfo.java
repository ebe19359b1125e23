// Stand-in for the JieLi RCSP SDK class (not served by any registry): the target info a device reports after
// connecting. Layout of this stand-in: flags (bit 0 mandatory upgrade, bit 1 double-backup OTA), expand mode, then
// the configuration (see WatchManager).
package com.jieli.jl_rcsp.model.device;

public class DeviceInfo {
    private final boolean isMandatoryUpgrade;
    private final boolean isSupportDoubleBackup;
    private final int expandMode;

    public DeviceInfo(byte[] data) {
        isMandatoryUpgrade = (data[0] & 0x01) != 0;
        isSupportDoubleBackup = (data[0] & 0x02) != 0;
        expandMode = data[1] & 0xFF;
    }

    public boolean isMandatoryUpgrade() {
        return isMandatoryUpgrade;
    }

    public boolean isSupportDoubleBackup() {
        return isSupportDoubleBackup;
    }

    /**
     * 1: the device takes resource packages only.
     */
    public int getExpandMode() {
        return expandMode;
    }

    @Override
    public String toString() {
        return "DeviceInfo{isMandatoryUpgrade=" + isMandatoryUpgrade + ", isSupportDoubleBackup="
                + isSupportDoubleBackup + ", expandMode=" + expandMode + '}';
    }
}
