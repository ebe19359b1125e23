/*
 * Runs a watch upgrade inside the shared upgrade dialog: the confirm button calls startOTA, which
 * uses the device info and the file extension to choose a firmware OTA through OTAManager or a
 * resource update through WatchManager. The callbacks of both paths write into one shared OtaState
 * (state, type, progress, stop result, error) and then call refreshUI. refreshUI turns that state
 * into message text, progress messages on the base handler, the button's enabled state and
 * listener calls. A resource update can hand over to a firmware OTA when it reports a firmware
 * file. Callbacks are registered in the constructor and removed in dismiss, which also releases
 * the OTA manager.
 */
package com.alrenia.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.Util.FileUtil;
import com.Util.ble.ConfigHelper;
import com.Util.ble.WatchManager;
import com.Util.ble.upgrade.OTAManager;
import com.Util.ble.upgrade.OtaState;
import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.fh.util.ToastUtils;
import com.alrenia.interfaces.OperationListener;
import com.alrenia.rxdrone.R;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.jieli.jl_fatfs.utils.ZipUtil;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback;
import com.jieli.jl_rcsp.model.device.DeviceInfo;
import com.jieli.jl_rcsp.util.RcspUtil;

import java.io.File;

/**
 * 手表升级弹窗提示
 */
public class FirmwareUpgradeBleDialog extends FirmwareUpgradeDialog {
    private static final String tag = "FirmwareUpgradeBleDialog";
    private final WatchManager mWatchManager;
    private final ConfigHelper mConfigHelper;
    private final OTAManager mOTAManager;

    /**
     * Set only when a resource update hands over to a firmware OTA; while it is non-null, a
     * stopped or cancelled firmware run deletes the firmware file it used and then clears this
     * field.
     */
    private String mUpgradeZipPath;
    /**
     * True when the device reports no double backup; the reconnect and stop callbacks read it to
     * decide whether to switch the connect way and later restore it.
     */
    private boolean isSingleOTAWay;
    /**
     * Holds the reconnect style reported by onNeedReconnect and is cleared when the firmware OTA
     * stops.
     */
    private boolean isNewReconnectWay;
    private String mUpgradeFilePath;
    /**
     * Shared progress record that every callback writes before calling refreshUI; state 3 is
     * start, 4 is upgrading and 5 is ended, as the switch cases mark them.
     */
    OtaState otaState = new OtaState();
    private OperationListener operationListener;

    public FirmwareUpgradeBleDialog(Context context, String filePath, OperationListener listener) {
        super(context);
        mWatchManager = WatchManager.getInstance();
        mConfigHelper = ConfigHelper.getInstance();
        mUpgradeFilePath = filePath;
        operationListener = listener;
        mOTAManager = new OTAManager(mContext);
        mWatchManager.registerOnWatchCallback(mOnWatchCallback);
        mOTAManager.registerBluetoothCallback(mBtEventCallback);

        // Cancel is refused while the state is 3 or 4, so the dialog stays open during an upgrade;
        // in any other state it closes and notifies the listener.
        setOnCancelClickListener(v -> {
            if (otaState.getState() == 3
                    || otaState.getState() == 4) {
                //ota 过程中不能取消
                ToastUtils.show(R.string.upgrading);
                return;
            }
            dismiss();
            if (operationListener != null) {
                operationListener.onCancelled();
            }
        });

        setOnConfirmClickListener(v -> {
            startOTA(mUpgradeFilePath);
        });
    }

