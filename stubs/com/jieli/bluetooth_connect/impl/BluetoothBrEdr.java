// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): the system's A2DP and HFP
// connection broadcasts handed to listeners.
package com.jieli.bluetooth_connect.impl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.jieli.bluetooth_connect.interfaces.IBluetoothBrEdr;
import com.jieli.bluetooth_connect.interfaces.listener.OnBrEdrListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class BluetoothBrEdr extends BluetoothBase implements IBluetoothBrEdr {
    private static volatile BluetoothBrEdr instance;
    private final List<OnBrEdrListener> listeners = new CopyOnWriteArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            boolean isA2dp = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction());
            for (OnBrEdrListener listener : listeners) {
                if (isA2dp) {
                    listener.onA2dpStatus(device, state);
                } else {
                    listener.onHfpStatus(device, state);
                }
            }
        }
    };

    public static BluetoothBrEdr getInstance() {
        if (instance == null) {
            synchronized (BluetoothBrEdr.class) {
                if (instance == null) {
                    instance = new BluetoothBrEdr();
                }
            }
        }
        return instance;
    }

    private BluetoothBrEdr() {
        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Sent by the Bluetooth stack, which only privileged senders may send.
        ContextCompat.registerReceiver(getContext(), receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public String getFunctionType() {
        return "classic";
    }

    @Override
    public void addOnBrEdrListener(OnBrEdrListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeOnBrEdrListener(OnBrEdrListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void destroy() {
        getContext().unregisterReceiver(receiver);
        listeners.clear();
        instance = null;
    }
}
