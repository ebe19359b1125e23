// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): BLE scan with the system's
// BluetoothLeScanner, stopped after a timeout, results reported once per device.
package com.jieli.bluetooth_connect.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.bluetooth_connect.bean.BluetoothOption;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.interfaces.IBluetoothBase;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("MissingPermission")
public class BluetoothDiscovery extends BluetoothBase implements IBluetoothBase {
    private static volatile BluetoothDiscovery instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> discoveredDevices = new CopyOnWriteArrayList<>();
    private final Runnable stopTask = this::stopBLEScan;
    private BluetoothEventCallback eventCallback;
    private BluetoothLeScanner scanner;
    private volatile boolean isScanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) handleScanResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            JL_Log.w(TAG, "onScanFailed", "errorCode : " + errorCode);
            stopBLEScan();
        }
    };

    public static BluetoothDiscovery getInstance() {
        if (instance == null) {
            synchronized (BluetoothDiscovery.class) {
                if (instance == null) {
                    instance = new BluetoothDiscovery();
                }
            }
        }
        return instance;
    }

    @Override
    public String getFunctionType() {
        return "discovery";
    }

    void setEventCallback(BluetoothEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public List<BluetoothDevice> getDiscoveredBluetoothDevices() {
        return new ArrayList<>(discoveredDevices);
    }

    /**
     * Reports each device found until timeout ms have passed or stopBLEScan is called.
     */
    public boolean startBLEScan(long timeout) {
        if (isScanning) return true;
        if (checkBtEnvIsInvalid("startBLEScan") || isBtScanPermissionDenied()) return false;
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return false;
        discoveredDevices.clear();
        scanner.startScan(scanCallback);
        isScanning = true;
        eventCallback.onDiscoveryStatus(true, true);
        handler.postDelayed(stopTask, timeout);
        return true;
    }

    public boolean stopBLEScan() {
        if (!isScanning) return false;
        handler.removeCallbacks(stopTask);
        isScanning = false;
        if (scanner != null && BluetoothUtil.isBluetoothEnable() && !isBtScanPermissionDenied()) {
            scanner.stopScan(scanCallback);
        }
        eventCallback.onDiscoveryStatus(true, false);
        return true;
    }

    @Override
    public void destroy() {
        stopBLEScan();
        instance = null;
    }

    private void handleScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (!isScanning || device == null || discoveredDevices.contains(device) || !isWanted(result)) return;
        discoveredDevices.add(device);
        eventCallback.onDiscovery(device, new BleScanMessage(device.getAddress()).setRssi(result.getRssi()));
    }

    /**
     * Scan strategy -1 keeps named devices whose scan record holds the filter data (when there is any).
     */
    private boolean isWanted(ScanResult result) {
        BluetoothOption option = getBluetoothOption();
        if (option.getBleScanStrategy() != -1) return true;
        if (TextUtils.isEmpty(result.getDevice().getName())) return false;
        String filter = option.getScanFilterData();
        if (TextUtils.isEmpty(filter)) return true;
        ScanRecord record = result.getScanRecord();
        return record != null && indexOf(record.getBytes(), filter.getBytes(StandardCharsets.UTF_8)) >= 0;
    }

    private static int indexOf(byte[] data, byte[] part) {
        if (data == null) return -1;
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
