/*
 * Runs a three-stage frame pipeline: addData queues raw StreamInfo frames, this thread's run()
 * turns each pixel buffer into an ARGB_8888 Bitmap, a second thread converts or reshapes those
 * bitmaps, and a third hands OpenCV Mats to the IActionListener. The static iSMVmode flag picks
 * the route: when set, bitmaps are adjusted by BitmapUtil and become Mats at the end; otherwise
 * they become Mats at once and are flipped vertically and resized. Bounded LinkedBlockingQueues
 * link the stages, and put() blocks a stage while the next queue is full. stopThread ends the
 * first stage; each later stage stops once its input queue is empty and every earlier stage has
 * stopped, and the last one ends with onError(0, " ").
 */
package com.alrenia.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fh.beans.StreamInfo;
import com.fh.hdutil.BitmapUtil;
import com.alrenia.rxdrone.MainApplication;
import com.jieli.lib.stream.udp.IActionListener;

import java.nio.IntBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class RenderImageThread extends Thread {

    public static final int ERROR_RAW_DATA_EMPTY = 1584;
    public static final int ERROR_ZOOM_DATA_EXCEPTION = 1585;
    public static final int NO_ERROR_END_FLAG = 1580;

    /**
     * isStopThread records a stop request; isWaiting means run() is parked in wait() and needs a
     * notify; isThreadActive tells the two helper threads whether the decode stage is still alive.
     */
    private volatile boolean isStopThread;
    private volatile boolean isWaiting;
    private volatile boolean isThreadActive;

    /**
     * Static, so it is shared by every instance and read on each loop pass; switching it while
     * frames are queued changes which queue the helper threads drain.
     */
    public static boolean iSMVmode = false;

    Point pointCenter = new Point(960, 540);
    public static boolean isRev = true;
    Paint mPaint2;

    /**
     * Target-to-source size ratios, truncated to three decimals by setScale and passed to
     * BitmapUtil in iSMVmode.
     */
    float widthScale = 1.0f;
    float heightScale = 1.0f;
    float widthV = 0;
    float heightV = 0;
    int dstWidthV = 0;
    int dstHeightV = 0 ;

    private Size dsize = new Size(dstWidthV,dstHeightV);
    private volatile boolean adjustRunning = false;
    private boolean processRunning = false;

    /**
     * Capacities bound memory: 50 raw frames, 200 decoded bitmaps, 50 adjusted bitmaps, 220 Mats;
     * the adjust thread's threshold of 200 sits below the Mat limit, so its stop broadcast goes
     * out before put() would block.
     */
    private final LinkedBlockingQueue<StreamInfo> mCacheQueue = new LinkedBlockingQueue<>(50);
    private final LinkedBlockingQueue<StreamInfo> mStreamBQueue = new LinkedBlockingQueue<>(200);
    private final LinkedBlockingQueue<Bitmap> mBitmapQueue = new LinkedBlockingQueue<>(50);
    private final LinkedBlockingQueue<Mat> mMatQueue = new LinkedBlockingQueue<>(220);

    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives each finished Mat and the final end signal; the worker threads call it directly on
     * their own threads, while notifyResult and notifyErrorEvent post to the main looper instead.
     */
    private IActionListener<Mat> zoomResultCallBack;

    public RenderImageThread(IActionListener<Mat> callBack) {
        this.zoomResultCallBack = callBack;
        mPaint2 = new Paint();
        mPaint2.setFilterBitmap(true);
        mPaint2.setDither(true);
        mPaint2.setAntiAlias(true);

    }

    /**
     * Returns false after stopThread or when interrupted while waiting for room; put() blocks the
     * caller while 50 frames are queued. run() holds the mCacheQueue monitor except inside wait(),
     * so the notify block here only enters while run is waiting or after it has left.
     */
    public boolean addData(StreamInfo data) {
        if (isStopThread) {
            return false;
        }
        try {
            mCacheQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        if (isWaiting) {
            synchronized (mCacheQueue) {
                mCacheQueue.notify();
            }
        }
        return true;
    }

    /**
     * Flags are set before the thread starts so run() enters its loop; the two helper threads
     * start right after and poll their queues on their own.
     */
    @Override
    public synchronized void start() {
        isThreadActive = true;
        isStopThread = false;
        super.start();
        startProcessThread_();
        startProcessThread();
    }

    /**
     * Only marks the stop and wakes run(); frames already queued are still decoded, since run
     * checks the flag only when mCacheQueue is empty.
     */
    public synchronized void stopThread() {
        isStopThread = true;
        if (isWaiting) {
            synchronized (mCacheQueue) {
                mCacheQueue.notify();

            }
        }
    }

    @Override
    public void run() {
        // The monitor is held across the whole loop; wait() releases it so addData and stopThread
        // can notify.
        synchronized (this.mCacheQueue) {
            while (isThreadActive) {
                IntBuffer tmpBuffer;
                if (!mCacheQueue.isEmpty()) {
                    isWaiting = false;
                    StreamInfo streamInfo = mCacheQueue.poll();
                    if (null != streamInfo) {
                        tmpBuffer = streamInfo.getBuffer();
                        streamInfo.clearBuffer();
                        if (null != tmpBuffer) {
                            Bitmap decodeBitmap = Bitmap.createBitmap(streamInfo.getWidth(), streamInfo.getHeight(), Bitmap.Config.ARGB_8888);
                            // rewind() resets the buffer position so copyPixelsFromBuffer reads
                            // from the first pixel.
                            tmpBuffer.rewind();
                            decodeBitmap.copyPixelsFromBuffer(tmpBuffer);
                            try {
                                // Only the bitmap and the frame's angle, scale and translation
                                // move on; put() blocks while 200 bitmaps wait for the adjust
                                // thread.
                                mStreamBQueue.put(new StreamInfo(decodeBitmap,streamInfo.getAngle(),streamInfo.getScale(),
                                        streamInfo.getTranslateW(),streamInfo.getTranslateH()));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    continue;
                }
                try {
                    isWaiting = true;
                    // An empty queue parks the thread until addData or stopThread notifies; after
                    // a stop request it leaves only when the queue is empty.
                    if (!isStopThread) {
                        if (mCacheQueue.isEmpty()) {
                            mCacheQueue.wait();
                        }
                        continue;
                    } else {
                        isThreadActive = false;
                        isWaiting = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                break;
            }

        }
        // Clearing isThreadActive lets the helper threads finish once their queues drain; anything
        // still in mCacheQueue here is dropped.
        isWaiting = false;
        isThreadActive = false;
        if (null != mCacheQueue) {
            mCacheQueue.clear();
        }
    }

    /**
     * Posts the result to the main looper so the listener runs on the UI thread.
     */
    private void notifyResult(final Mat data) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (zoomResultCallBack != null) {
                        zoomResultCallBack.onSuccess(data);
                    }
                }
            });
        }
    }

    private void notifyErrorEvent(final int code, final String message) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (zoomResultCallBack != null) {

                        zoomResultCallBack.onError(code, message);
                    }
                }
            });
        }
    }

    /**
     * Stores source size (width, height) and target size (w, h); scales are truncated to three
     * decimals, e.g. w=1280, width=1920 gives 666.66, cut to 666, so widthScale is 0.666. dsize is
     * built from the target size stored before this call.
     */
    public void setScale(float width,float height,int w,int h){
        if (iSMVmode){
            widthScale = (int)(w * 1000f / width) / 1000f;
            heightScale = (int)(h * 1000f / height) / 1000f;
        }else {
            widthScale = (int)(w * 1000f / width) / 1000f;
            heightScale = (int)(h * 1000f / height) / 1000f;
        }
        dsize = new Size(dstWidthV,dstHeightV);
        widthV = width;
        heightV = height;
        dstWidthV = w;
        dstHeightV = h;
    }

    /**
     * Total frames waiting across all four queues, a measure of the backlog.
     */
    public int getSizeOfCache() {
        if (null != mBitmapQueue) {
            return mBitmapQueue.size() + mStreamBQueue.size() + mCacheQueue.size() + mMatQueue.size();
        }
        return 0;
    }

    /**
     * Middle stage: in iSMVmode each bitmap is transformed by BitmapUtil with the frame's own
     * translation, angle and scale plus widthScale and heightScale; otherwise it is copied into a
     * Mat unchanged. Either way the source bitmap is recycled once handed on.
     */
    private void startProcessThread_() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                adjustRunning = true;
                while (adjustRunning) {
                    if (iSMVmode){
                        if (!mStreamBQueue.isEmpty()){

                            StreamInfo streamInfo = mStreamBQueue.poll();
                            Bitmap bit = BitmapUtil.adjustPhotoSizeByC(streamInfo.getBitmap(),dstWidthV,dstHeightV,streamInfo.getTranslateW(), streamInfo.getTranslateH(),
                                    (int)streamInfo.getAngle(), streamInfo.getScale(),widthScale, heightScale, mPaint2,true);

                            try {
                                mBitmapQueue.put(bit);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            streamInfo.recycleBitmap();
                        }else {
                            // Ends only after the decode stage has stopped and its output queue is
                            // empty.
                            if (!isThreadActive) {
                                adjustRunning = false;
                            }
                        }
                    }else {
                        if (!mStreamBQueue.isEmpty()){
                            StreamInfo streamInfo = mStreamBQueue.poll();
                            Mat mat = new Mat();
                            Utils.bitmapToMat(streamInfo.getBitmap(), mat);
                            try {
                                mMatQueue.put(mat);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // too many frames waiting: ask the recorder to stop
                            if (mMatQueue.size() >= 200){
                                // The broadcast repeats for every frame while the backlog stays at
                                // 200 or more.
                                Intent intent = new Intent();
                                intent.setAction("stop_record");
                                MainApplication.getApplication().sendBroadcast(intent);
                            }
                            streamInfo.recycleBitmap();
                        }else {
                            if (!isThreadActive) {
                                adjustRunning = false;
                            } else {
                                SystemClock.sleep(10);
                            }
                        }

                    }
                }
            }
        }).start();
    }
    /**
     * Final stage: it delivers on its own thread and signals the end with onError(0, " ") once
     * both earlier stages have stopped and its queue is empty.
     */
    private void startProcessThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                processRunning = true;
                while (processRunning) {
                    if (iSMVmode){
                        if (!mBitmapQueue.isEmpty()){
                            Bitmap newB = mBitmapQueue.poll();

                            // bitmapToMat copies the pixels, so the bitmap is recycled once the
                            // callback returns; the Mat is left to the listener and not released
                            // here.
                            Mat mat = new Mat();
                            Utils.bitmapToMat(newB, mat);
                            zoomResultCallBack.onSuccess(mat);
                            newB.recycle();
                            System.gc();
                        }else {
                            if (!isThreadActive && !adjustRunning) {
                                processRunning = false;
                                zoomResultCallBack.onError(0, " ");
                            } else {
                                SystemClock.sleep(10);
                            }
                        }
                    }else {
                        if (!mMatQueue.isEmpty()){
                            Mat mat = mMatQueue.poll();
                            // Flip code 0 mirrors around the x-axis, turning the frame upside
                            // down. The Mat constructor takes rows first, but flip and resize
                            // reallocate their outputs, so m2 ends up dstWidthV columns by
                            // dstHeightV rows.
                            Mat m = new Mat(dstWidthV, dstHeightV, CvType.CV_8UC3);
                            Mat m2 = new Mat(dstWidthV, dstHeightV, CvType.CV_8UC3);
                            Core.flip(mat,m,0);
                            mat.release();

                            Imgproc.resize(m, m2, new Size(dstWidthV, dstHeightV));

                            // m2 goes to the listener unreleased; the source Mat and the flipped
                            // copy are released here.
                            zoomResultCallBack.onSuccess(m2);
                            m.release();
                        }else {
                            if (!isThreadActive && !adjustRunning) {
                                processRunning = false;
                                zoomResultCallBack.onError(0, " ");
                            }
                        }
                    }

                }
            }
        }).start();
    }
}
