package com.fh.util;

import android.graphics.Point;

/**
 * Geometry of the on-screen sticks.
 */
public class MathUtils {

    /** Distance between (x1, y1) and (x2, y2), truncated to int. */
    public static int getLength(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public static float getLength(Point a, Point b) {
        return (float) Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    /** True when (x, y) lies inside or on the circle around center. */
    public static boolean inCircle(float x, float y, Point center, int radius) {
        return Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2) <= (double) radius * radius;
    }

    /**
     * The point where the line from center towards touch crosses the circle of the given radius.
     */
    public static Point getBorderPoint(Point center, Point touch, int radius) {
        double angle = Math.atan2(touch.y - center.y, touch.x - center.x);
        return new Point((int) (center.x + radius * Math.cos(angle)), (int) (center.y + radius * Math.sin(angle)));
    }

    /** Long of up to eight bytes, low byte first. */
    public static long getLong(byte[] buf) {
        long value = 0;
        for (int i = 0; i < buf.length && i < 8; i++) {
            value |= (buf[i] & 0xFFL) << (8 * i);
        }
        return value;
    }
}
