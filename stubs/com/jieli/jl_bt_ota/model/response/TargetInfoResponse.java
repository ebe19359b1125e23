// Stand-in for the JieLi OTA SDK class (not served by any registry): what the OTA needs to know of the target.
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {
    private final boolean isSupportDoubleBackup;

    public TargetInfoResponse(boolean isSupportDoubleBackup) {
        this.isSupportDoubleBackup = isSupportDoubleBackup;
    }

    /**
     * False: the target has one firmware area and restarts into a loader for the upgrade.
     */
    public boolean isSupportDoubleBackup() {
        return isSupportDoubleBackup;
    }
}