    /**
     * Removes both callbacks and releases the OTA manager built in the constructor; this class
     * never creates that manager again.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        mWatchManager.unregisterOnWatchCallback(mOnWatchCallback);
        mOTAManager.unregisterBluetoothCallback(mBtEventCallback);
        mOTAManager.release();
    }

    private final BtEventCallback mBtEventCallback = new BtEventCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            JL_Log.e(tag, "-onConnection- " + device + "\tstatus = " + status);
            if (status == 0) {
                mOTAManager.isOTA();
            }
        }
    };

    private final OnWatchCallback mOnWatchCallback = new OnWatchCallback() {
        @Override
        public void onWatchSystemInit(int result) {
        }

        @Override
        public void onResourceUpdateUnfinished(BluetoothDevice device) {
        }

        @Override
        public void onMandatoryUpgrade(final BluetoothDevice device) {
        }
    };

    private void updateOtaBtn(boolean isEnable, boolean isShow) {
        setCancelButtonEnabled(isEnable);
    }

    /**
     * Maps the current OtaState onto the dialog after every state change from either upgrade path;
     * text and progress changes reach the views through the base handler on the main looper.
     */
    private void refreshUI() {
        Context mContext = FirmwareUpgradeBleDialog.this.mContext;
        int state = this.otaState.getState();
        String message;
        switch (state) {
            case 1:
                updateOtaBtn(true, true);
                break;
            case 4: // 升级中
                // Type 3 is the resource path (file n of total), type 2 is the firmware transfer,
                // and any other type shows the file-check text.
                if(otaState.getOtaType() == 3){
                    message = mContext.getString(R.string.update_resource_tips, otaState.getOtaIndex(), otaState.getOtaTotal());
                }else if (otaState.getOtaType() == 2 ){
                    message = mContext.getString(R.string.ota_upgrading);
                }else {
                    message = mContext.getString(R.string.ota_check_file);
                }
                // Progress is rounded and capped: 42.4 shows 42, while 99.6 rounds to 100, and any
                // value rounding to 100 or more shows 100.
                int progress = 100;
                if (Math.round(otaState.getOtaProgress())<100){
                    progress = Math.round(otaState.getOtaProgress())%100;
                }
                String msg = getOtaMessage(message, progress);
                setMessage(msg);
                // Message 21870 sets the base handler's progress bar to arg1.
                handler.sendMessage(handler.obtainMessage(21870, progress, 0));
                break;
            case 3: // 开始升级
                updateOtaBtn(true, false);
                if(otaState.getOtaType() == 3){
                    message = mContext.getString(R.string.update_resource_tips, otaState.getOtaIndex(), otaState.getOtaTotal());
                }else {
                    message = mContext.getString(R.string.ota_checking_upgrade_file);
                }
                // Makes the progress bar visible, then resets it to 0 below.
                handler.sendEmptyMessage(21869);
                setMessage(getOtaMessage(message, 0));
                handler.sendMessage(handler.obtainMessage(21870, 0, 0));

                break;
            // Stop result 1 is success: the listener gets the completion text and the dialog
            // closes. Result 2 is failure and uses the error's own message when one is set. Result
            // 3 is cancellation and calls no listener.
            case 5: // 升级结束
                message = mContext.getString(R.string.ota_upgrade_failed);
                if(otaState.getStopResult() == 1){
                    message = mContext.getString(R.string.ota_complete);
                    if (operationListener != null){
                        operationListener.onSuccess(message);
                    }
                    dismiss();
                }else if (otaState.getStopResult() == 2){
                    if (otaState.getError()!=null){
                        message = otaState.getError().getMessage();
                    }
                    if (operationListener != null){
                        operationListener.onFailure(message);
                    }
                }else if (otaState.getStopResult()==3){
                    message = mContext.getString(R.string.ota_upgrade_cancel);
                }
                setMessage(message);
                handler.sendMessage(handler.obtainMessage(21870, 0, 0));
                // The button stays disabled after success or when no watch is connected, so a
                // retry is offered only on a live link.
                boolean isEnable = otaState.getStopResult() != 1 && mWatchManager.isDeviceConnected(mWatchManager.getConnectedDevice());
                updateOtaBtn(isEnable, true);
                break;
            default:
                updateOtaBtn(true, true);
                break;
        }
    }

    /**
     * Appends two tabs and a percentage, so a message with 42 ends in "42%".
     */
    private String getOtaMessage(String msg, int proportion) {
        return RcspUtil.formatString("%s\t\t%d%%", msg, proportion);
    }

