package com.alrenia.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import drone.BleCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The phone's Bluetooth radio between the app and the Bluetooth camera stand-in (drone.BleCamera),
 * over Robolectric's Bluetooth shadows, which reach no peripheral by themselves: a running LE scan
 * hears the camera while it advertises, and a GATT connection to it comes up a moment after the
 * app asks: its service is found, what the app writes reaches the camera, what the camera notifies
 * reaches the app, and either side may end the link.
 */
class BluetoothRadio {

    final BleCamera camera;
    final BluetoothDevice device;
    private final Set<ScanCallback> heard = new HashSet<>();

    BluetoothRadio(BleCamera camera) {
        this.camera = camera;
        device = ShadowBluetoothDevice.newInstance(camera.address());
        shadowOf(device).setName(camera.name());
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        Handler main = new Handler(Looper.getMainLooper());
        shadowOf(device).setGattConnectionInterceptor(gatt -> main.postDelayed(() -> link(gatt), 300));
    }

    /** The system's enable dialog, answered by a user who allows it: the adapter comes on and says so. */
    static void allow(Activity activity, Intent request) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** Each running scan hears the camera's advertisement once, while it advertises. */
    void deliverScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        Set<ScanCallback> running = shadowOf(scanner).getScanCallbacks();
        heard.retainAll(running);
        if (!camera.advertising()) {
            return;
        }
        for (ScanCallback callback : running) {
            if (heard.add(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, null, -58, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    /** The link to the camera: its service to discover, the app's writes to it and its notifications to the app. */
    private void link(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = camera.service();
        BluetoothGattCharacteristic notifying = service.getCharacteristic(BleCamera.NOTIFY);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifying);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    camera.disconnected();
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                camera.onWrite(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        camera.connected(new BleCamera.Link() {
            @Override
            public void notify(byte[] value) {
                notifying.setValue(value);
                app.onCharacteristicChanged(gatt, notifying, value);
            }

            @Override
            public void drop() {
                shadow.notifyDisconnection(camera.address());
            }
        });
        shadow.notifyConnection(camera.address());
    }
}
