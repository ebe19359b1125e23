// Stand-in for the JieLi stream SDK class (not served by any registry): the device version text
// as parsed by ParseHelper.
package com.jieli.lib.stream.beans;

public class DeviceVersionInfo {
    private String firmwareVersion;

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
