// Stand-in for OpenCV's Android Bitmap bridge (org.opencv.android is not in the served Java build of
// OpenCV): copies pixels between an ARGB_8888 Bitmap and an RGBA CV_8UC4 Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Converts between Bitmap pixels and RGBA Mat bytes; unlike OpenCV, both directions ignore the
 * alpha flag, and matToBitmap does not check that the Mat's type and size match the Bitmap.
 */
public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        byte[] src = new byte[w * h * ch];
        mat.get(0, 0, src);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int r, g, b, a = 255;
            if (ch == 1) {
                r = g = b = src[i] & 0xff;
            } else {
                r = src[i * ch] & 0xff;
                g = src[i * ch + 1] & 0xff;
                b = src[i * ch + 2] & 0xff;
                if (ch == 4) {
                    a = src[i * ch + 3] & 0xff;
                }
            }
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }
}
