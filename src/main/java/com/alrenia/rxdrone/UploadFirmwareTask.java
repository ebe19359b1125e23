/*
 * Picks a firmware file name from the application's JPEG flag, front format and product type,
 * uploads it through FTPClientUtil, and sends UI_UPDATE_SUCC or UI_UPDATE_FAIL to the activity's
 * mHandler, which closes the progress dialog after a delay.
 */
package com.alrenia.rxdrone;

import com.fh.hdutil.FTPClientUtil;

class UploadFirmwareTask implements Runnable {
    final SettingActivity$18 owner;

    UploadFirmwareTask(final SettingActivity$18 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String filepath;
        // Later checks override earlier ones. The JPEG flag sets a default, a front format of 0
        // forces JL_AC5X.bfu, and a product type containing "54", "52" or "79" decides last; a
        // type containing "54" always gives JL_AC54.bfu.
        boolean cam10 = MainApplication.getApplication().getJPEG();
        filepath = cam10?"JL_AC5X.bfu":"JL_AC54.bfu";
        if (MainApplication.getApplication().getDeviceSettingInfo().getFrontFormat() == 0) {
            filepath = "JL_AC5X.bfu";
        }
        if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("54")) {
            filepath = "JL_AC54.bfu";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("52")) {
            filepath = "JL_AC5X.bfu";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("79") || MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("AC79X")) {
            filepath = "update-ota.ufw";
        }
        if (FTPClientUtil.getInstance().uploadFile(filepath, "", owner.activity.mHandler, owner.activity)) {
            owner.activity.mHandler.sendEmptyMessage(SettingActivity.UI_UPDATE_SUCC);
        } else {
            owner.activity.mHandler.sendEmptyMessage(SettingActivity.UI_UPDATE_FAIL);
        }
    }
}
