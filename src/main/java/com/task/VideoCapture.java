/*
 * Captures still photos from a video stream and runs palm and fist detection on decoded frames to
 * broadcast gesture commands. For device video type 0, capture() passes the frame straight to the
 * listener (panorama) or scales and saves it. For other types, key frames go to a FrameCodec whose
 * listener receives the converted image asynchronously. That listener either delivers and saves a
 * photo when isCapture is set, or queues the frame for the gesture thread. The gesture thread,
 * started by startGesture(), takes queued frames, derives screen-to-frame scale factors and runs
 * native detections that update a shared Rect until stopGesture() or destroy() ends the loop.
 */
package com.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.util.Dbug;
import com.alrenia.rxdrone.MainApplication;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;
import com.nortavel.openCVJni;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * 拍照工具类
 */
public class VideoCapture {
    private final String tag = getClass().getSimpleName();
    private FrameCodec mFrameCodec = null;
    private boolean isCapture;
    /**
     * Chooses between handing the image to the listener (true) and scaling and saving it to the
     * camera folder (false), on both the direct and codec paths.
     */
    private boolean isPano = false;
    private OnVideoCaptureListener mOnCaptureListener = null;
    private int mRetryTime = 0;
    /**
     * Static, so shared by all instances; capture() resets it, and the delayed save in onCompleted
     * runs only if it is still false after its wait.
     */
    public static boolean downloadSuccess = false;

    private boolean isdecode = true;


    /**
     * Target size passed to the scaling helpers before a photo is saved; setPictureSize overwrites
     * both without checking them.
     */
    private int pictureWidth = 1280;
    private int pictureHeight = 720;

    public void setPictureSize(int with, int height) {
        pictureWidth = with;
        pictureHeight = height;
    }

    /**
     * Set only by the three-argument constructor and stays null with the no-argument one; it is
     * used for saving files and sending gesture broadcasts.
     */
    private Context context;


    public void setOnCaptureListener(OnVideoCaptureListener listener) {
        mOnCaptureListener = listener;
    }

    public void setPano(boolean isPano) {
        this.isPano = isPano;
    }

    /**
     * 拍照
     * @param frameData 需要抓拍的数据
     */
    public boolean capture(byte[] frameData, boolean isCapture) {
        // Reset on every call, even for a null frame, before any check.
        downloadSuccess = false;
        this.isCapture =isCapture;
        if (frameData == null) {
            return false;
        }
        // Video type 0 skips the codec and treats the bytes as an image directly; any other type
        // goes through key-frame conversion below.
        if (MainApplication.getApplication().getDeviceDesc().getVideoType() == 0) {
            // isReady is static, so this gate is shared by every instance. It is set back to true
            // on every path below before returning.
            if (!isReady) {
                return false;
            }
            isReady = false;
            if (mOnCaptureListener != null) {
                if (isPano) {
                    if (mOnCaptureListener != null && isCapture) {
                        mOnCaptureListener.onSuccess(frameData, false);
                    }
                    isReady = true;
                    return true;
                } else {

                    isReady = true;
                    // This branch writes the file whether or not isCapture is set, passing 99 as
                    // the last bitmapToFile argument, then falls through to return false.
                    String fileName = AppUtils.getLocalPhotoName();
                    final String filePath = AppUtils.getCameraPath() + File.separator + fileName;
                    if (frameData != null && !TextUtils.isEmpty(filePath)) {
                        Bitmap dscDataBmp = BitmapUtil.zoomImg(frameData,
                                pictureWidth, pictureHeight);
                        if (dscDataBmp != null) {
                            AppUtils.bitmapToFile(context, dscDataBmp, filePath, fileName, 99);
                        }
                    }
                }
            }
            // Reached when no listener is set, so nothing is saved, or after the non-panorama
            // save; both cases report false.
            isReady = true;
            return false;
        }

        Dbug.i(tag, "captureType..." + AppUtils.checkFrameType(frameData) + "= =" + AppUtils.FRAME_TYPE_KEY);
        // Only key frames are converted; any other frame type returns false.
        if (AppUtils.checkFrameType(frameData) == AppUtils.FRAME_TYPE_KEY) {

            mRetryTime = 0;
            // Created lazily on the first key frame and reused until destroy(); its listener is
            // the one that receives the conversion result.
            if (mFrameCodec == null) {
                mFrameCodec = new FrameCodec();
                mFrameCodec.setOnFrameCodecListener(mOnFrameCodecListener);
            }
            // The conversion size is the width and height that the resolution table gives for the
            // current stream level.
            int index = AppUtils.getStreamResolutionLevel();
            int[] arr = AppUtils.getRtsResolution(index);
            if (isdecode) {
                isdecode = true;
                mFrameCodec.convertToJPG(frameData, arr[0], arr[1], null);
            }
            // True means only that conversion was requested; the outcome arrives later in
            // onCompleted or onError.
            return true;
        }
        return false;
    }

