/*
 * Chooses a firmware file name from app settings and the device's product type, uploads it with
 * the shared FTP client, then tells the settings screen's handler whether the upload succeeded.
 */
package com.alrenia.rxdrone;

import com.fh.hdutil.FTPClientUtil;

class FirmwareUploadTask implements Runnable {
    final SettingActivity activity;

    FirmwareUploadTask(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Later checks override earlier ones: the JPEG flag sets the default, a front format of 0
        // forces JL_AC5X.bfu, and a matching product type wins over both.
        String fileName = !MainApplication.getApplication().getJPEG() ? "JL_AC54.bfu" : "JL_AC5X.bfu";
        if (MainApplication.getApplication().getDeviceSettingInfo().getFrontFormat() == 0) {
            fileName = "JL_AC5X.bfu";
        }

        // Product types are substring matches tried in order, so a type containing both "54" and
        // "52" gets JL_AC54.bfu, and a type matching none keeps the earlier choice.
        if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("54")) {
            fileName = "JL_AC54.bfu";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("52")) {
            fileName = "JL_AC5X.bfu";
        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("79") || MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("AC79X")) {
            fileName = "update-ota.ufw";
        }

        boolean uploaded = FTPClientUtil.getInstance().uploadFile(fileName, "", activity.mHandler, activity);
        // The upload's boolean result picks the empty message sent to the activity's handler: 256
        // on success, 257 otherwise.
        if (uploaded) {
            activity.mHandler.sendEmptyMessage(256);
        } else {
            activity.mHandler.sendEmptyMessage(257);
        }

    }
}
