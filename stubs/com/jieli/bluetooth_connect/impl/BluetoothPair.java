// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): bonding through BluetoothDevice,
// and the system's adapter, bond and SDP broadcasts handed to listeners.
package com.jieli.bluetooth_connect.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.jieli.bluetooth_connect.interfaces.IBluetoothPair;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BluetoothPair extends BluetoothBase implements IBluetoothPair {
    private static volatile BluetoothPair instance;
    private final List<OnBtDevicePairListener> listeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) return;
                boolean hasBle = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                for (OnBtDevicePairListener listener : listeners) {
                    listener.onAdapterStatus(state == BluetoothAdapter.STATE_ON, hasBle);
                }
                return;
            }
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (OnBtDevicePairListener listener : listeners) listener.onBtDeviceBond(device, status);
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Parcelable[] extra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                ParcelUuid[] uuids = new ParcelUuid[extra == null ? 0 : extra.length];
                for (int i = 0; i < uuids.length; i++) uuids[i] = (ParcelUuid) extra[i];
                for (OnBtDevicePairListener listener : listeners) listener.onDeviceUuids(device, uuids);
            }
        }
    };

    public static BluetoothPair getInstance() {
        if (instance == null) {
            synchronized (BluetoothPair.class) {
                if (instance == null) {
                    instance = new BluetoothPair();
                }
            }
        }
        return instance;
    }

    private BluetoothPair() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        // Sent by the Bluetooth stack, which only privileged senders may send.
        ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public String getFunctionType() {
        return "bound";
    }

    @Override
    public void addOnBtDevicePairListener(OnBtDevicePairListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeOnBtDevicePairListener(OnBtDevicePairListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isPaired(BluetoothDevice device) {
        return device != null && !isBtConnectPermissionDenied() && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    @Override
    public boolean isPairing(BluetoothDevice device) {
        return device != null && !isBtConnectPermissionDenied() && device.getBondState() == BluetoothDevice.BOND_BONDING;
    }

    @Override
    public boolean tryToPair(BluetoothDevice device) {
        if (checkBtEnvIsInvalid("tryToPair", device)) return false;
        return device.createBond();
    }

    @Override
    public void destroy() {
        getContext().unregisterReceiver(receiver);
        listeners.clear();
        instance = null;
    }
}
