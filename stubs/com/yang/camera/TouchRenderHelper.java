// Stand-in for the GL recording helpers' touch control (not served by any registry): keeps the
// zoom, turn and pan the screen's gestures ask for and hands them to the flat (ortho) view. The
// sphere and cylinder stages draw flat in this stand-in, so they take no touch state.
package com.yang.camera;

import com.martin.ads.vrlib.filters.base.OrthoFilter;
import com.martin.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.martin.ads.vrlib.filters.vr.Sphere2DPlugin;
import com.martin.ads.vrlib.utils.StatusHelper;

public class TouchRenderHelper {

    private final OrthoFilter orthoFilter;
    private float scale = 1f;
    private int rotation;
    private float translateX;
    private float translateY;

    public TouchRenderHelper(StatusHelper statusHelper, OrthoFilter orthoFilter,
                             Sphere2DPlugin spherePlugin, Cylinder2DPlugin cylinder2DPlugin) {
        this.orthoFilter = orthoFilter;
    }

    public void reset() {
        scale = 1f;
        rotation = 0;
        translateX = 0f;
        translateY = 0f;
        apply();
    }

    /**
     * relative multiplies the zoom by the value (a pinch step); otherwise the value is the zoom.
     */
    public void setScale(float value, boolean relative) {
        scale = relative ? scale * value : value;
        apply();
    }

    public float getScale() {
        return scale;
    }

    /**
     * Turn of the picture in degrees, clockwise.
     */
    public void setRotationScale(int degrees) {
        rotation = degrees;
        apply();
    }

    /**
     * Moves the picture by the given step, in half frame heights (x right, y up).
     */
    public void setTranslate(float dx, float dy) {
        translateX += dx;
        translateY += dy;
        apply();
    }

    private void apply() {
        orthoFilter.setTouch(scale, rotation, translateX, translateY);
    }
}
