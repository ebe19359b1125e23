/*
 * Runs camera-frame detection on a background thread in one of four modes: hand gestures through
 * the gesture library, face or body detection through openCVJni, and obstacle checks through
 * openCVJni. Producers push frames with addData into small bounded queues, using Bitmaps when
 * streamType is 0 and raw byte frames when it is 1. The worker started by startDetectorThread
 * polls the matching queue and runs the detector picked by init. It scales result rectangles from
 * frame to view coordinates with the width and height ratios and reports them through
 * DetectorCallBack. Call initOpencvJni, init, setDataResolution, setRatio and setDetectorCallBack
 * before starting; release stops the loop and frees the native obstacle state.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;

import com.Util.SoundPoolHelper;
import com.nortavel.openCVJni;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.utility.MatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Setters run on the caller's thread while the worker thread reads the same fields, so a mode,
 * flag or ratio change takes effect from the worker's next loop pass.
 */
public class DetectorThread {


    private static final String TAG = "DetectorThread";
    /**
     * Mode values stored in detectorGesture by init; FACE_MODEL and BODY_MODEL are also passed
     * unchanged to openCVJni.SetModel as the model number.
     */
    public static final int GESTURE = 0;
    public static final int FACE_MODEL = 1;
    public static final int BODY_MODEL = 2;
    public static final int BI_ZHANG = 3;

    /**
     * Volatile because startDetectorThread and release write it from the caller while the worker
     * thread tests it on every loop pass.
     */
    private volatile boolean detectorRunning = false;
    /**
     * Guards the native obstacle state so that biZhangStabMat and biZhangStabRelease never run at
     * the same time.
     */
    private final Object biZhangLock = new Object();
    private boolean follow = false;//是否为跟随状态
    private boolean gesturePhoto = false;//是否为手势拍照
    private boolean  enablePhoto = true;
    private boolean gestureSuccess = false;
    /**
     * Starts as FACE_MODEL, so a thread started without init runs face detection with whatever
     * native model is already set.
     */
    private int detectorGesture = FACE_MODEL;
    /**
     * 0 selects the Bitmap queue and 1 the byte-array queue; with any other value the worker polls
     * neither queue.
     */
    private int streamType = 0;
    /**
     * Capacity 3 and addData keeps it short, so the worker always works on recent frames instead
     * of a growing backlog.
     */
    private LinkedBlockingQueue<byte[]> yuvFrameList = new LinkedBlockingQueue<>(3);
    private LinkedBlockingQueue<Bitmap> bitmapFrameList = new LinkedBlockingQueue<>(3);
    private ZHThinkjoyGesture mGesture;
    private int dataWidth;
    private int dataHeight;
    /**
     * Multipliers from frame pixels to view pixels; with a width ratio of 2, a detection at x =
     * 100 is reported at x = 200.
     */
    private float mWidthRatio = 1;
    private float mHeightRatio = 1;
    /**
     * One list object reused on every frame and handed straight to onDetectionRects, so its
     * contents change when a later frame brings results.
     */
    private List<Rect> mRects = new ArrayList<>();
    private List<GestureInfo> mGestureInfos = new ArrayList<>();
    private Context mContext;
    private DetectorCallBack detectorCallBack;

    /**
     * The counter must reach 4 before the next quick hit fires, so the photo needs five hits in a
     * row, each less than 400 ms after the one before.
     */
    final int YEAH_MAX = 3;//连续比耶>YEAH_MAX才触发
    /**
     * Counts consecutive obstacle results of 1; these fields are not reset by startDetectorThread,
     * so their values carry across a restart.
     */
    int biZhangTime=0;
    private double minArea=7.2;
    private double biZhangScale =1.0;
    int biZhangTimeFalse=0;
    /**
     * Zero means "never seen", which isFastDouble treats as a quick repeat, so the first gesture
     * after construction already counts.
     */
    private long lastPhotoTime =  0;
    private long lastVideoTime =  0;
    /**
     * Only stores the context and stream type; the queues are already created by their field
     * initialisers.
     */
    public DetectorThread(Context context, int streamType) {
        this.mContext = context;
        this.streamType = streamType;
        if (yuvFrameList == null) {
            yuvFrameList = new LinkedBlockingQueue<>(3);
        }
        if (bitmapFrameList == null) {
            bitmapFrameList = new LinkedBlockingQueue<>(3);
        }
    }

