/*
 * Opens an RFCOMM (SPP) socket to a Bluetooth device on its own thread and reports the outcome
 * through two optional listeners. run() first reports STATE_CONNECTING, then checks the connect
 * permission, creates and connects the socket, and finally reports either STATE_CONNECTED with the
 * socket or STATE_DISCONNECTED with null. The thread listener gets onStart before the attempt and
 * onEnd after it. stopThread() is meant to be called from another thread and closes the socket so
 * that a pending connect() is aborted.
 */
package com.jieli.bluetooth_connect.tool.spp;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.interfaces.listener.OnThreadStateListener;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.ConnectUtil;
import com.jieli.bluetooth_connect.util.JL_Log;
import com.jieli.bluetooth_connect.util.UuidUtil;

import java.io.IOException;
import java.util.UUID;

/**
 * Spp连接线程
 */
public  class ConnectSppThread extends Thread{
    private static final String TAG = ConnectSppThread.class.getSimpleName();
    private final Context context;
    private final BluetoothDevice device;
    private final UUID uuid;
    private final OnThreadStateListener listener;
    private final OnSppConnectionListener sppListener;
    /**
     * Written by run() and closed by stopThread() from another thread; null until
     * createRfcommSocketToServiceRecord returns.
     */
    private BluetoothSocket socket;

    public ConnectSppThread(Context context, BluetoothDevice device, UUID uuid, OnThreadStateListener listener, OnSppConnectionListener messageListener) {
        super(TAG);
        this.context = context;
        this.device = device;
        this.uuid = uuid;
        this.listener = listener;
        this.sppListener = messageListener;
    }

    /**
     * Closing the socket is what aborts a blocking connect(); the interrupt alone does not unblock
     * it.
     */
    public synchronized void stopThread(){
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        interrupt();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        JL_Log.d(TAG, TAG, ConnectUtil.formatString("start. Ready to connect spp[%s] from device[%s].", UuidUtil.read16BitUUID(uuid), BluetoothUtil.printBtDeviceInfo(context, device)));
        onStart();
        // A missing permission ends with code 11 before any socket is created, so socket stays
        // null.
        if (!ConnectUtil.isHasConnectPermission(context)) {
            onError(11, ErrorInfo.getErrDesc(11));
            return;
        }
        // A missing UUID is only logged; the connect attempt still goes ahead.
        if (!BluetoothUtil.deviceHasProfile(context, device, uuid)) {
            JL_Log.i(TAG, TAG, ConnectUtil.formatString("Device missing SPP UUID[%s].", UuidUtil.read16BitUUID(uuid)));
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(uuid);
            socket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            // socket is still null here if createRfcommSocketToServiceRecord itself threw.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The exception message is appended directly after the code-12 description, with no
            // separator.
            onError(12, ConnectUtil.formatString("%s%s", ErrorInfo.getErrDesc(12), e.getMessage()));
            return;
        }
        // connect() returned without throwing, and isConnected() decides between success and code
        // 12.
        if (socket.isConnected()) {
            onStop(socket);
        } else {
            onError(12, ConnectUtil.formatString("Failed to connect spp[%s(%s)].", BluetoothUtil.printBtDeviceInfo(context, device), UuidUtil.read16BitUUID(uuid)));
        }
        JL_Log.d(TAG, TAG, "end.");
    }

    private void onStart(){
        if (null != listener) {
            listener.onStart(this.getId(), TAG);
        }
        if (null != sppListener) {
            sppListener.onConnection(device, uuid, BluetoothProfile.STATE_CONNECTING, null);
        }
    }

    /**
     * The code and message reach only the log; listeners just get STATE_DISCONNECTED with a null
     * socket.
     */
    private void onError(int error, String message) {
        JL_Log.d(TAG, "onError", ConnectUtil.formatString("code : %d, message = %s", error, message));
        if(null != listener){
            listener.onEnd(this.getId(), TAG);
        }
        if (null != sppListener) {
            sppListener.onConnection(device, uuid, BluetoothProfile.STATE_DISCONNECTED,  null);
        }
    }

    /**
     * Passes the connected socket to sppListener, and this thread does not use it again.
     */
    private void onStop(BluetoothSocket socket) {
        JL_Log.d(TAG, "onStop", "spp is connected.");
        if(null != listener){
            listener.onEnd(this.getId(), TAG);
        }
        if (null != sppListener) {
            sppListener.onConnection(device, uuid, BluetoothProfile.STATE_CONNECTED, socket);
        }
    }

    /**
     * Gets STATE_CONNECTING first, then STATE_CONNECTED with a socket or STATE_DISCONNECTED with
     * null.
     */
    public interface OnSppConnectionListener {
        void onConnection(BluetoothDevice device, UUID uuid, int state, BluetoothSocket socket);
    }
}
