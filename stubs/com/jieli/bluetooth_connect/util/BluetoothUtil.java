// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): adapter and device helpers over
// android.bluetooth.
package com.jieli.bluetooth_connect.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.UUID;

@SuppressLint("MissingPermission")
public class BluetoothUtil {
    private static final UUID UUID_A2DP_SINK = UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_HFP = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    public static boolean isBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean deviceEquals(BluetoothDevice device1, BluetoothDevice device2) {
        return device1 != null && device2 != null && device1.getAddress().equals(device2.getAddress());
    }

    public static BluetoothDevice getRemoteDevice(Context context, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
        return adapter.getRemoteDevice(address);
    }

    /**
     * Whether the device's cached SDP records list the profile UUID.
     */
    public static boolean deviceHasProfile(Context context, BluetoothDevice device, UUID uuid) {
        if (device == null || uuid == null || !ConnectUtil.isHasConnectPermission(context)) return false;
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null) return false;
        for (ParcelUuid parcelUuid : uuids) {
            if (uuid.equals(parcelUuid.getUuid())) return true;
        }
        return false;
    }

    public static boolean deviceHasA2dp(Context context, BluetoothDevice device) {
        return deviceHasProfile(context, device, UUID_A2DP_SINK);
    }

    public static boolean deviceHasHfp(Context context, BluetoothDevice device) {
        return deviceHasProfile(context, device, UUID_HFP);
    }

    public static String printBtDeviceInfo(Context context, BluetoothDevice device) {
        return printBtDeviceInfo(context, device, true);
    }

    public static String printBtDeviceInfo(Context context, BluetoothDevice device, boolean isDetail) {
        if (device == null) return "null";
        if (!isDetail || !ConnectUtil.isHasConnectPermission(context)) return device.getAddress();
        return device.getName() + "(" + device.getAddress() + "), type = " + device.getType()
                + ", bond = " + device.getBondState();
    }

    public static String printConnectionState(int state) {
        switch (state) {
            case 0:
                return "disconnected";
            case 1:
                return "connecting";
            case 2:
                return "connected";
            default:
                return "unknown(" + state + ")";
        }
    }
}