    // OTA入口
    public void startOTA(String filePath) {
        // Refuses a second start, with a toast, while an OTA is running.
        if (mOTAManager.isOTA()) {
            ToastUtils.show(R.string.upgrading);
            return;
        }

        // Without watch device info no path can be chosen, so the call fails at once with type 1.
        DeviceInfo deviceInfo = mWatchManager.getDeviceInfo();
        if (deviceInfo == null) {
            postUploadFailed(OTAError.buildError(4114));
            return;
        }
        // Files ending in .ufw or .buf count as firmware and .zip files as resource packages; any
        // other extension fails below.
        boolean isFirmwareFile = filePath.endsWith(".ufw") || filePath.endsWith(".buf");

        // 是否强制升级
        if (deviceInfo.isMandatoryUpgrade()) {
            if (isFirmwareFile) { // 是固件升级文件
                otaFirmware(filePath);
                return;
            }
            // 不是固件升级文件
            if (filePath.endsWith(".zip")) {//强制升级的资源文件，需要提取
                // A mandatory .zip is unpacked into its own folder, so /a/b/pkg.zip unpacks into
                // /a/b. The .ufw found there is flashed and any res.ori in that folder is deleted.
                // If no .ufw turns up or unpacking throws, control falls through to the file
                // error.
                String dir = filePath.substring(0, filePath.lastIndexOf("/"));
                try {
                    ZipUtil.unZipFolder(filePath, dir);
                    String update_file = AppUtils.obtainUpdateFilePath(dir, ".ufw");
                    Dbug.i(tag, "unZipFolder : " + update_file);
                    File oriFile = new File(dir + "/res.ori");
                    if (oriFile.exists()) {
                        FileUtil.deleteFile(oriFile);
                    }
                    if(update_file != null){
                        otaFirmware(update_file);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            postUploadFailed(OTAError.buildError(4097, "Ota File is error."));
            return;
        }

        // 判断模式
        if (deviceInfo.getExpandMode() == 1) { // 拓展模式
            // In expand mode only .zip resource packages are accepted; any other file fails with
            // code 20484.
            if (filePath.endsWith(".zip")) {
                otaResource(filePath);
            } else {
                postUploadFailed(OTAError.buildError(20484));
            }
        } else {
            if (isFirmwareFile) {
                otaFirmware(filePath);
            } else if (filePath.endsWith(".zip")) {
                /*
                 * 手表升级通过普通模式，若升级文件为zip文件，则走资源升级过程。*/
                otaResource(filePath);
            } else {
                postUploadFailed(OTAError.buildError(4097, "Ota File is error."));
            }
        }
    }

    // 固件升级
    public void otaFirmware(final String filePath) {
        Dbug.i(tag,"-otaFirmware- filePath = " + filePath);
        // Returns without a toast if an OTA is already running, unlike startOTA.
        if (mOTAManager.isOTA()) {
            return;
        }

        // The file path is handed to the manager through its Bluetooth option before the OTA
        // starts.
        mOTAManager.getBluetoothOption().setFirmwareFilePath(filePath);
        mOTAManager.startOTA(new IUpgradeCallback() {
            @Override
            public void onStartOTA() {
                Dbug.i(tag, "-otaFirmware- onStart >>>>>> ");
                TargetInfoResponse targetInfo = mOTAManager.getDeviceInfo();
                // A device without double backup is treated as single-OTA; this flag controls the
                // connect-way switch on reconnect and its restore on stop.
                isSingleOTAWay = !targetInfo.isSupportDoubleBackup();
                if (otaState == null) return;
                otaState.setState(3);
                otaState.setOtaType(1);
                refreshUI();
            }


            @Override
            public void onNeedReconnect(String address, boolean isNewWay) {
                Dbug.i(tag, "-otaFirmware- onNeedReconnect >>>>>> address = " + address + ", isNewWay = " + isNewWay);
                isNewReconnectWay = isNewWay;
                Dbug.w(tag,"-otaFirmware- :: onNeedReconnect, isSingleOTAWay = " + isSingleOTAWay
                        + ", isNewReconnectWay = " + isNewReconnectWay + ", " + mConfigHelper.isSPPConnectWay());
                // Applies only to single-backup devices that ask for the new reconnect while SPP
                // is on: it stores 1 in the temp slot and turns SPP off. onStopOTA later restores
                // SPP from that slot.
                if (isSingleOTAWay && isNewReconnectWay && mConfigHelper.isSPPConnectWay()) {
                    mConfigHelper.setTempConnectWay(1);
                    mConfigHelper.setSppConnectWay(!mConfigHelper.isSPPConnectWay());
                }
            }

            @Override
            public void onProgress(int type, float progress) {
                Dbug.i(tag, "-otaFirmware- onProgress >>>>>> type = " + type + ", progress = " + progress);
                // Progress of zero or below is ignored and leaves the UI unchanged.
                if (progress <= 0) return;
                if (otaState == null) return;
                otaState.setState(4);
                // Library type 0 maps to otaType 1 (file-check text) and any other type maps to 2
                // (upgrading text).
                otaState.setOtaType(type == 0 ? 1 : 2);
                otaState.setOtaProgress(progress);
                refreshUI();
            }

            @Override
            public void onStopOTA() {
                Dbug.e(tag, "-otaFirmware- :: onStopOTA, " + isSingleOTAWay);
                if(isNewReconnectWay){
                    isNewReconnectWay = false;
                }
                if (otaState == null) return;
                otaState.setState(5);
                otaState.setStopResult(1);
                otaState.setOtaProgress(0);
                refreshUI();
                // When this run was handed over from a resource update, the firmware file passed
                // to this method is deleted; the zip is kept.
                if(mUpgradeZipPath != null){
                    FileUtil.deleteFile(new File(filePath));
                    mUpgradeZipPath = null;
                }
                // Restores the connect way saved in onNeedReconnect: a temp value of 1 turns SPP
                // back on, then the slot resets to -1 so a later stop changes nothing.
                if (isSingleOTAWay && mConfigHelper.getTempConnectWay() != -1) {
                    mConfigHelper.setSppConnectWay(mConfigHelper.getTempConnectWay() == 1);
                    mConfigHelper.setTempConnectWay(-1);
                }
            }

            @Override
            public void onCancelOTA() {
                Dbug.e(tag, "-otaFirmware- :: onCancelOTA");
                if (otaState == null) return;
                otaState.setState(5);
                otaState.setStopResult(3);
                otaState.setOtaProgress(0);
                refreshUI();
                if(mUpgradeZipPath != null){
                    FileUtil.deleteFile(new File(filePath));
                    mUpgradeZipPath = null;
                }
            }

            @Override
            public void onError(BaseError baseError) {
                Dbug.e(tag, "-otaFirmware- :: onError, baseError = " + baseError);
                // Reports the failure with type 2; the firmware file is kept and only the
                // hand-over marker is cleared.
                postUploadFailed(2, baseError);
                if(mUpgradeZipPath != null){
                    mUpgradeZipPath = null;
                }
            }
        });
    }

    // 资源升级
    public void otaResource(final String filePath) {
        mWatchManager.updateWatchResource(filePath, new OnUpdateResourceCallback() {
            @Override
            public void onStart(String filePath, int total) {
                JL_Log.i(tag, "-otaResource- onStart >>>>>> filePath = " + filePath + ", total = " + total);
                if (otaState == null) return;
                otaState.setState(3);
                otaState.setOtaType(3);
                otaState.setOtaTotal(total);
                refreshUI();

            }

            @Override
            public void onProgress(int index, String filePath, float progress) {
                if (progress <= 0) return;
                if (otaState == null) return;
                otaState.setState(4);
                otaState.setOtaType(3);
                otaState.setOtaIndex(index + 1);//使得极速更新阶段，多个资源文件更新导致文件序号由0开始转换成实际序号1、2、3
                otaState.setOtaFileInfo(AppUtils.getFileNameByPath(filePath));
                otaState.setOtaProgress(progress);
                refreshUI();
            }

            @Override
            public void onStop(String otaFilePath) {
                JL_Log.i(tag, "-otaResource- onStop >>>>>> otaFilePath = " + otaFilePath);
                // A null path means the resource update finished, which counts as success with
                // type 3. A non-null path names a firmware file to flash next; the zip path is
                // stored first so that firmware run cleans up its file when it stops or is
                // cancelled.
                if (otaFilePath == null) {
                    if (otaState == null) return;
                    otaState.setState(5);
                    otaState.setOtaType(3);
                    otaState.setStopResult(1);
                    refreshUI();
                } else {
                    mUpgradeZipPath = filePath;
                    otaFirmware(otaFilePath);
                }

            }

            @Override
            public void onError(int code, String message) {
                // Failures here use type 3 and wrap the code and message into an OTA error.
                postUploadFailed(3, OTAError.buildError(code, message));
            }
        });

    }

    /**
     * Failures from startOTA's checks use type 1 by default.
     */
    private void postUploadFailed(BaseError baseError) {
        postUploadFailed(1, baseError);
    }

    /**
     * Every failure ends here as state 5 with stop result 2 and progress reset to 0, so refreshUI
     * shows the error text and calls onFailure.
     */
    private void postUploadFailed(int otaType, BaseError baseError) {
        if (otaState == null) return;
        otaState.setState(5);
        otaState.setOtaType(otaType);
        otaState.setStopResult(2);
        otaState.setOtaProgress(0);
        otaState.setError(baseError);
        refreshUI();
    }

}
