/*
 * Wraps one AMap location client in an app-wide singleton and turns each successful fix into an
 * RxLngLat, which it passes to every registered listener. init must run first, because
 * startLocation and stopLocation do nothing while there is no client. init also stops and destroys
 * any earlier client. The isStarted flag makes repeated start or stop calls harmless. destroy
 * releases the client and drops all listeners.
 */
package com.Util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.alrenia.bean.map.RxLngLat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmapLocationManager {
    private static AmapLocationManager instance;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Copy-on-write, so listeners can be added or removed, even from inside a callback, while the
     * dispatch loop iterates its own snapshot.
     */
    private final List<OnLocationChangedListener> listeners = new CopyOnWriteArrayList<>();
    private boolean isStarted = false;

    // 以RxLngLat形式分发的定位回调
    public interface OnLocationChangedListener {
        void onLocationChanged(RxLngLat location);
    }

    private AmapLocationManager() {}

    public static synchronized AmapLocationManager getInstance() {
        if (instance == null) {
            instance = new AmapLocationManager();
        }
        return instance;
    }

    public void init(Context context) {
        try {
            // Stopping first clears isStarted, so a later startLocation call reaches the new
            // client.
            stopLocation();
            if (locationClient != null) {
                locationClient.onDestroy();
                locationClient = null;
            }
            locationClient = new AMapLocationClient(context.getApplicationContext());
            // 收到AMapLocation后，转换为RxLngLat再分发给监听者
            locationClient.setLocationListener(aMapLocation -> {
                // Only error code 0 is forwarded. Null or failed fixes are dropped without any
                // callback.
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    // RxLngLat takes latitude first, then longitude.
                    RxLngLat location = new RxLngLat(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    location.setHeight(aMapLocation.getAltitude());
                    location.setTime(aMapLocation.getTime());
                    for (OnLocationChangedListener listener : listeners) {
                        listener.onLocationChanged(location);
                    }
                }
            });

            locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(
                    AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Asks for a fix every 4000 milliseconds in high-accuracy mode, with no address data.
            locationOption.setInterval(4000);
            locationOption.setNeedAddress(false);

            locationClient.setLocationOption(locationOption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 对外提供类 RxLngLat 的监听接口
    public void addLocationListener(OnLocationChangedListener listener) {
        // Null and already-registered listeners are ignored, so adding the same instance twice
        // still gives one callback per fix.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeLocationListener(OnLocationChangedListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        if (locationClient != null && !isStarted) {
            locationClient.startLocation();
            isStarted = true;
        }
    }

    public void stopLocation() {
        if (locationClient != null && isStarted) {
            locationClient.stopLocation();
            isStarted = false;
        }
    }

    /**
     * After this call, init must run again and listeners must be registered again before any
     * locations arrive.
     */
    public void destroy() {
        stopLocation();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
        listeners.clear();
    }
}
