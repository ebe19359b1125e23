// Stand-in for the vrlib panorama library's placement of a hotspot (not served by any registry): a
// height and two angles, set in a chain.
package com.martin.ads.vrlib.math;

public class PositionOrientation {

    private float y;
    private float angleX;
    private float angleY;

    public static PositionOrientation newInstance() {
        return new PositionOrientation();
    }

    public PositionOrientation setY(float y) {
        this.y = y;
        return this;
    }

    public PositionOrientation setAngleX(float angleX) {
        this.angleX = angleX;
        return this;
    }

    public PositionOrientation setAngleY(float angleY) {
        this.angleY = angleY;
        return this;
    }
}
