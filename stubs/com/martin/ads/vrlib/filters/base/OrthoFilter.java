// Stand-in for the vrlib panorama library's flat (orthographic) view (not served by any registry):
// draws the picture turned by the rotation mode, fitted to the frame (or cropped to fill it), with
// the zoom, pan and turn of TouchRenderHelper; in dual-screen mode once in each half.
package com.martin.ads.vrlib.filters.base;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.martin.ads.vrlib.constant.PanoMode;
import com.martin.ads.vrlib.utils.StatusHelper;

public class OrthoFilter extends AbsFilter {

    // adjusting mode that crops the picture to fill the frame; the others fit it inside
    private static final int ADJUSTING_MODE_CROP = 2;

    private final StatusHelper statusHelper;
    private final boolean flipHorizontal;
    private final boolean flipVertical;
    private int adjustingMode;
    private int rotation;
    private float videoAspect = 1f;
    private volatile float touchScale = 1f;
    private volatile float touchRotation;
    private volatile float touchX;
    private volatile float touchY;
    private final float[] projection = new float[16];
    private final float[] model = new float[16];

    public OrthoFilter(StatusHelper statusHelper, int adjustingMode) {
        this(statusHelper, adjustingMode, false, false);
    }

    public OrthoFilter(StatusHelper statusHelper, int adjustingMode, boolean flipHorizontal,
                       boolean flipVertical) {
        super(FRAGMENT_SHADER_2D);
        this.statusHelper = statusHelper;
        this.adjustingMode = adjustingMode;
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
    }

    public void setAdjustingMode(int adjustingMode) {
        this.adjustingMode = adjustingMode;
    }

    public int getAdjustingMode() {
        return adjustingMode;
    }

    /**
     * Degrees the picture is turned clockwise, e.g. 90 for a camera mounted on its side.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public void updateProjection(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            videoAspect = (float) videoWidth / videoHeight;
        }
    }

    /**
     * Zoom, clockwise turn in degrees and pan (in half frame heights) set by TouchRenderHelper.
     */
    public void setTouch(float scale, float rotation, float x, float y) {
        touchScale = scale;
        touchRotation = rotation;
        touchX = x;
        touchY = y;
    }

    @Override
    public void onFilterChanged(int width, int height) {
        super.onFilterChanged(width, height);
        // The picture arriving here is a texture of the frame size.
        updateProjection(width, height);
    }

    @Override
    public void onDrawFrame(int textureId) {
        if (statusHelper.getPanoDisPlayMode() == PanoMode.DUAL_SCREEN) {
            int half = surfaceWidth / 2;
            GLES20.glViewport(0, 0, half, surfaceHeight);
            draw(textureId, half, surfaceHeight);
            GLES20.glViewport(half, 0, half, surfaceHeight);
            draw(textureId, half, surfaceHeight);
        } else {
            draw(textureId, surfaceWidth, surfaceHeight);
        }
    }

    private void draw(int textureId, int width, int height) {
        float target = (float) width / height;
        double radians = Math.toRadians(rotation);
        float cos = (float) Math.abs(Math.cos(radians));
        float sin = (float) Math.abs(Math.sin(radians));
        // half size of the turned picture, in units of half its height
        float halfWidth = videoAspect * cos + sin;
        float halfHeight = videoAspect * sin + cos;
        boolean crop = adjustingMode == ADJUSTING_MODE_CROP
                || statusHelper.getPanoDisPlayMode() == PanoMode.SINGLE_SCREEN_FILL;
        float fit = crop ? Math.max(target / halfWidth, 1f / halfHeight)
                : Math.min(target / halfWidth, 1f / halfHeight);
        Matrix.orthoM(projection, 0, -target, target, -1f, 1f, -1f, 1f);
        Matrix.setIdentityM(model, 0);
        Matrix.translateM(model, 0, touchX, touchY, 0f);
        Matrix.scaleM(model, 0, fit * touchScale, fit * touchScale, 1f);
        Matrix.rotateM(model, 0, -(rotation + touchRotation), 0f, 0f, 1f);
        Matrix.scaleM(model, 0, flipHorizontal ? -videoAspect : videoAspect, flipVertical ? -1f : 1f, 1f);
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, model, 0);
        drawTexture(textureId, mvpMatrix);
    }
}
