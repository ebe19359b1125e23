package com.alrenia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nortavel.openCVJni;

import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Electronic image stabilisation: one background loop takes frames from a bounded queue, turns
 * them into an RGBA Mat and, while enabled, runs the native stabiliser on it. format 0 frames are
 * JPEG, format 1 frames are NV21 of dataWidth by dataHeight. The result goes to the callback on
 * the stabiliser thread; with stabilisation off the frame is handed on unchanged.
 */
public class StabImageThread {

    private static final String TAG = "StabImageThread";

    private final int format;
    private final StabImageCallBack callBack;
    private final LinkedBlockingQueue<byte[]> frameList = new LinkedBlockingQueue<>(3);
    private volatile boolean running = false;
    private volatile boolean stabEnable = false;
    private volatile boolean stabResize = false;
    private int dataWidth;
    private int dataHeight;
    private Thread thread;

    public interface StabImageCallBack {
        void onResult(Mat mat);
    }

    public StabImageThread(Context context, int format, StabImageCallBack callBack) {
        this.format = format;
        this.callBack = callBack;
    }

    public void setDataResolution(int width, int height) {
        dataWidth = width;
        dataHeight = height;
    }

    public void setStabEnable(boolean enable) {
        stabEnable = enable;
    }

    public boolean getStabEnable() {
        return stabEnable;
    }

    public void setStabResize(boolean resize) {
        stabResize = resize;
    }

    public boolean isRunning() {
        return running;
    }

    /** Drops the frame when the queue is full, so the picture never lags behind the stream. */
    public void addData(byte[] data) {
        if (running) {
            frameList.offer(data);
        }
    }

    public void release() {
        running = false;
        frameList.clear();
        if (thread != null) {
            // wakes the loop from take(), so it ends instead of waiting for a frame that never comes
            thread.interrupt();
            thread = null;
        }
    }

    public void startStabThread() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    byte[] data;
                    try {
                        data = frameList.take();
                    } catch (InterruptedException e) {
                        break;
                    }
                    Mat src = toRgba(data);
                    if (src == null) {
                        continue;
                    }
                    Mat result = src;
                    if (stabEnable) {
                        openCVJni.stabResize(stabResize);
                        Mat dst = new Mat();
                        Mat mask = new Mat();
                        if (openCVJni.stabImage(src.nativeObj, dst.nativeObj, mask.nativeObj) && !dst.empty()) {
                            src.release();
                            result = dst;
                        } else {
                            dst.release();
                        }
                        mask.release();
                    }
                    if (running && callBack != null) {
                        callBack.onResult(result);
                    } else {
                        result.release();
                    }
                }
            }
        }, TAG);
        thread.start();
    }

    private Mat toRgba(byte[] data) {
        Mat mat = new Mat();
        if (format == 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return null;
            }
            Utils.bitmapToMat(bitmap, mat);
            bitmap.recycle();
        } else {
            if (dataWidth <= 0 || data.length < dataWidth * dataHeight * 3 / 2) {
                return null;
            }
            Mat yuv = new Mat(dataHeight * 3 / 2, dataWidth, CvType.CV_8UC1);
            yuv.put(0, 0, data);
            Imgproc.cvtColor(yuv, mat, Imgproc.COLOR_YUV2RGBA_NV21);
            yuv.release();
        }
        return mat;
    }
}
