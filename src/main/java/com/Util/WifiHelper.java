package com.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.fh.listener.OnWifiCallBack;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Wi-Fi state of the phone. The drone is the Wi-Fi access point, so the gateway of the joined
 * network is the device address (getConnectedWifiIp) and the phone's own address is getWifiIP.
 * Registered OnWifiCallBack listeners hear onConnected when Wi-Fi comes up or is queried while
 * up, and onError when it is off, not joined or lost.
 */
public class WifiHelper {

    /** Wi-Fi is switched off. */
    public static final int ERROR_WIFI_CLOSED = 1;
    /** Wi-Fi is on but no network is joined. */
    public static final int ERROR_NOT_CONNECTED = 2;
    /** The joined network was lost. */
    public static final int ERROR_NETWORK_LOST = 3;
    /** How long a request for the phone's mobile network waits before onUnavailable. */
    public static final int PHONE_NETWORK_TIMEOUT_MS = 10000;

    private static WifiHelper instance;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private final List<OnWifiCallBack> mCallbacks = new ArrayList<>();
    private final ConnectivityManager.NetworkCallback mWifiCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            notifyConnected();
        }

        @Override
        public void onLost(Network network) {
            notifyError(ERROR_NETWORK_LOST);
        }
    };

    private WifiHelper(Context context) {
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        mConnectivityManager.registerNetworkCallback(request, mWifiCallback);
    }

    /** The helper of the application the context belongs to. */
    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new WifiHelper(context);
        }
        return instance;
    }

    public synchronized void registerOnWifiCallback(OnWifiCallBack callBack) {
        if (!mCallbacks.contains(callBack)) {
            mCallbacks.add(callBack);
        }
    }

    public synchronized void unregisterOnWifiCallback(OnWifiCallBack callBack) {
        mCallbacks.remove(callBack);
    }

    /**
     * Reports the current network to the listeners: onConnected while a Wi-Fi network is joined,
     * else onError.
     */
    public void queryCurrentNetwork() {
        if (!mWifiManager.isWifiEnabled()) {
            notifyError(ERROR_WIFI_CLOSED);
        } else if (isWifiConnected()) {
            notifyConnected();
        } else {
            notifyError(ERROR_NOT_CONNECTED);
        }
    }

    private boolean isWifiConnected() {
        for (Network network : mConnectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = mConnectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }
        return false;
    }

    private void notifyConnected() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        for (OnWifiCallBack callBack : getLiveCallbacks()) {
            callBack.onConnected(info);
        }
    }

    private void notifyError(int code) {
        for (OnWifiCallBack callBack : getLiveCallbacks()) {
            callBack.onError(code);
        }
    }

    /**
     * The listeners to call; screens that were destroyed are dropped from the list.
     */
    private synchronized List<OnWifiCallBack> getLiveCallbacks() {
        List<OnWifiCallBack> live = new ArrayList<>();
        for (int i = mCallbacks.size() - 1; i >= 0; i--) {
            OnWifiCallBack callBack = mCallbacks.get(i);
            if (callBack instanceof Activity && ((Activity) callBack).isDestroyed()) {
                mCallbacks.remove(i);
            } else {
                live.add(0, callBack);
            }
        }
        return live;
    }

    public boolean isWifiOpened() {
        return mWifiManager.isWifiEnabled();
    }

    public boolean isWifiClosed() {
        return !mWifiManager.isWifiEnabled();
    }

    /**
     * Switches Wi-Fi on. From Android 10 apps may no longer do that, so the system Wi-Fi panel is
     * opened for the user instead.
     */
    public void openWifi() {
        setWifiEnabled(true);
    }

    public void closeWifi() {
        setWifiEnabled(false);
    }

    @SuppressWarnings("deprecation")
    private void setWifiEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mWifiManager.setWifiEnabled(enabled);
        } else {
            Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * SSID of the joined network without quotes, "" when there is none.
     */
    public String getCurrentConnectedSsid() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Gateway of the joined Wi-Fi, that is the device address (e.g. 192.168.80.1); "" when not
     * joined.
     */
    @SuppressWarnings("deprecation")
    public String getConnectedWifiIp() {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return "";
        }
        return intToIp(dhcpInfo.gateway);
    }

    /**
     * The phone's own address on the Wi-Fi; "" when not joined.
     */
    @SuppressWarnings("deprecation")
    public String getWifiIP() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null || info.getIpAddress() == 0) {
            return "";
        }
        return intToIp(info.getIpAddress());
    }

    /** WifiManager keeps IPv4 addresses as ints with the first octet in the low byte. */
    private static String intToIp(int ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }

    /**
     * The phone's own address: its address on the joined Wi-Fi, else the first IPv4 address of an
     * interface that is up and not loopback; "" when there is none.
     */
    public static String getLocalIpAddress() {
        WifiHelper helper = instance;
        String wifiIp = helper == null ? "" : helper.getWifiIP();
        if (!wifiIp.isEmpty()) {
            return wifiIp;
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Binds the process to the Wi-Fi network again, so sockets reach the device even though that
     * network has no internet.
     */
    public static void bindNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connMgr.getAllNetworks()) {
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connMgr.bindProcessToNetwork(network);
                return;
            }
        }
    }

    /**
     * Requests the cellular network with internet; callback.onAvailable gets it, the caller binds
     * to it and later unregisters the callback.
     */
    public static void bindPhoneNetwork(Context context, ConnectivityManager.NetworkCallback callback) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connMgr.requestNetwork(request, callback, PHONE_NETWORK_TIMEOUT_MS);
    }

    public void release() {
        mConnectivityManager.unregisterNetworkCallback(mWifiCallback);
        synchronized (this) {
            mCallbacks.clear();
        }
        synchronized (WifiHelper.class) {
            instance = null;
        }
    }
}