    /**
     * The codec is destroyed before its listener is cleared. Setting gesture to false and
     * interrupting the gesture thread ends the queue loop.
     */
    public void destroy() {
        if (mFrameCodec != null) {
            mFrameCodec.destroy();
            mFrameCodec.setOnFrameCodecListener(null);
            mFrameCodec = null;
        }
        mOnCaptureListener = null;
        if (handGestureThread != null) {
            gesture = false;
            handGestureThread.interrupt();
            handGestureThread = null;
        }
    }

    /**
     * Posts onFailed callbacks. The no-argument Handler constructor binds it to the Looper of the
     * thread that builds this object, so construction needs a thread with a Looper.
     */
    private Handler mHandler;

    /**
     * Adds nothing to Handler; only its no-argument constructor is used here.
     */
    private static class MyHandler extends Handler {

        public MyHandler() {
        }

        public MyHandler(Looper looper) {
            super(looper);
        }
    }

    public VideoCapture() {
        mHandler = new MyHandler();

    }

    /**
     * Passes 20x20 and 300x300 as minimum and maximum sizes to openCVJni before any frame is
     * processed.
     */
    public VideoCapture(Context mcontext, float screenWidth, float screenHeight) {
        this.context = mcontext;
        mHandler = new MyHandler();
        openCVJni.setMinSize(20, 20);
        openCVJni.setMaxSize(300, 300);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The thread is stored but not started here. startGesture() replaces any thread that is
        // not alive with one running gestureRunneable, whose loop is the same.
        handGestureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //循环读取队列数据
                while (gesture) {
                    try {
                        byte[] data = blockingDeque.take();
                        if (data.length == 0) {
                            continue;
                        }
                        Bitmap bmp = CreateBitmap(data);
                        changeWidth = (screenWidth + 0.0f) / bmp.getWidth();
                        changeHeight = (screenHeight + 0.0f) / bmp.getHeight();
                        detectPalmOrFist(bmp);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The options and the reused Mat are created together on the first decode, so mRgba exists
     * before detectPalmOrFist first uses it.
     */
    private Bitmap CreateBitmap(byte[] photoData) {
        Bitmap bmp;
        if (bitmapOptions == null) {
            bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmapOptions.inPurgeable = true;
            mRgba = new Mat();
        }
        bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, bitmapOptions);
        return bmp;
    }

    private BitmapFactory.Options bitmapOptions;
    private Mat mRgba;
    private int detectMode;
    private int palmCount;
    private int palmSum;
    private int fistCount;
    private int fistSum;

    private float screenWidth;
    private float screenHeight;
    private float changeWidth;
    private float changeHeight;

    /**
     * In practice it holds at most one pending frame, because onCompleted offers only when it is
     * empty; frames that arrive while one is waiting are dropped.
     */
    private LinkedBlockingDeque<byte[]> blockingDeque = new LinkedBlockingDeque<>();

    private static volatile boolean isReady = true;
    /**
     * 手势
     */
    String rp_path = "/data/user/0/com.yinwifi.rxdrone/app_cascade/rpalm.xml";
    /**
     * Absolute paths to the palm and fist XML files under the app's data directory; each is passed
     * twice to ProcessFrame.
     */
    String fist_path = "/data/user/0/com.yinwifi.rxdrone/app_cascade/fist.xml";
    /**
     * A miss switches detectors for the next frame, while a hit keeps the same one: a palm hit
     * resets detectMode to 0 and a fist hit sets it to 1. Each detector counts attempts and hits
     * in its own window of up to five attempts.
     */
    private void detectPalmOrFist(Bitmap bmp) {

        // Writes into the shared mRgba, so only one thread may run this at a time.
        Utils.bitmapToMat(bmp, mRgba);
        if (detectMode == 0) {
            detectMode = 1;
            // palmSum counts palm attempts in the current window, and palmCount counts palm hits.
            palmSum++;
            System.currentTimeMillis();
            //检测手掌
            String result = openCVJni.ProcessFrame(mRgba.getNativeObjAddr(), rp_path, rp_path);

            // A non-empty result is parsed as "x:y:w:h" from the part before the first "---"; an
            // empty string means no palm.
            if (!result.isEmpty()) {
                Dbug.i(tag, "有手掌" + result);
                palmCount++;
                detectMode = 0;

                Dbug.d("###onVideo", "###onVideo11111111 timestamp 有手掌" + " start ");
                String[] res = result.split("---");
                String[] faceRect = res[0].split(":");

                // Maps frame coordinates to screen coordinates. For example, x=100 and w=50 with
                // changeWidth 1.5 give left 150 and right 225.
                rect.left = (int) (Integer.parseInt(faceRect[0]) * changeWidth);
                rect.top = (int) (Integer.parseInt(faceRect[1]) * changeHeight);
                rect.right = (int) ((Integer.parseInt(faceRect[0]) + Integer.parseInt(faceRect[2])) * changeWidth);
                rect.bottom = (int) ((Integer.parseInt(faceRect[1]) + Integer.parseInt(faceRect[3])) * changeHeight);

                // Two hits within the first four attempts trigger. Hits on attempts 1 and 3 give
                // palmCount 2 and palmSum 3, so both reset.
                if (palmCount >= 2 && palmSum <= 4) {
                    palmSum = 0;
                    palmCount = 0;
                    Dbug.d("createFrame1", "createFrame1111" + (rect.right - rect.left) * changeWidth + " " + (rect.bottom - rect.top) * changeHeight);
                    // The rect is already scaled, so the factor is applied a second time here. A
                    // raw width of 20 at factor 2 gives a rect width of 40 and a tested value of
                    // 80, which passes.
                    if ((rect.right - rect.left) * changeWidth > 60 && (rect.bottom - rect.top) * changeHeight > 60) {
                        Intent mIntent = new Intent();
                        // The broadcast carries no extras; only the action string tells the two
                        // gestures apart.
                        mIntent.setAction("gesture_take");
                        context.sendBroadcast(mIntent);
                    }
                }
                Dbug.d("###onVideo", "###onVideo11111111 timestamp 有手掌" + " end ");
            } else {
                resetRect();
            }

            // A fifth attempt closes the window without triggering, so hits spread further apart
            // never fire.
            if (palmSum == 5) {
                palmCount = 0;
                palmSum = 0;
            }

        } else {
            // Fist mode hands the next frame back to palm detection unless this frame finds a
            // fist.
            detectMode = 0;
            fistSum++;
            String result = openCVJni.ProcessFrame(mRgba.getNativeObjAddr(), fist_path, fist_path);
            if (!result.isEmpty()) {
                detectMode = 1;
                String[] res = result.split("---");
                String[] faceRect = res[0].split(":");
                rect.left = (int) (Integer.parseInt(faceRect[0]) * changeWidth);
                rect.top = (int) (Integer.parseInt(faceRect[1]) * changeHeight);
                rect.right = (int) ((Integer.parseInt(faceRect[0]) + Integer.parseInt(faceRect[2])) * changeWidth);
                rect.bottom = (int) ((Integer.parseInt(faceRect[1]) + Integer.parseInt(faceRect[3])) * changeHeight);


                // Unlike the palm path, only detections that pass the size test count toward the
                // trigger.
                if ((rect.right - rect.left) * changeWidth > 60 && (rect.bottom - rect.top) * changeHeight > 60) {
                    fistCount++;
                }

                // The same two-hits-in-four-attempts rule as palms, but this broadcasts
                // gesture_takevideo.
                if (fistCount >= 2 && fistSum <= 4) {
                    fistCount = 0;
                    fistSum = 0;
                    Intent mIntent = new Intent();
                    mIntent.setAction("gesture_takevideo");
                    context.sendBroadcast(mIntent);
                }
            } else {
                resetRect();
            }

            if (fistSum == 5) {
                fistCount = 0;
                fistSum = 0;
            }
        }
    }

    /**
     * Receives FrameCodec results and routes each one either to photo delivery and saving or to
     * the gesture queue, depending on isPano and isCapture.
     */
    private FrameCodec.OnFrameCodecListener mOnFrameCodecListener = new FrameCodec.OnFrameCodecListener() {
        @Override
        public void onCompleted(final byte[] data, MediaMeta mediaMeta) {
            Dbug.e(tag, "Codec success" + Thread.currentThread().getName());
            if (isPano) {
                if (mOnCaptureListener != null && isCapture) {
                    mOnCaptureListener.onSuccess(data, false);
                }
            } else {

                if (isCapture) {
                    String fileName = AppUtils.getLocalPhotoName();
                    final String filePath = AppUtils.getCameraPath() + File.separator + fileName;
                    if (data != null && !TextUtils.isEmpty(filePath)) {
                        // Delivery and the delayed save run on a new thread, off the codec
                        // callback.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // The listener gets its own copy, while the original array is kept
                                // for the fallback save.
                                byte[] picByte = new byte[data.length];
                                System.arraycopy(data, 0, picByte, 0, data.length);
                                // Read once into a local, so a concurrent destroy() cannot null it
                                // between the check and the call.
                                OnVideoCaptureListener listener = mOnCaptureListener;
                                if (listener != null) {
                                    listener.onSuccess(picByte, true);
                                }

                                // Waits 666 ms, then saves a scaled copy only if downloadSuccess
                                // is still false; onCompleted(filePath) fires only when the write
                                // succeeds.
                                SystemClock.sleep(666);
                                if (!downloadSuccess) {
                                    Log.e("下载", "dscDataBmp != null, pictureWidth=" + pictureWidth + ",pictureHeight=" + pictureHeight);
                                    Bitmap dscDataBmp = BitmapUtil.zoomImg2Bitmap(data,
                                            pictureWidth, pictureHeight);
                                    if (dscDataBmp != null) {
                                        if (AppUtils.bitmapToFile(context, dscDataBmp, filePath, fileName, 99)) {
                                            if (mOnCaptureListener != null && isCapture) {
                                                mOnCaptureListener.onCompleted(filePath);
                                            }
                                        }
                                    }

                                }
                            }
                        }).start();
                        isdecode = true;

                        return;
                    }
                } else {
                    // Frames that are not captures feed gesture detection, but only while gesture
                    // is on and no frame is waiting.
                    if (blockingDeque.size() == 0 && gesture) {
                        blockingDeque.offer(data);
                    }
                }
            }
        }

