/*
 * Confirming uploads the chosen file over FTP and passes the dialog's handler to the upload call;
 * cancelling only closes the dialog.
 */
package com.alrenia.dialog;

import android.content.Context;

import com.fh.hdutil.FTPClientUtil;

import java.io.File;

/**
 * 手表升级弹窗提示
 */
public class FirmwareUpgradeJieLiDialog extends FirmwareUpgradeDialog {
    private static final String tag = "FirmwareUpgradeBleDialog";

    private String mUpgradeFilePath;

    public FirmwareUpgradeJieLiDialog(Context context, String filePath) {
        super(context);
        mUpgradeFilePath = filePath;
        setOnCancelClickListener(v -> dismiss());
        setOnConfirmClickListener(v -> {
            File upgradeFile = new File(mUpgradeFilePath);
            // A missing path or a directory ends the tap with no feedback.
            if (!upgradeFile.exists() || !upgradeFile.isFile()) return;
            // Removes everything up to and including the first hyphen, so fw-v2-a.bin becomes
            // v2-a.bin; a name without a hyphen stays unchanged.
            String filename =  upgradeFile.getName().replaceFirst("^[^-]*-", "");
            FTPClientUtil.getInstance().uploadFile(filename, mUpgradeFilePath, handler, context);
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void updateOtaBtn(boolean isEnable, boolean isShow) {
        setCancelButtonEnabled(isEnable);
    }

}
