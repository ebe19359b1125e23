package com.Util.ble;

import com.Util.PreferencesHelper;
import com.alrenia.rxdrone.MainApplication;

import java.util.UUID;

/**
 * Bluetooth settings of the camera link. The connect way is kept in the app's preferences.
 */
public class ConfigHelper {
    // Data channel under BluetoothConstant.UUID_SERVICE: the app writes without response, the camera notifies.
    public static final UUID UUID_DATA_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_DATA_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");

    private static final String KEY_SPP_CONNECT_WAY = "ble_spp_connect_way";
    private static final int BLE_MTU = 512;

    private static volatile ConfigHelper instance;
    // -1: nothing saved; otherwise the connect way (1 SPP) to restore after an OTA.
    private int tempConnectWay = -1;

    private ConfigHelper() {
    }

    public static ConfigHelper getInstance() {
        if (instance == null) {
            synchronized (ConfigHelper.class) {
                if (instance == null) {
                    instance = new ConfigHelper();
                }
            }
        }
        return instance;
    }

    public boolean isSPPConnectWay() {
        return PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getBoolean(KEY_SPP_CONNECT_WAY, false);
    }

    public void setSppConnectWay(boolean isSpp) {
        PreferencesHelper.putBooleanValue(MainApplication.getApplication(), KEY_SPP_CONNECT_WAY, isSpp);
    }

    public int getTempConnectWay() {
        return tempConnectWay;
    }

    public void setTempConnectWay(int tempConnectWay) {
        this.tempConnectWay = tempConnectWay;
    }

    // Asked for only when the option says the MTU is to be changed.
    public int getBleMtu() {
        return BLE_MTU;
    }

    // Scan reports only named devices.
    public boolean isFilterDevice() {
        return true;
    }

    // The camera runs no authentication handshake.
    public boolean isUseDeviceAuth() {
        return false;
    }
}
