/*
 * Runs a consumer thread that drains a queue of StreamInfo frames, rescales type-2 frames to
 * zoomWidth by zoomHeight and compresses them through BitmapUtil, passes other types through, and
 * posts every result or error to the callback on the main thread. Producers call addData, which
 * queues the frame and wakes the thread if it waits; the queue object also serves as the monitor
 * for wait and notify. stopThread lets the thread finish the queued frames, post NO_ERROR_END_FLAG
 * through onError and exit.
 */
package com.fh.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.fh.beans.StreamInfo;
import com.fh.hdutil.BitmapUtil;
import com.jieli.lib.stream.udp.IActionListener;

import java.util.concurrent.LinkedBlockingQueue;

public class ZoomImageThread extends Thread {

    /**
     * Passed to onError as codes: NO_ERROR_END_FLAG marks a normal end of run, the other two a
     * frame that could not be handled.
     */
    public static final int NO_ERROR_END_FLAG = 0x62C;
    public static final int ERROR_RAW_DATA_EMPTY = 0x630;
    public static final int ERROR_ZOOM_DATA_EXCEPTION = 0x631;

    private int zoomWidth;
    private int zoomHeight;

    /**
     * Read across threads, hence volatile: isStopThread refuses new data and ends the loop once
     * the queue is empty, isWaiting tells producers a notify is needed, and isThreadActive keeps
     * the loop running.
     */
    private volatile boolean isStopThread;
    private volatile boolean isWaiting;
    private volatile boolean isThreadActive;

    /**
     * Becomes true once more than 50 frames remain after a poll and stays true for the rest of
     * run.
     */
    private boolean canFinish=false;

    private final LinkedBlockingQueue<StreamInfo> mCacheQueue = new LinkedBlockingQueue<>();
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IActionListener<StreamInfo> zoomResultCallBack;

    public ZoomImageThread(int width, int height, IActionListener<StreamInfo> callback) {
        this.zoomWidth = width;
        this.zoomHeight = height;
        this.zoomResultCallBack = callback;
    }

    /**
     * Returns false after stopThread or if put is interrupted. The unbounded queue means put does
     * not block, but the synchronized notify waits until run releases the monitor, which it holds
     * except while in wait.
     */
    public boolean addData(StreamInfo info) {
        if (isStopThread) {
            return false;
        }
        try {
            mCacheQueue.put(info);
            System.out.println("+++++++++++++++++拥有的数量:"+mCacheQueue.size());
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

    @Override
    public synchronized void start() {
        isThreadActive = true;
        isStopThread = false;
        super.start();
    }

    /**
     * Only requests the stop: frames already queued are still processed, and the notify wakes a
     * waiting loop so it can see the flag and exit.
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
        StreamInfo info;
        byte[] data;
        Bitmap bitmap;
        // The monitor is held for the whole loop and released only inside wait, so producers
        // reaching their notify block until the thread is idle.
        synchronized (mCacheQueue) {
            canFinish=false;
            while (isThreadActive) {
                if (!mCacheQueue.isEmpty()) {
                    isWaiting = false;
                    info = mCacheQueue.poll();
                    // Example: with 52 queued, the first poll leaves 51 and sets canFinish; when a
                    // later poll takes the last frame, a null result is posted before that frame's
                    // own result, so the callback must accept null.
                    if(mCacheQueue.size()>50){
                        canFinish=true;
                    }
                    if(canFinish&&mCacheQueue.isEmpty()){
                        notifyResult(null);
                    }
                    if (null != info) {
                        data = info.getData();
                        if (null == data) {
                            // A frame with null data is dropped without any callback.
                            continue;
                        }
                        switch (info.getType()) {
                            case 2:
                                // Only type 2 is scaled; if zoomImg returns null the error is
                                // posted and the original frame is still delivered, so each frame
                                // with data yields one onSuccess.
                                bitmap = BitmapUtil.zoomImg(data, zoomWidth, zoomHeight);
                                if (null != bitmap) {
                                    data = BitmapUtil.bitmapCompress(bitmap);
                                    StreamInfo streamInfo = new StreamInfo(info.getType(), zoomWidth, zoomHeight, data);
                                    notifyResult(streamInfo);
                                } else {
                                    notifyErrorEvent(ERROR_ZOOM_DATA_EXCEPTION, "zoom data has exception.");
                                    notifyResult(info);
                                }
                                break;

                            default:
                                notifyResult(info);
                                break;
                        }
                    } else {
                        notifyErrorEvent(ERROR_RAW_DATA_EMPTY, "raw data is empty.");
                    }
                } else {
                    try {
                        // isWaiting is set before the emptiness re-check, so a producer that
                        // queued in between is either seen by the re-check or sees isWaiting and
                        // notifies once wait releases the monitor; no wakeup is lost.
                        isWaiting = true;
                        if (!mCacheQueue.isEmpty()) {
                            continue;
                        }
                        // The loop exits only here, with the queue empty and a stop requested; an
                        // interrupt during wait is printed and the loop goes on.
                        if (!isStopThread) {
                            mCacheQueue.wait();
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Sent through onError even on a normal end, as the marker that the thread has finished.
        notifyErrorEvent(NO_ERROR_END_FLAG, "end_flag");
        isWaiting = false;
        isThreadActive = false;
        if (null != mCacheQueue) {
            mCacheQueue.clear();
        }
    }

    /**
     * Posts to the main looper so the callback runs on the UI thread; the callback is checked when
     * the post runs, not when it is queued.
     */
    private void notifyResult(final StreamInfo info) {
        if (null != mMainHandler) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != zoomResultCallBack) {
                        zoomResultCallBack.onSuccess(info);
                    }
                }
            });
        }
    }

    private void notifyErrorEvent(final int errorCode, final String errorMsg) {
        if (null != mMainHandler) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != zoomResultCallBack) {
                        zoomResultCallBack.onError(errorCode, errorMsg);
                    }
                }
            });
        }
    }

}
