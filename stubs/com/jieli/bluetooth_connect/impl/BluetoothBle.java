// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): one BLE link through
// BluetoothGatt. After connecting it discovers the services, subscribes the notify characteristics of the option
// (and asks for its MTU when told to) before it reports the link connected; writes go out in (MTU - 3)-byte pieces,
// each waiting for its write callback.
package com.jieli.bluetooth_connect.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth_connect.bean.BluetoothOption;
import com.jieli.bluetooth_connect.bean.ble.BleCharacteristic;
import com.jieli.bluetooth_connect.bean.ble.BleSendParam;
import com.jieli.bluetooth_connect.interfaces.IBluetoothBase;
import com.jieli.bluetooth_connect.interfaces.callback.BluetoothEventCallback;
import com.jieli.bluetooth_connect.interfaces.callback.OnWriteDataCallback;
import com.jieli.bluetooth_connect.tool.task.TaskManager;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.bluetooth_connect.util.JL_Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class BluetoothBle extends BluetoothBase implements IBluetoothBase {
    private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int MSG_CONNECT_TIMEOUT = 1;
    private static final long WRITE_TIMEOUT = 3000;
    private static volatile BluetoothBle instance;

    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == MSG_CONNECT_TIMEOUT) {
            JL_Log.w(TAG, "MSG_CONNECT_TIMEOUT", "device : " + msg.obj);
            closeLink();
        }
        return true;
    });
    private final Queue<BluetoothGattCharacteristic> notifyQueue = new LinkedList<>();
    private final Semaphore writeDone = new Semaphore(0);
    private BluetoothEventCallback eventCallback;
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;
    private volatile int mtu = 23;
    private volatile boolean writeOk;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) closeLink();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                closeLink();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeLink();
                return;
            }
            notifyQueue.clear();
            for (BleCharacteristic item : getBluetoothOption().getBleConnectParam().getBleCharacteristicList()) {
                if ((item.getProperty() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                BluetoothGattCharacteristic characteristic = findCharacteristic(g, item.getServiceUUID(), item.getCharacteristicUUID());
                if (characteristic == null) {
                    JL_Log.w(TAG, "onServicesDiscovered", "Missing " + item);
                    closeLink();
                    return;
                }
                notifyQueue.add(characteristic);
            }
            enableNextNotification(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeLink();
                return;
            }
            enableNextNotification(g);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (g != gatt) return;
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
            if (state == BluetoothProfile.STATE_CONNECTING) onLinkReady();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onNotification(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            onNotification(g, characteristic, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writeOk = status == BluetoothGatt.GATT_SUCCESS;
            writeDone.release();
        }
    };

    public static BluetoothBle getInstance() {
        if (instance == null) {
            synchronized (BluetoothBle.class) {
                if (instance == null) {
                    instance = new BluetoothBle();
                }
            }
        }
        return instance;
    }

    @Override
    public String getFunctionType() {
        return "ble";
    }

    void setEventCallback(BluetoothEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    /**
     * The device while its link is fully up, otherwise null.
     */
    public BluetoothDevice getConnectedDevice() {
        return state == BluetoothProfile.STATE_CONNECTED ? device : null;
    }

    /**
     * One device at a time: while a link is up or coming up, only that device is accepted (as already connecting).
     */
    public synchronized boolean connectBLEDevice(BluetoothDevice device) {
        if (checkBtEnvIsInvalid("connectBLEDevice", device)) return false;
        if (state != BluetoothProfile.STATE_DISCONNECTED) return BluetoothUtil.deviceEquals(this.device, device);
        this.device = device;
        mtu = 23;
        setState(BluetoothProfile.STATE_CONNECTING);
        executeTimeoutTask(handler, MSG_CONNECT_TIMEOUT, device, 2L * OPERATION_TIMEOUT);
        gatt = device.connectGatt(getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            closeLink();
            return false;
        }
        return true;
    }

    public synchronized boolean disconnectBLEDevice(BluetoothDevice device) {
        if (gatt == null || !BluetoothUtil.deviceEquals(this.device, device)) return false;
        closeLink();
        return true;
    }

    public void writeDataByBleAsync(BleSendParam param) {
        TaskManager.getInstance().submit(() -> {
            boolean isSuccess = write(param);
            OnWriteDataCallback callback = param.getCallback();
            if (callback != null) {
                callback.onBleResult(param.getDevice(), param.getServiceUUID(), param.getCharacteristicUUID(), isSuccess,
                        isSuccess ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    @Override
    public void destroy() {
        closeLink();
        instance = null;
    }

    private boolean write(BleSendParam param) {
        BluetoothGatt g = gatt;
        byte[] data = param.getData();
        if (g == null || state != BluetoothProfile.STATE_CONNECTED || data == null
                || !BluetoothUtil.deviceEquals(device, param.getDevice())) return false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(g, param.getServiceUUID(), param.getCharacteristicUUID());
        if (characteristic == null) return false;
        characteristic.setWriteType((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        int block = mtu - 3;
        for (int offset = 0; offset < data.length; offset += block) {
            writeDone.drainPermits();
            characteristic.setValue(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + block)));
            if (!g.writeCharacteristic(characteristic)) return false;
            try {
                if (!writeDone.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS) || !writeOk) return false;
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private void enableNextNotification(BluetoothGatt g) {
        BluetoothGattCharacteristic characteristic = notifyQueue.poll();
        if (characteristic == null) {
            BluetoothOption option = getBluetoothOption();
            if (!option.isNeedChangeBleMtu() || !g.requestMtu(option.getMtu())) onLinkReady();
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCCD);
        if (!g.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            closeLink();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(descriptor)) closeLink();
    }

    private synchronized void onLinkReady() {
        removeTimeoutTask(handler, MSG_CONNECT_TIMEOUT);
        setState(BluetoothProfile.STATE_CONNECTED);
    }

    private void onNotification(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (g != gatt || value == null) return;
        eventCallback.onBleDataNotification(g.getDevice(), characteristic.getService().getUuid(), characteristic.getUuid(), value);
    }

    /**
     * Ends the link (or the attempt) and reports it gone.
     */
    private synchronized void closeLink() {
        removeTimeoutTask(handler, MSG_CONNECT_TIMEOUT);
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        writeOk = false;
        writeDone.release();
        setState(BluetoothProfile.STATE_DISCONNECTED);
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        eventCallback.onConnection(device, newState);
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt g, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = g.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }
}
