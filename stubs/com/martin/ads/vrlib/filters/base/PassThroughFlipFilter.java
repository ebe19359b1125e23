// Stand-in for the vrlib panorama library's screen filter (not served by any registry): draws the
// texture at the size given to onFilterChanged, centred on the screen, optionally scaled and turned
// about an axis (a turn of 180 degrees about x or y flips the picture).
package com.martin.ads.vrlib.filters.base;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.martin.ads.vrlib.utils.StatusHelper;

public class PassThroughFlipFilter extends AbsFilter {

    private float degrees;
    private int axisX;
    private int axisY;
    private int axisZ = 1;
    private float scale = 1f;
    private final float[] matrix = new float[16];

    public PassThroughFlipFilter(Context context) {
        super(FRAGMENT_SHADER_2D);
    }

    public PassThroughFlipFilter(StatusHelper statusHelper) {
        super(FRAGMENT_SHADER_2D);
    }

    public void setDegrees(float degrees, int axisX, int axisY, int axisZ) {
        this.degrees = degrees;
        this.axisX = axisX;
        this.axisY = axisY;
        this.axisZ = axisZ;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void onDrawFrame(int textureId) {
        GLES20.glViewport((screenWidth - surfaceWidth) / 2, (screenHeight - surfaceHeight) / 2,
                surfaceWidth, surfaceHeight);
        Matrix.setIdentityM(matrix, 0);
        Matrix.scaleM(matrix, 0, scale, scale, 1f);
        if (degrees != 0) {
            Matrix.rotateM(matrix, 0, degrees, axisX, axisY, axisZ);
        }
        drawTexture(textureId, matrix);
    }
}
