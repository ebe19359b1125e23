// Stand-in for the vendor's JNI helper (not served by any registry): puts an NV21 camera frame
// into an OpenCV Mat given by its native address, as the single-channel grey image (the frame's
// Y plane) that the face/palm detector takes.
package com.utility;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MatUtil {

    /** A Java view of a Mat owned by someone else: it must not free the native Mat. */
    private static class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }

    public static void getMat(byte[] nv21, int width, int height, long matAddr) {
        Mat mat = new BorrowedMat(matAddr);
        mat.create(height, width, CvType.CV_8UC1);
        mat.put(0, 0, nv21, 0, width * height);
    }
}
