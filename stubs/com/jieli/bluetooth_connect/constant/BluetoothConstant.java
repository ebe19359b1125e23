// Stand-in for the JieLi Bluetooth connection SDK class (not served by any registry): UUIDs and switches of the
// Bluetooth layer. UUID_SERVICE is the GATT service of the camera's data channel (see ConfigHelper).
package com.jieli.bluetooth_connect.constant;

import java.util.UUID;

public class BluetoothConstant {
    public static final UUID UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Whether data events (BLE notifications, SPP data) are handed on on the main thread.
     */
    public static boolean IS_CALLBACK_IN_MAIN = true;

    public static String getLibVersionName() {
        return "1.0.0";
    }

    public static int getLibVersionCode() {
        return 1;
    }
}
