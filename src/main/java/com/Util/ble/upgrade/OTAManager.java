/*
 * Runs a firmware upgrade as a single-file push through WatchManager, mapping its start, progress,
 * stop and error to IUpgradeCallback. startOTA needs the camera's target info already read and the
 * firmware path set on OtaOption; it snapshots the target, raises isOTA and clears it again on
 * stop or error. Connection events from BluetoothHelper are relayed to the BtEventCallback
 * listeners registered here until release() removes the relay.
 */
package com.Util.ble.upgrade;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.Util.ble.BluetoothEventListener;
import com.Util.ble.WatchManager;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.model.device.DeviceInfo;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Firmware upgrade of the BLE camera: pushes the firmware file through WatchManager and reports it as an OTA.
 */
public class OTAManager {
    private final WatchManager mWatchManager = WatchManager.getInstance();
    private final OtaOption mOtaOption = new OtaOption();
    private final List<BtEventCallback> btEventCallbacks = new CopyOnWriteArrayList<>();
    /**
     * volatile because it is raised on the calling thread and cleared on reply callback threads.
     */
    private volatile boolean isOTA;
    /**
     * Rebuilt at each start; null until the first startOTA that passes its checks.
     */
    private TargetInfoResponse targetInfo;

    private final BluetoothEventListener mConnectionListener = new BluetoothEventListener() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            for (BtEventCallback callback : btEventCallbacks) callback.onConnection(device, status);
        }
    };

    public OTAManager(Context context) {
        // The context is not used; the relay stays registered with BluetoothHelper until
        // release().
        mWatchManager.getBluetoothHelper().addBluetoothEventListener(mConnectionListener);
    }

    public OtaOption getBluetoothOption() {
        return mOtaOption;
    }

    // The target as it was when the running (or last) upgrade started.
    public TargetInfoResponse getDeviceInfo() {
        return targetInfo;
    }

    public boolean isOTA() {
        return isOTA;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        if (callback != null && !btEventCallbacks.contains(callback)) btEventCallbacks.add(callback);
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        btEventCallbacks.remove(callback);
    }

    public void startOTA(IUpgradeCallback callback) {
        DeviceInfo deviceInfo = mWatchManager.getDeviceInfo();
        // The path must be set first; new File(null) throws a NullPointerException.
        File file = new File(mOtaOption.getFirmwareFilePath());
        if (deviceInfo == null) {
            // 4114 when no target info has been read for the connected camera.
            callback.onError(OTAError.buildError(4114));
            return;
        }
        if (!file.isFile()) {
            callback.onError(OTAError.buildError(4097, "Ota file not found: " + file));
            return;
        }
        // Only the double-backup flag is carried over from DeviceInfo.
        targetInfo = new TargetInfoResponse(deviceInfo.isSupportDoubleBackup());
        isOTA = true;
        mWatchManager.transferFiles(WatchManager.FILE_TYPE_FIRMWARE, Collections.singletonList(file), new OnUpdateResourceCallback() {
            @Override
            public void onStart(String filePath, int total) {
                callback.onStartOTA();
            }

            @Override
            public void onProgress(int index, String filePath, float progress) {
                // The first argument is fixed at 1; progress is the percent WatchManager computes
                // per file.
                callback.onProgress(1, progress);
            }

            @Override
            public void onStop(String otaFilePath) {
                // The path given to onStop is null for this transfer and is ignored.
                isOTA = false;
                callback.onStopOTA();
            }

            @Override
            public void onError(int code, String message) {
                isOTA = false;
                callback.onError(OTAError.buildError(code, message));
            }
        });
    }

    public void release() {
        mWatchManager.getBluetoothHelper().removeBluetoothEventListener(mConnectionListener);
        // Drops the listeners registered on this instance; they are not told anything.
        btEventCallbacks.clear();
    }

    public static class OtaOption {
        private String firmwareFilePath;

        public String getFirmwareFilePath() {
            return firmwareFilePath;
        }

        public void setFirmwareFilePath(String firmwareFilePath) {
            this.firmwareFilePath = firmwareFilePath;
        }
    }
}