    /**
     * Loads the OpenCV native library and lets openCVJni prepare its files. Call this before
     * anything creates a Mat or uses openCVJni.
     */
    public static void initOpencvJni(final Context context) {
        //加载opencv的C库
        OpenCVLoader.initDebug();
        openCVJni.initFile(context);
    }

    /**
     * GESTURE creates the gesture library instance once; FACE_MODEL and BODY_MODEL reload the
     * native files and set the model; BI_ZHANG needs no work here because startDetectorThread sets
     * up the obstacle state. The mode is stored last, so the worker picks it up on its next pass.
     */
    public void init(int gesturePhoto) {
        if (gesturePhoto == GESTURE) {
            initGesture();
        } else if (gesturePhoto == FACE_MODEL || gesturePhoto == BODY_MODEL) {
            initFace(gesturePhoto);
        }
        detectorGesture = gesturePhoto;
    }

    /**
     * The null check keeps the singleton from being fetched and initialised again when the mode
     * switches back to GESTURE.
     */
    private void initGesture() {
        if (mGesture == null) {
            mGesture = ZHThinkjoyGesture.getInstance(mContext);
            mGesture.init();
        }
    }

    private void initFace(int model) {
        openCVJni.initOpencvFile();
        openCVJni.SetModel(model);
    }

    /**
     * Maps a view-space tap back to frame pixels, the inverse of the ratio scaling applied to
     * results: with a width ratio of 2, a tap at x = 300 becomes 150 before it reaches SetInixy.
     */
    public void setClickXY(float detcX, float detcY) {
        int dedcX = (int) (detcX / mWidthRatio);
        int dedcY = (int) (detcY / mHeightRatio);
        openCVJni.SetInixy(dedcX, dedcY);//dr,dc是预览或者图片改变的那个，数据得改变

    }

    public void setDetectorCallBack(DetectorCallBack detectorCallBack) {
        this.detectorCallBack = detectorCallBack;
    }

