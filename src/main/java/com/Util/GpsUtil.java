package com.Util;

import com.alrenia.bean.map.RxLngLat;

/**
 * Geodesy helpers of the map: WGS-84 (GPS, drone) and GCJ-02 (the offset datum of maps in
 * mainland China) conversion, great-circle distance and the 1-degree area code of a position.
 * Outside China both datums are the same and positions pass unchanged.
 */
public class GpsUtil {

    private static final double PI = Math.PI;
    /** Semi-major axis of the Krasovsky ellipsoid used by GCJ-02. */
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double EARTH_RADIUS = 6371000.0;

    public static RxLngLat wgs84_To_Gcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new RxLngLat(lat, lon);
        }
        double[] d = delta(lat, lon);
        RxLngLat result = new RxLngLat(lat + d[0], lon + d[1]);
        result.setChina(true);
        return result;
    }

    /**
     * Inverse of wgs84_To_Gcj02 by one correction step, within about a metre.
     */
    public static RxLngLat gcj02_To_Wgs84(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new RxLngLat(lat, lon);
        }
        double[] d = delta(lat, lon);
        RxLngLat result = new RxLngLat(lat - d[0], lon - d[1]);
        result.setChina(true);
        return result;
    }

    /** Great-circle distance in metres. */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = Math.sin((radLat1 - radLat2) / 2);
        double b = Math.sin(Math.toRadians(lon1 - lon2) / 2);
        double h = a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b;
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    /**
     * The 1x1 degree area of a position as {longitude, latitude} truncated to whole degrees, in
     * the order the saved fly-zone bbox stores them.
     */
    public static int[] getFlyAreaNum(double lat, double lon) {
        return new int[]{(int) lon, (int) lat};
    }

    private static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** GCJ-02 offset {dLat, dLon} in degrees at a position. */
    private static double[] delta(double lat, double lon) {
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
