// Stand-in for the vrlib panorama library's filter maker (not served by any registry): each filter
// is a colour matrix applied in a GLES 2.0 fragment shader.
package com.martin.ads.vrlib.filters.advanced;

import android.content.Context;
import android.opengl.GLES20;

import com.martin.ads.vrlib.filters.base.AbsFilter;
import com.martin.ads.vrlib.filters.base.PassThroughFilter;

public class FilterFactory {

    public static AbsFilter createFilter(int filterNumber, Context context) {
        return createFilter(FilterType.values()[filterNumber], context);
    }

    public static AbsFilter createFilter(FilterType filterType, Context context) {
        switch (filterType) {
            case GRAY:
                return new ColorMatrixFilter(
                        0.299f, 0.587f, 0.114f, 0f,
                        0.299f, 0.587f, 0.114f, 0f,
                        0.299f, 0.587f, 0.114f, 0f);
            case SEPIA:
                return new ColorMatrixFilter(
                        0.393f, 0.769f, 0.189f, 0f,
                        0.349f, 0.686f, 0.168f, 0f,
                        0.272f, 0.534f, 0.131f, 0f);
            case NEGATIVE:
                return new ColorMatrixFilter(
                        -1f, 0f, 0f, 1f,
                        0f, -1f, 0f, 1f,
                        0f, 0f, -1f, 1f);
            case WARM:
                return new ColorMatrixFilter(
                        1.1f, 0f, 0f, 0.02f,
                        0f, 1f, 0f, 0f,
                        0f, 0f, 0.85f, 0f);
            case COOL:
                return new ColorMatrixFilter(
                        0.85f, 0f, 0f, 0f,
                        0f, 1f, 0f, 0f,
                        0f, 0f, 1.1f, 0.02f);
            case VIVID:
                // saturation 1.5 around the luma weights
                return new ColorMatrixFilter(
                        1.3505f, -0.2935f, -0.057f, 0f,
                        -0.1495f, 1.2065f, -0.057f, 0f,
                        -0.1495f, -0.2935f, 1.443f, 0f);
            case FADE:
                return new ColorMatrixFilter(
                        0.8f, 0f, 0f, 0.1f,
                        0f, 0.8f, 0f, 0.1f,
                        0f, 0f, 0.8f, 0.1f);
            default:
                return new PassThroughFilter(context);
        }
    }

    /**
     * rgb' = M * (r, g, b, 1), M given as three rows of four.
     */
    private static class ColorMatrixFilter extends AbsFilter {
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n" +
                "varying vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform mat4 uColorMatrix;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                "    vec3 rgb = (uColorMatrix * vec4(color.rgb, 1.0)).rgb;\n" +
                "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
                "}\n";

        private final float[] colorMatrix = new float[16];

        ColorMatrixFilter(float... rows) {
            super(FRAGMENT_SHADER);
            // GLSL matrices are column-major
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    colorMatrix[col * 4 + row] = rows[row * 4 + col];
                }
            }
            colorMatrix[15] = 1f;
        }

        @Override
        protected void onPreDraw() {
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColorMatrix"), 1, false,
                    colorMatrix, 0);
        }
    }
}
