// Stand-in for the GL recording helpers' picture quad (not served by any registry): loads a Bitmap,
// an encoded image or RGBA pixels into a 2D texture and draws it over the viewport. Made on the GL
// thread.
package com.yang.camera.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.IntBuffer;

public class BitmapFrameRect extends FBOFrameRect {

    public void drawFrame(int textureId, Bitmap bitmap) {
        bind(textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        drawFrame(textureId);
    }

    /**
     * bitmapByte holds an encoded image (JPEG, PNG).
     */
    public void drawFrame(int textureId, byte[] bitmapByte) {
        drawFrame(textureId, BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length));
    }

    public void drawFrame(int textureId, int width, int height, IntBuffer pixels) {
        bind(textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        drawFrame(textureId);
    }

    // without mipmaps the texture needs a plain minifying filter to be complete
    private static void bind(int textureId) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    }
}
