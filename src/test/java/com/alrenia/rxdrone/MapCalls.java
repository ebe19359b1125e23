package com.alrenia.rxdrone;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;
import com.autonavi.amap.mapcore.DPoint;
import com.autonavi.amap.mapcore.VirtualEarthProjection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What the app hands the AMap map. The SDK's renderer is native and draws no tile under
 * Robolectric, so the start notes the camera moves, the map type and the overlays that the app's
 * code gives the SDK's AMap object (which still gets every call) and prints them after each step.
 * Set for every test in robolectric.properties (with AMap in instrumentedPackages), so that all
 * tests share one sandbox and the app's native library loads once.
 */
@Implements(value = AMap.class, isInAndroidSdk = false)
public class MapCalls {

    /** Camera targets handed over, as {lat, lng, zoom}. */
    static final List<double[]> cameras = new ArrayList<>();
    /** Overlays added, by kind, in all. */
    static final Map<String, Integer> added = new LinkedHashMap<>();
    static int mapType = AMap.MAP_TYPE_NORMAL;
    /** Lines not printed yet. */
    static final List<String> news = new ArrayList<>();

    @RealObject
    AMap map;

    @Resetter
    public static synchronized void reset() {
        cameras.clear();
        added.clear();
        news.clear();
        mapType = AMap.MAP_TYPE_NORMAL;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        AbstractCameraUpdateMessage message = update.getCameraUpdateFactoryDelegate();
        synchronized (MapCalls.class) {
            if (message.cameraPosition != null && message.cameraPosition.target != null) {
                camera(message.cameraPosition.target.latitude, message.cameraPosition.target.longitude,
                        message.cameraPosition.zoom);
            } else if (message.geoPoint != null) {
                DPoint p = VirtualEarthProjection.pixelsToLatLong(message.geoPoint.x, message.geoPoint.y, 20);
                camera(p.y, p.x, message.zoom);
            } else {
                news.add("camera " + message.nowType + (message.nowType.name().contains("Bearing") ? " " + message.bearing : ""));
            }
        }
        reflector(Calls.class, map).moveCamera(update);
    }

    private static void camera(double lat, double lng, float zoom) {
        cameras.add(new double[]{lat, lng, zoom});
        news.add(String.format(java.util.Locale.ROOT, "camera to %.6f,%.6f zoom %s", lat, lng, Float.isNaN(zoom) ? "kept" : String.valueOf(zoom)));
    }

    @Implementation
    protected void setMapType(int type) {
        synchronized (MapCalls.class) {
            mapType = type;
            news.add("map type " + type);
        }
        reflector(Calls.class, map).setMapType(type);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        count("marker");
        return reflector(Calls.class, map).addMarker(options);
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        count("polygon");
        return reflector(Calls.class, map).addPolygon(options);
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        count("circle");
        return reflector(Calls.class, map).addCircle(options);
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        count("polyline");
        return reflector(Calls.class, map).addPolyline(options);
    }

    private static synchronized void count(String kind) {
        added.merge(kind, 1, Integer::sum);
        news.add("+" + kind);
    }

    static synchronized int added(String kind) {
        return added.getOrDefault(kind, 0);
    }

    /** The calls since the last time, in one or two lines; empty when there were none. */
    static synchronized List<String> take() {
        List<String> lines = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String line : news) {
            if (line.startsWith("+")) {
                counts.merge(line.substring(1), 1, Integer::sum);
            } else {
                lines.add("map: " + line);
            }
        }
        if (!counts.isEmpty()) {
            lines.add("map: added " + counts + ", in all " + added);
        }
        news.clear();
        return lines;
    }

    @ForType(AMap.class)
    interface Calls {
        @Direct
        void moveCamera(CameraUpdate update);

        @Direct
        void setMapType(int type);

        @Direct
        Marker addMarker(MarkerOptions options);

        @Direct
        Polygon addPolygon(PolygonOptions options);

        @Direct
        Circle addCircle(CircleOptions options);

        @Direct
        Polyline addPolyline(PolylineOptions options);
    }
}
