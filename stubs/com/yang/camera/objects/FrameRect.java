// Stand-in for the GL recording helpers' external-texture quad (not served by any registry): draws a
// decoder or camera (GL_TEXTURE_EXTERNAL_OES) texture with its SurfaceTexture transform. Being a
// vrlib filter, it can also lead a FilterGroup. Made on the GL thread.
package com.yang.camera.objects;

import android.opengl.GLES11Ext;

import com.martin.ads.vrlib.filters.base.AbsFilter;

public class FrameRect extends AbsFilter {

    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    public FrameRect() {
        super(FRAGMENT_SHADER_OES);
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        init();
    }

    /**
     * The transform from SurfaceTexture.getTransformMatrix for the frame drawn next.
     */
    public void setTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    public void drawFrame(int textureId, float[] matrix) {
        setTransformMatrix(matrix);
        onDrawFrame(textureId);
    }
}