        @Override
        public void onError(String message) {
            Dbug.e(tag, "Codec error:" + message);
            if (mOnCaptureListener != null) {
                // onFailed runs on the handler's thread. The listener is checked again because
                // destroy() may clear it before the post runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCaptureListener != null) {
                            mOnCaptureListener.onFailed();
                        }
                    }
                });
            }
        }
    };


    /**
     * 矩形
     */
    private Rect rect = new Rect(0, 0, 0, 0);

    /**
     * Scales a box given in frame coordinates into rect. For example, 10,20,30,40 with factors 2
     * and 1.5 give left 20, top 30, right 80 and bottom 90.
     */
    public void changeSize(int x, int y, int width, int height) {
        rect.left = (int) (x * changeWidth);
        rect.top = (int) (y * changeHeight);
        rect.right = rect.left + (int) (width * changeWidth);
        rect.bottom = rect.top + (int) (height * changeHeight);

    }

    /**
     * Returns the live Rect, not a copy; the gesture thread keeps rewriting it.
     */
    public Rect getPaf() {
        return rect;
    }

    public void setWAndH() {


    }

    private boolean isVideo = false;

    public void setVideo(boolean video) {
        isVideo = video;
    }

    /**
     * Called after a missed detection, so getPaf reports an empty 0,0,0,0 box.
     */
    public void resetRect() {
        Dbug.i(tag, "qingling");
        rect.left = 0;
        rect.top = 0;
        rect.right = 0;
        rect.bottom = 0;
    }

    /**
     * 手势
     */
    Thread handGestureThread = null;
    /**
     * The gesture loop run by startGesture(); detection happens on this thread.
     */
    private Runnable gestureRunneable = new Runnable() {
        @Override
        public void run() {
            //循环读取队列数据
            while (gesture) {
                try {
                    // Blocks until onCompleted offers a frame. An interrupt lands in the catch,
                    // and the loop then checks gesture again.
                    byte[] data = blockingDeque.take();
                    if (data.length == 0) {
                        continue;
                    }
                    Bitmap bmp = CreateBitmap(data);
                    // Screen size divided by frame size. For example, a 1920x1080 screen and a
                    // 640x360 frame give 3.0 for both factors.
                    changeWidth = (screenWidth + 0.0f) / bmp.getWidth();
                    changeHeight = (screenHeight + 0.0f) / bmp.getHeight();
                    detectPalmOrFist(bmp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The loop condition for the gesture thread and the gate for queueing frames; it starts true,
     * so frames are queued even before startGesture().
     */
    private boolean gesture = true;

    /**
     * If a live thread exists, this only sets the flag; otherwise it starts a new thread, so
     * repeated calls do not stack threads.
     */
    public void startGesture() {
        gesture = true;
        if (handGestureThread == null || !handGestureThread.isAlive()) {
            handGestureThread = new Thread(gestureRunneable);
            handGestureThread.start();
        }
    }

    public void stopGesture() {
        // removeCallbacks only drops a post that has not started yet; a loop already running is
        // interrupted and stops.
        gesture = false;
        mHandler.removeCallbacks(gestureRunneable);
        if (handGestureThread != null) {
            handGestureThread.interrupt();
        }
    }


}