    /**
     * A full queue (3 frames) is emptied before the new frame goes in. With frames A, B and C
     * waiting, adding D leaves only D, so put does not block a single producer.
     */
    public void addData(Bitmap bitmap) {
        if (bitmapFrameList.size() > 2) {
            bitmapFrameList.clear();
        }
        try {
            bitmapFrameList.put(bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same drop-the-backlog rule as the Bitmap version, for raw frames read when streamType is 1.
     */
    public void addData(byte[] data) {
        if (yuvFrameList.size() > 2) {
            yuvFrameList.clear();
        }
        try {
            yuvFrameList.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * True for FACE_MODEL as well as BODY_MODEL, since both run through the same openCVJni
     * face-and-palm path.
     */
    public boolean isBody() {
        return detectorGesture == BODY_MODEL || detectorGesture == FACE_MODEL;
    }

    public boolean isGesture() {
        return detectorGesture == GESTURE;
    }

    public boolean isBiZhang() {
        return detectorGesture == BI_ZHANG;

    }

    /**
     * Set this before startDetectorThread: it reads dataWidth to choose the obstacle setup, and
     * the byte-frame paths use both sizes to build each Mat.
     */
    public void setDataResolution(int dataWidth, int dataHeight) {
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
    }

    public void setRatio(float mWidthRatio, float mHeightRatio) {
        this.mWidthRatio = mWidthRatio;
        this.mHeightRatio = mHeightRatio;
    }

    public boolean isRunning() {
        return detectorRunning;
    }

    /**
     * Clears the flag before taking biZhangLock. If the worker is inside biZhangStabMat this waits
     * for it; afterwards the worker rechecks the flag under the same lock and skips the native
     * call, so no frame reaches the freed state.
     */
    public void release() {
        detectorRunning = false;
        yuvFrameList.clear();
        bitmapFrameList.clear();
        synchronized (biZhangLock) {
            openCVJni.biZhangStabRelease();
        }
    }

    /**
     * Last time an obstacle sound played, in elapsedRealtime milliseconds; at 0 the first warning
     * after boot plays at once.
     */
    long lastTime = 0;

    /**
     * A second call while the worker runs returns early, so only one worker thread exists at a
     * time.
     */
    public void startDetectorThread() {

        if (detectorRunning) {
            return;
        }
        // Re-arms gesture triggers so the first qualifying gesture of this run can broadcast
        // again.
        gestureSuccess = false;
        // 初始化避障检测参数
        if (dataWidth == 640) {
            openCVJni.biZhangInit(1, 1.2, 0.15, 0.6, false);
        } else {
            openCVJni.biZhangInit(2, 1.2, 0.15, 0.6, false);
        }

        // The obstacle state is set up on every start, with first argument 1 for 640-pixel-wide
        // frames and 2 otherwise; the other arguments are fixed.
        detectorRunning = true;
        new Thread(new Runnable() {

            @Override

            public void run() {

                // The flag is set before the thread starts, so isRunning reports true at once.
                // release clears it, and the loop exits at its next check.
                // The counters live in the thread, so every start begins from zero. Fist and
                // finger share lastVideoTime; the V sign uses lastPhotoTime.
                int fistTime =0;
                int fingerTime =0;
                int yeahTime =0;
                // Each pass handles at most one frame. When the queue is empty it sleeps 10 ms and
                // rechecks the flag, so release stops an idle worker within about that time.
                while (detectorRunning) {
                    long startTime=System.currentTimeMillis();
                    if (detectorGesture == GESTURE) {
                        mGestureInfos.clear();
                        //视频获取矩形方法
                        if (streamType == 0) {
                            Bitmap poll;
                            if (bitmapFrameList.isEmpty()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                // poll can still return null if release empties the queue between
                                // isEmpty and poll, hence the second check.
                                poll = bitmapFrameList.poll();
                                if (poll == null) {
                                    continue;
                                }
                            }
                            //获取手势数据
                            mGesture.gestureDetect(poll, mGestureInfos);

                        } else if (streamType == 1) {
                            if (yuvFrameList.isEmpty()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                byte[] poll = yuvFrameList.poll();
                                if (poll == null) {
                                    continue;
                                }
                                //获取手势数据
                                mGesture.gestureDetect(poll, 1, dataWidth, dataHeight, mGestureInfos);
                            }
                        }
                        // 识别结果 mGestureInfos
                        if (mGestureInfos.size() > 0) {
                            // Cleared only when this frame has results; on a frame with none the
                            // list keeps the previous rectangles.
                            mRects.clear();
                            GestureInfo tmpGesture;
                            for (int i = 0; i < mGestureInfos.size(); i++) {
                                //获取手势矩形
                                tmpGesture = mGestureInfos.get(i);
                                //根据手势做出相应的响应
                                switch (tmpGesture.type) {
                                    // Types 0 and 4 only drive following and leave every trigger
                                    // counter unchanged.
                                    case 0:
                                    case 4:
                                        Rect followRect = new Rect();
                                        // gestureRectangle[0] gives the left and top corner and
                                        // [1] the right and bottom, each scaled to view
                                        // coordinates.
                                        followRect.set(
                                                (int) (tmpGesture.gestureRectangle[0].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[0].y * mHeightRatio),
                                                (int) (tmpGesture.gestureRectangle[1].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[1].y * mHeightRatio));
                                        if (follow && detectorCallBack != null) {
                                            detectorCallBack.onFollowRects(followRect);
                                        }
                                        break;
                                    case 1:
                                        Rect palm = new Rect();
                                        palm.set(
                                                (int) (tmpGesture.gestureRectangle[0].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[0].y * mHeightRatio),
                                                (int) (tmpGesture.gestureRectangle[1].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[1].y * mHeightRatio));
                                        // Type 1 rectangles are always added for display, but in
                                        // follow mode they are sent as the follow target instead
                                        // of counting toward a video trigger.
                                        mRects.add(palm);
                                        if (follow) {
                                            if (detectorCallBack != null) {
                                                detectorCallBack.onFollowRects(palm);
                                            }
                                        } else if (gesturePhoto) {
                                            // A hit counts only if it is less than 400 ms after
                                            // the last one (or the first ever) and photos are
                                            // enabled. Otherwise the counter drops to 0, and this
                                            // hit is not counted.
                                            if (isFastDouble(400, lastVideoTime) && enablePhoto) {
                                                if(fistTime >3){
                                                    // Once set, the latch stops more broadcasts until
                                                    // setGestureSuccess(false) or a restart, while the
                                                    // counter keeps cycling.
                                                    if(!gestureSuccess) {
                                                        gestureSuccess = true;
                                                        Intent intent = new Intent();
                                                        intent.setAction("com.jieli.dv.running2_take_video");
                                                        intent.putExtra("com.jieli.dv.running2_stop_video", 0);
                                                        mContext.sendBroadcast(intent);
                                                    }
                                                    // Reset then increment leaves the counter at 1, so
                                                    // the next trigger needs four more quick hits after
                                                    // this one.
                                                    fistTime=0;
                                                }
                                                fistTime+=1;
                                            }else{
                                                fistTime=0;
                                            }
                                            // Stamped on every type 1 hit in photo mode, so the
                                            // 400 ms gap is always measured from the most recent
                                            // hit.
                                            lastVideoTime =System.currentTimeMillis();
                                        }
                                        break;
                                    case 2:
                                        Rect gesturef = new Rect();
                                        gesturef.set(
                                                (int) (tmpGesture.gestureRectangle[0].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[0].y * mHeightRatio),
                                                (int) (tmpGesture.gestureRectangle[1].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[1].y * mHeightRatio));
                                        //如果是手指跟随，
                                        if (follow && detectorCallBack != null) {
                                            detectorCallBack.onFollowRects(gesturef);
                                        }
                                        //如果是手指拍照/录像，判断
                                        if (gesturePhoto) {
                                            // Type 2 rectangles join the displayed list only in
                                            // photo mode, while following works in either mode.
                                            mRects.add(gesturef);
                                            // Same five-quick-hits rule as type 1, counted
                                            // separately in fingerTime but sharing the same
                                            // lastVideoTime stamp and the same video broadcast.
                                            if (isFastDouble(400, lastVideoTime) && enablePhoto) {
                                                if(fingerTime >3){
                                                    if(!gestureSuccess) {
                                                        gestureSuccess = true;
                                                        Intent intent = new Intent();
                                                        intent.setAction("com.jieli.dv.running2_take_video");
                                                        intent.putExtra("com.jieli.dv.running2_stop_video", 0);
                                                        mContext.sendBroadcast(intent);
                                                    }
                                                    fingerTime=0;
                                                }
                                                fingerTime+=1;
                                            }else{
                                                fingerTime=0;
                                            }
                                            lastVideoTime =System.currentTimeMillis();
                                        }
                                        break;
                                    // Type 3 follows the same pattern but sends a take-photo
                                    // broadcast.
                                    case 3:
                                        Rect gesture = new Rect();
                                        gesture.set(
                                                (int) (tmpGesture.gestureRectangle[0].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[0].y * mHeightRatio),
                                                (int) (tmpGesture.gestureRectangle[1].x * mWidthRatio),
                                                (int) (tmpGesture.gestureRectangle[1].y * mHeightRatio));
                                        //如果是手指跟随，
                                        if (follow && detectorCallBack != null) {
                                            detectorCallBack.onFollowRects(gesture);
                                        }
                                        //如果是比耶拍照，判断
                                        if (gesturePhoto) {
                                            mRects.add(gesture);
                                            // Example: hits at 0, 300, 600, 900 and 1200 ms give
                                            // yeahTime 1 to 4; the hit at 1500 ms sees 4 >
                                            // YEAH_MAX and fires, and yeahTime ends at 1.
                                            if (isFastDouble(400, lastPhotoTime) && enablePhoto) {
                                                if(yeahTime >YEAH_MAX){
                                                    if(!gestureSuccess) {
                                                        gestureSuccess = true;
                                                        Intent intent = new Intent();
                                                        intent.setAction("com.jieli.dv.running2_take_photo");
                                                        mContext.sendBroadcast(intent);
                                                    }
                                                    yeahTime=0;
                                                }
                                                yeahTime+=1;
                                            }else{
                                                yeahTime=0;
                                            }
                                            lastPhotoTime =System.currentTimeMillis();
                                        }

                                        break;
                                    // Any type outside 0 to 4 resets all three counters, breaking
                                    // a run of hits.
                                    default:
                                        fingerTime=0; fistTime=0; yeahTime=0;
                                        break;
                                }
                            }
                            // Sent once per frame after all gestures are handled, and never in
                            // follow mode, where the rectangles went to onFollowRects instead.
                            if (detectorCallBack != null&&!follow) {
                                detectorCallBack.onDetectionRects(mRects);
                            }
                        } else {//没有手势矩阵
                            // A frame with no gestures breaks every run, so triggers need hits on
                            // back-to-back processed frames.
                            fistTime=0; fingerTime=0; yeahTime=0;
                            if (detectorCallBack != null && follow) {
                                detectorCallBack.onNoTarget();
                            }
                        }
                    } else if (detectorGesture == FACE_MODEL || detectorGesture == BODY_MODEL) {

                        // Stays null when no frame was read, and the null check below then skips
                        // to the next pass without a callback.
                        String data = null;

                        if (streamType == 0) {
                            Bitmap bitmap;
                            if (bitmapFrameList.isEmpty()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                bitmap = bitmapFrameList.poll();
                                if (bitmap == null) {
                                    continue;
                                }
                                Mat mat = new Mat();
                                Utils.bitmapToMat(bitmap, mat);
                                // The Bitmap is RGBA, so it is reduced to one grey channel before
                                // the native detector sees it.
                                Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
                                data = openCVJni.DeteFaceAndPlam(mat.nativeObj);
                                mat.release();

                            }

                        } else if (streamType == 1) {
                            if (yuvFrameList.isEmpty()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                // Created before polling, so the null branch must release it to
                                // free the native memory.
                                Mat mat = new Mat();
                                byte[] poll = yuvFrameList.poll();
                                if (poll == null) {
                                    mat.release();
                                    continue;
                                }
                                // MatUtil.getMat fills the Mat in place from the raw frame, using
                                // the size set by setDataResolution.
                                MatUtil.getMat(poll, dataWidth, dataHeight, mat.nativeObj);
                                data = openCVJni.DeteFaceAndPlam(mat.nativeObj);
                                mat.release();

                            }

                        }

                        // 识别结果：x:y:宽:高:类型，多个以---分隔

                        if (data == null) {

                            continue;
                        } else if (!data.isEmpty()) {
                            // Example: "10:20:30:40:R" with both ratios 2 gives Rect(20, 40, 80,
                            // 120), since right is (x + width) times the ratio and bottom is (y +
                            // height) times the ratio.
                            String[] dataArray = data.split("---");
                            // Cleared only when the string is non-empty, so an empty result leaves
                            // the previous rectangles in the list.
                            mRects.clear();
                            for (int i = 0; i < dataArray.length; i++) {
                                String[] rect = dataArray[i].split(":");
                                Rect faceOrPlam = new Rect();
                                faceOrPlam.set(
                                        (int) (Integer.parseInt(rect[0]) * mWidthRatio),
                                        (int) (Integer.parseInt(rect[1]) * mHeightRatio),
                                        (int) ((Integer.parseInt(rect[0]) + Integer.parseInt(rect[2])) * mWidthRatio),
                                        (int) ((Integer.parseInt(rect[1]) + Integer.parseInt(rect[3])) * mHeightRatio));

                                // Index 4 must exist; fewer than five colon fields, or a
                                // non-number, throws out of run and ends the thread.
                                String type = rect[4];

                                // "G" entries go to onFollowRects whatever the follow flag is;
                                // entries of any type other than "G" or "R" are ignored.
                                if (type.equals("G")) {
                                    if (detectorCallBack != null) {
                                        detectorCallBack.onFollowRects(faceOrPlam);
                                    }

                                } else if (type.equals("R")) {
                                    mRects.add(faceOrPlam);
                                    // Called after each "R" entry, not once per frame, so two "R"
                                    // entries give two calls, with one and then two rectangles.
                                    if (detectorCallBack != null) {
                                        detectorCallBack.onDetectionRects(mRects);
                                    }
                                }
                            }
                        } else {

                            // An empty string means nothing was found; only a following caller
                            // hears about it.
                            if (detectorCallBack != null && follow) {
                                detectorCallBack.onNoTarget();
                            }
                        }
                    } else if (detectorGesture == BI_ZHANG) {
                        // Allocated before the queue check, so each early exit below releases it
                        // first.
                        Mat mat = new Mat();
                        if (streamType == 0) {
                            Bitmap bitmap;
                            if (bitmapFrameList.isEmpty()) {
                                mat.release();
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            } else {
                                bitmap = bitmapFrameList.poll();
                                if (bitmap == null) {
                                    mat.release();
                                    continue;
                                }
                                Utils.bitmapToMat(bitmap, mat);

                                // An empty Mat after conversion is skipped rather than passed to
                                // the native check.
                                if (mat.empty()) {
                                    mat.release();
                                    continue;
                                }

                            }

                        } else if (streamType == 1) {
                            if (yuvFrameList.isEmpty()) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mat.release();
                                continue;
                            } else {

                                byte[] poll = yuvFrameList.poll();
                                if (poll == null) {
                                    mat.release();
                                    continue;
                                }
                                MatUtil.getMat(poll, dataWidth, dataHeight, mat.nativeObj);
                                if (mat.empty()) {
                                    mat.release();
                                    continue;
                                }
                            }

                        }
                        int result;
                        // The flag is checked again inside the lock, so a frame that was already
                        // read when release ran never reaches biZhangStabMat after
                        // biZhangStabRelease.
                        synchronized (biZhangLock) {
                            if (!detectorRunning) {
                                mat.release();
                                continue;
                            }
                            result = openCVJni.biZhangStabMat(mat.nativeObj);
                        }
                        mat.release();
                        // 1 and 0 each build their own run and clear the other; any other value
                        // clears both, so only an unbroken run counts.
                        if (result==1) {
                            biZhangTime++;
                            biZhangTimeFalse=0;
                        } else if (result==0) {
                            biZhangTime=0;
                            biZhangTimeFalse++;
                        } else {
                            biZhangTime=0;
                            biZhangTimeFalse=0;
                        }
                        // A positive result is reported from the second 1 in a row onward, on
                        // every frame, while a clear result needs three 0s in a row
                        // (biZhangTimeFalse > 2).
                        if (biZhangTime > 1) {
                            // Checked again because release may have run during the native call;
                            // once stopped, no sound or positive callback follows.
                            if(detectorRunning) {
                                long currentThreadTimeMillis = SystemClock.elapsedRealtime();
                                // SystemClock.elapsedRealtime counts wall time since boot, so the
                                // 1200 ms gap between sounds is real time.
                                if(currentThreadTimeMillis - lastTime>1200){
                                    // Plays at most once per 1200 ms even though the callback
                                    // fires on every positive frame.
                                    SoundPoolHelper.getInstance().play(3);
                                    lastTime = currentThreadTimeMillis;
                                }

                                if (detectorCallBack != null)
                                    detectorCallBack.onBiZhangResult(true);
                            }
                        } else if(biZhangTimeFalse>2) {
                            if (detectorCallBack != null)
                                detectorCallBack.onBiZhangResult(false);
                        }
                    }

                }

            }

        }).start();

    }
    /**
     * Uses wall-clock time. With lastClickTime = 1000 and diff = 400, a call at 1350 returns true
     * and a call at 1400 returns false; lastClickTime = 0 always returns true.
     */
    private boolean isFastDouble(int diff,long lastClickTime) {
        long time = System.currentTimeMillis();


        if (lastClickTime==0){

            return true;
        }

        long timeD = time - lastClickTime;

        return timeD < diff;

    }


    public boolean isGesturePhoto() {
        return gesturePhoto;
    }


    /**
     * Turning photo mode on turns following off; turning it off leaves following unchanged.
     */
    public void setGesturePhoto(boolean gesturePhoto) {
        this.gesturePhoto = gesturePhoto;
        if(follow&&gesturePhoto){
            follow =false;
        }
    }

    public boolean isFollow() {
        return follow;
    }

    /**
     * Mirror of setGesturePhoto: turning following on clears photo mode, so the two are never both
     * true.
     */
    public void setFollow(boolean follow) {
        if(follow&&gesturePhoto){
            gesturePhoto =false;
        }
        this.follow = follow;
    }

    /**
     * While false, every gesture hit resets its counter, so the five-hit run restarts when photos
     * are enabled again.
     */
    public void setEnablePhoto(boolean enablePhoto) {
        this.enablePhoto = enablePhoto;
    }

    public void setMinArea(double minArea) {
        this.minArea = minArea;
    }

    public void setBiZhangScale(double biZhangScale) {
        this.biZhangScale = biZhangScale;
    }

    /**
     * Passing false re-arms broadcasts after a trigger without restarting the thread.
     */
    public void setGestureSuccess(boolean gestureSuccess) {
        this.gestureSuccess = gestureSuccess;
    }

    /**
     * Every method is called on the detector thread, not the caller's thread, so implementations
     * that touch views must hand work over to the UI thread.
     */
    public interface DetectorCallBack {

        /**
         * 以粗框的形式翻译所检测的手势||跟随|
         */
        void onDetectionRects(List<Rect> rect);

        /**
         * 获取跟随的矩形／坐标
         */
        void onFollowRects(Rect rect);

        /**
         * 没有目标
         */
        void onNoTarget();

        /**
         * 避障结果
         */

        void onBiZhangResult(boolean b);
    }
}
