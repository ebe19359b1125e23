// Stand-in for the vrlib panorama library's bitmap source filter (not served by any registry):
// holds a 2D texture that a Bitmap is loaded into and draws it, whatever texture it is handed.
package com.martin.ads.vrlib.filters.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class Image2DFilter extends AbsFilter {

    private final Gl2DTexture gl2DTexture = new Gl2DTexture();

    public Image2DFilter(Context context) {
        super(FRAGMENT_SHADER_2D);
    }

    public Gl2DTexture getGl2DTexture() {
        return gl2DTexture;
    }

    @Override
    public void init() {
        super.init();
        if (gl2DTexture.textureId == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            gl2DTexture.textureId = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (gl2DTexture.textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{gl2DTexture.textureId}, 0);
            gl2DTexture.textureId = 0;
        }
    }

    /**
     * Loads the bitmap (any config GLUtils takes) into the texture; runs on the GL thread.
     */
    public void loadBitmap(Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gl2DTexture.textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void onDrawFrame(int textureId) {
        drawTexture(gl2DTexture.textureId, mvpMatrix);
    }

    public static class Gl2DTexture {
        private int textureId;

        public int getTextureId() {
            return textureId;
        }
    }
}
