// Stand-in for the libyuv JNI wrapper (not served by any registry): the two conversions the app
// calls, done in Java.
package com.libyuv.util;

public class YuvUtil {

    /** I420 (Y, then U, then V planes) to NV21 (Y, then interleaved V/U). */
    public static void yuvI420ToNV21(byte[] i420, byte[] nv21, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        System.arraycopy(i420, 0, nv21, 0, ySize);
        for (int k = 0; k < quarter; k++) {
            nv21[ySize + 2 * k] = i420[ySize + quarter + k];
            nv21[ySize + 2 * k + 1] = i420[ySize + k];
        }
    }

    /**
     * libyuv-order ARGB (bytes B, G, R, A per pixel, stride pixels per row) to NV12 (Y, then
     * interleaved U/V), BT.601 studio range; each chroma sample comes from the top-left pixel of
     * its 2x2 block.
     */
    public static void ARGBToNV12(byte[] argb, byte[] nv12, int stride, int width, int height) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * stride + x) * 4;
                int b = argb[p] & 0xff, g = argb[p + 1] & 0xff, r = argb[p + 2] & 0xff;
                nv12[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = uv + (y / 2) * width + x;
                    nv12[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    nv12[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
