/*
 * Keeps one OkHttpClient for each link kind (drone Wi-Fi, cellular, Bluetooth). Each client is
 * bound to the Android Network that ConnectivityManager last reported for that kind, so requests
 * can go over a chosen link instead of the default route. init must run first; it registers
 * callbacks for drone Wi-Fi and cellular, and registerNetwork can add or replace any kind later.
 * The callbacks fill and clear the volatile network and client fields from the system callback
 * thread, while registration state is guarded by the class lock. Callers read the current client
 * with getClient, which yields null until a link of that kind is available.
 */
package com.Util.net;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import com.fh.util.Dbug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkClientHelper {
    private static final String TAG = "NetworkClientHelper";
    private static ConnectivityManager connectivityManager;
    private static HttpLoggingInterceptor logInterceptor;
    /**
     * Set only after a ConnectivityManager is obtained, so a failed init leaves it false and a
     * later init call can try again.
     */
    private static volatile boolean isInitialized = false;
    /**
     * Written by the network callbacks and read by any thread without the lock, so volatile makes
     * each new value visible at once. The network and client of one kind are written as two
     * separate steps, not as one atomic update.
     */
    private static volatile Network droneWifiNetwork = null;
    private static volatile Network cellularNetwork = null;
    private static volatile Network bluetoothNetwork = null;
    private static volatile OkHttpClient droneWifiClient = null;
    private static volatile OkHttpClient cellularClient = null;
    private static volatile OkHttpClient bluetoothClient = null;
    /**
     * Holds at most one registered callback per kind; a non-null value means that kind is being
     * watched.
     */
    private static ConnectivityManager.NetworkCallback wifiCallback = null;
    private static ConnectivityManager.NetworkCallback cellularCallback = null;
    private static ConnectivityManager.NetworkCallback bluetoothCallback = null;

    public enum NetworkType {
        DRONE_WIFI,
        CELLULAR,
        BLUETOOTH
    }

    /**
     * Uses double-checked locking: the unlocked read lets every call after the first return fast,
     * and the second check inside the lock stops two racing threads from both registering
     * callbacks.
     */
    public static void init(Application app) {
        if (isInitialized) {
            return;
        }
        synchronized (NetworkClientHelper.class) {
            if (isInitialized) {
                return;
            }
            connectivityManager = (ConnectivityManager) app.getApplicationContext().getSystemService("connectivity");
            if (connectivityManager == null) {
                Dbug.e(TAG, "ConnectivityManager 获取失败");
                return;
            }
            logInterceptor = new HttpLoggingInterceptor(new HttpLogger());
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Must be set before the requests below, because registerNetwork calls
            // checkInitialized and would throw otherwise. The class lock is reentrant, so the
            // nested synchronized block in registerNetwork does not block.
            isInitialized = true;
            requestDroneWifiNetwork();
            requestCellularNetwork();
        }
    }

    private static void requestDroneWifiNetwork() {
        registerNetwork(NetworkType.DRONE_WIFI);
    }

    private static void requestCellularNetwork() {
        registerNetwork(NetworkType.CELLULAR);
    }

    private static void requestBluetoothNetwork() {
        registerNetwork(NetworkType.BLUETOOTH);
    }

    /**
     * Replaces rather than adds: any existing callback of this kind is removed and its cached
     * network and client are cleared first, so a kind never has two callbacks. Throws
     * IllegalStateException before init.
     */
    public static void registerNetwork(NetworkType type) {
        checkInitialized();
        synchronized (NetworkClientHelper.class) {
            unregisterNetworkLocked(type);
            NetworkRequest request = buildRequestForType(type);
            ConnectivityManager.NetworkCallback callback = createCallbackForType(type);
            connectivityManager.registerNetworkCallback(request, callback);
            setCallbackForType(type, callback);
            Dbug.i(TAG, "已注册 " + type + " 网络监听");
        }
    }

    public static void unregisterNetwork(NetworkType type) {
        checkInitialized();
        synchronized (NetworkClientHelper.class) {
            unregisterNetworkLocked(type);
        }
    }

    /**
     * Each kind takes the lock in its own round. A kind that is not registered only logs a
     * warning, and the other kinds are still removed.
     */
    public static void unregisterAllNetworks() {
        unregisterNetwork(NetworkType.DRONE_WIFI);
        unregisterNetwork(NetworkType.CELLULAR);
        unregisterNetwork(NetworkType.BLUETOOTH);
    }

    /**
     * The caller must hold the class lock. Removing the callback also clears the cached client, so
     * getClient returns null for this kind until it is registered again and a network appears.
     */
    private static void unregisterNetworkLocked(NetworkType type) {
        ConnectivityManager.NetworkCallback callback = getCallbackForType(type);
        if (callback != null) {
            connectivityManager.unregisterNetworkCallback(callback);
            setCallbackForType(type, null);
            clearNetworkCache(type);
            Dbug.i(TAG, "已注销 " + type + " 网络监听");
            return;
        }
        Dbug.w(TAG, type + " 网络未在监听中，无需注销");
    }

    /**
     * Returns null both before init and when no network of that kind is currently available, so
     * callers must handle null in either case.
     */
    public static OkHttpClient getClient(NetworkType type) {
        if (!isInitialized) {
            Dbug.e(TAG, "NetworkClientHelper 未初始化，请在 Application.onCreate() 中调用 init()");
            return null;
        }
        switch (type) {
            case DRONE_WIFI:
                return droneWifiClient;
            case CELLULAR:
                return cellularClient;
            case BLUETOOTH:
                return bluetoothClient;
            default:
                return null;
        }
    }

    /**
     * Does not check init; before init every field is null, so the answer is false. Returns true
     * once onAvailable has built a client, and stays true until onLost or an unregister clears it.
     */
    public static boolean isNetworkAvailable(NetworkType type) {
        switch (type) {
            case DRONE_WIFI:
                return droneWifiClient != null;
            case CELLULAR:
                return cellularClient != null;
            case BLUETOOTH:
                return bluetoothClient != null;
            default:
                return false;
        }
    }

    public static Network getNetwork(NetworkType type) {
        switch (type) {
            case DRONE_WIFI:
                return droneWifiNetwork;
            case CELLULAR:
                return cellularNetwork;
            case BLUETOOTH:
                return bluetoothNetwork;
            default:
                return null;
        }
    }

    private static void checkInitialized() {
        if (!isInitialized || connectivityManager == null) {
            throw new IllegalStateException("NetworkClientHelper 未初始化或初始化失败，请先调用 init()");
        }
    }

    /**
     * The drone Wi-Fi request names only a transport type and adds no capabilities beyond the
     * builder's defaults. The cellular and Bluetooth requests add the same two capability
     * requirements on top of their transport.
     */
    private static NetworkRequest buildRequestForType(NetworkType type) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        switch (type) {
            case DRONE_WIFI:
                builder.addTransportType(1);
                break;
            case CELLULAR:
                builder.addTransportType(0).addCapability(12).addCapability(13);
                break;
            case BLUETOOTH:
                builder.addTransportType(2).addCapability(12).addCapability(13);
                break;
        }
        return builder.build();
    }

    private static ConnectivityManager.NetworkCallback createCallbackForType(final NetworkType type) {
        return new ConnectivityManager.NetworkCallback() {
            // When several networks of one kind come up, the last one reported wins: a fresh
            // client is built on each call and replaces the earlier one in the cache.
            @Override
            public void onAvailable(Network network) {
                Dbug.i(NetworkClientHelper.TAG, type + " 网络可用: " + network);
                switch (type) {
                    case DRONE_WIFI:
                        NetworkClientHelper.droneWifiNetwork = network;
                        NetworkClientHelper.droneWifiClient = NetworkClientHelper.createClientForNetwork(network);
                        return;
                    case CELLULAR:
                        NetworkClientHelper.cellularNetwork = network;
                        NetworkClientHelper.cellularClient = NetworkClientHelper.createClientForNetwork(network);
                        return;
                    case BLUETOOTH:
                        NetworkClientHelper.bluetoothNetwork = network;
                        NetworkClientHelper.bluetoothClient = NetworkClientHelper.createClientForNetwork(network);
                        return;
                    default:
                        return;
                }
            }

            // Clears the cache only when the lost network is the cached one. Example: Wi-Fi
            // network A comes up, then network B replaces it in the cache; when A is later lost
            // the equals check fails, and B's client stays in use.
            @Override
            public void onLost(Network network) {
                Dbug.w(NetworkClientHelper.TAG, type + " 网络丢失: " + network);
                switch (type) {
                    case DRONE_WIFI:
                        if (network.equals(NetworkClientHelper.droneWifiNetwork)) {
                            NetworkClientHelper.droneWifiNetwork = null;
                            NetworkClientHelper.droneWifiClient = null;
                            return;
                        }
                        return;
                    case CELLULAR:
                        if (network.equals(NetworkClientHelper.cellularNetwork)) {
                            NetworkClientHelper.cellularNetwork = null;
                            NetworkClientHelper.cellularClient = null;
                            return;
                        }
                        return;
                    case BLUETOOTH:
                        if (network.equals(NetworkClientHelper.bluetoothNetwork)) {
                            NetworkClientHelper.bluetoothNetwork = null;
                            NetworkClientHelper.bluetoothClient = null;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }

            // Only logs; a capability change neither rebuilds nor drops the cached client.
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                Dbug.d(NetworkClientHelper.TAG, type + " 能力变化: " + capabilities);
            }
        };
    }

    /**
     * Both the socket factory and the DNS resolver come from the given network, so connections and
     * name lookups go over that link even when it is not the system default. Timeouts are 20 s to
     * connect and 40 s to read and write. All clients share one logging interceptor at BODY level,
     * which logs request and response bodies.
     */
    private static OkHttpClient createClientForNetwork(Network network) {
        return new OkHttpClient.Builder().socketFactory(network.getSocketFactory()).dns(new NetworkDns(network)).connectTimeout(20L, TimeUnit.SECONDS).writeTimeout(40L, TimeUnit.SECONDS).readTimeout(40L, TimeUnit.SECONDS).retryOnConnectionFailure(true).addInterceptor(logInterceptor).build();
    }

    /**
     * Reached only from unregisterNetworkLocked; the network callbacks clear the same fields
     * themselves in onLost.
     */
    private static void clearNetworkCache(NetworkType type) {
        switch (type) {
            case DRONE_WIFI:
                droneWifiNetwork = null;
                droneWifiClient = null;
                break;
            case CELLULAR:
                cellularNetwork = null;
                cellularClient = null;
                break;
            case BLUETOOTH:
                bluetoothNetwork = null;
                bluetoothClient = null;
                break;
        }
        Dbug.i(TAG, type + " 网络缓存已清除");
    }

    private static ConnectivityManager.NetworkCallback getCallbackForType(NetworkType type) {
        switch (type) {
            case DRONE_WIFI:
                return wifiCallback;
            case CELLULAR:
                return cellularCallback;
            case BLUETOOTH:
                return bluetoothCallback;
            default:
                return null;
        }
    }

    private static void setCallbackForType(NetworkType type, ConnectivityManager.NetworkCallback callback) {
        switch (type) {
            case DRONE_WIFI:
                wifiCallback = callback;
                return;
            case CELLULAR:
                cellularCallback = callback;
                return;
            case BLUETOOTH:
                bluetoothCallback = callback;
                return;
            default:
                return;
        }
    }

    /** Resolves host names through the given network only. */
    private static class NetworkDns implements Dns {
        private final Network network;

        NetworkDns(Network network) {
            this.network = network;
        }

        /**
         * Network.getAllByName throws UnknownHostException when the name cannot be resolved on
         * this network, and OkHttp then fails the connection attempt. The returned list is
         * fixed-size and backed by the array.
         */
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            return Arrays.asList(this.network.getAllByName(hostname));
        }
    }
}
