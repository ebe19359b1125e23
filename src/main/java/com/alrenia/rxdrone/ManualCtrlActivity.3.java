package com.alrenia.rxdrone;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.Util.protocol.ProtocolBase;
import com.fh.beans.StreamInfo;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.FlyCommand;
import com.fh.util.MyApplication;
import com.fh.util.ToastUtils;
import com.fh.util.ZoomImageThread;
import com.fh.util.ZoomJpgThread;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.service.CommunicationService;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.RectView;
import com.alrenia.widget.RockerBgView;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.nortavel.openCVJni;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.daldanex.utils.VideoManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
    int downTIme = 0;
    int totalTimeD = 10;

    private Handler mHandler;
    private PackageInfo info;
    private int operationgMode;
    private RockerBgView leftRudder_hide;
    private float xLeftEvent, yLeftEvent;
    private boolean sendFlag, online, rightmode, isHold;
    private ProtocolBase mProtocolBase;
    private MyProgressBar download_progress;

    //播放视频
    private AVPlayer mAVPlayer;
    private CommandHub mCommandHub;

    //@画面缩放
    private ZoomImageThread mZoomImageThread;
    private ExecutorService mExecutorService;
    private TextView tvFPS;
    private MjpegView mjpegView;
    private RectView mRectView;
    private Handler workHandler;
    private HandlerThread sendThread;
    //下载部分common
    private int downloadSpeed = 750;
    private String savePhotoName, lastFileName;
    private Handler.Callback handlerCallback;

    //gesture

    public MainApplication mApplication;

    private Bitmap mBitmap;
    private Mat mMat, mMatGray;
    private BitmapFactory.Options mOptions;
    private boolean candete, Recording;
    private int frameCount, addFrameCount;
    private float mWidthRatio, mHeightRatio;
    private ZHThinkjoyGesture mGesture;
    private IActionListener<StreamInfo> mIActionListener;
    private Runnable runnable_save_video;
    List<GestureInfo> mGestureInfos;
    List<Rect> mRects;
    Rect mRect, palmRect;
    private boolean mDetectionHand, mDetectionFace;
    String color, colorG;
    private int mWheelRadius;
    private boolean flyMode, followPalm, palmVideo;


    private void showDownload() {
        // The bar runs from 0 to totalTimeD steps. downloadRunnable first fires after 750 ms.
        downTIme = 0;
        download_progress.setVisibility(View.VISIBLE);
        download_progress.setMax(totalTimeD); //设置进度条比例
        download_progress.setProgress(0);
        downloadSpeed = 750;
        mHandler.postDelayed(downloadRunnable, downloadSpeed); //延时更新进度
    }

    public void onMountState(String state, final String msg) {
        switch (state) {
            //sdcard存在
            case "1":
                mApplication.setSdcardExist(true);
                ToastUtils.show(mApplication.getString(R.string.sdcard_online));
                break;
            //sdcard不存在
            case "0":
                mApplication.setSdcardExist(false);
                break;
            case "-1":
                break;
            default:
                break;
        }
    }

    /**
     * 保存播放状态
     */
    private void savePlayState() {
        if (mAVPlayer != null) {
            // Both stream states are recorded so they can be read back from the application later.
            mApplication.setFrontLastState(mAVPlayer.isFrontStreamPlaying());
            mApplication.setRearLastState(mAVPlayer.isRearStreamPlaying());
        }
    }

    /**
     * 保存图片线程
     */
    private void startZoomJpegThread(byte[] data, String path, String name, int width, int height) {
        // The pool is created lazily with five threads and is reused for every saved photo.
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(5);
        }
        // An empty name, or the same name as the last save, is ignored so that one frame is not
        // written twice. The name is recorded before the submit, so a failed save is not retried
        // under that name.
        if (TextUtils.isEmpty(name) || name.equals(lastFileName)) {
            return;
        }
        lastFileName = name;
        if (!mExecutorService.isShutdown()) {
            mExecutorService.submit(new ZoomJpgThread(data, path, name, width, height, new IActionListener<String>() {
                @Override
                public void onSuccess(String path) {
                    Dbug.w("PreviewActivityTAG", "zoom jpeg ok. save file path : " + path);
                    FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(path), "image/jpeg");
                    // The toast is posted through mHandler. If mHandler is null, the file is still
                    // saved but no toast is shown.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), savePhotoName, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, String message) {
                    Dbug.e("PreviewActivityTAG", "zoom jpeg failed. code : " + code + ", message : " + message);
                }
            }));
        }
    }

    /**
     * 开启缩放线程
     */
    private void startZoomImgThread(int width, int height) {
        // Any running zoom thread is stopped first so that only one is active. The frame counters
        // restart for the new thread.
        stopZoomImgThread();
        if (mZoomImageThread == null) {
            mZoomImageThread = new ZoomImageThread(width, height, mIActionListener);
            frameCount = 0;
            addFrameCount = 0;
            mZoomImageThread.start();
        }
    }

    /**
     * 添加缩放数据
     */
    private void addZoomData(StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo.getData() == null) {
            return;
        }
        if (mZoomImageThread != null) {
            // Only frames that the zoom thread accepts are counted.
            if (mZoomImageThread.addData(streamInfo)) {
                addFrameCount++;
            }
            Dbug.w("PreviewActivityTAG", "zoom addZoomData : addFrameCount =" + addFrameCount);
        }
    }

    /**
     * 关闭缩放线程
     */
    private void stopZoomImgThread() {
        if (mZoomImageThread != null) {
            mZoomImageThread.stopThread();
            mZoomImageThread = null;
        }
    }

    public void saveVideo() {
        // Each call starts a new thread, but only while no recording is in progress.
        if (!Recording) {
            new Thread(runnable_save_video).start();
        }
    }

    /**
     * The flag check means a second call never starts a second detection thread. The thread runs
     * until mDetectionHand is set to false, and then clears the overlay.
     */
    private void startDetection() {
        if (mDetectionHand) {
            return;
        }
        mDetectionHand = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int type;
                while (mDetectionHand) {
                    if (mBitmap != null) {
                        mGestureInfos.clear();
                        mGesture.gestureDetect(mBitmap, mGestureInfos);
                        if (mGestureInfos.size() > 0) {
                            // Only the first detected gesture drives the overlay and the commands.
                            // The others are only logged.
                            GestureInfo main = mGestureInfos.get(0);
                            for (int i = 0; i < mGestureInfos.size(); i++) {
                                GestureInfo info = mGestureInfos.get(i);
                                Dbug.i("akakak", mGestureInfos.size() + "=" + i + ",type:" + info.type + ",xy:" + info.gestureRectangle[0].x + " " + info.gestureRectangle[0].y);
                                if (info.type == 1 || info.type == 3) {
                                    Dbug.i("akakak", "gogo--" + i);
                                }
                            }
                            type = main.type;
                            switch (type) {
                                case 0:
                                    mRect.set(0, 0, 0, 0);
                                    break;
                                case 1:
                                    // Detector coordinates are scaled to view coordinates. For
                                    // example, with mWidthRatio 2.0 and mHeightRatio 1.5, a corner
                                    // at (100, 50) is drawn at (200, 75).
                                    mRect.set((int) (main.gestureRectangle[0].x * mWidthRatio), (int) (main.gestureRectangle[0].y * mHeightRatio), (int) (main.gestureRectangle[1].x * mWidthRatio), (int) (main.gestureRectangle[1].y * mHeightRatio));
                                    // candete is cleared after one broadcast, so only one capture
                                    // is sent until it is set again. isFastDoubleClick(1000) also
                                    // drops a trigger that comes within a second of the previous
                                    // one.
                                    if (palmVideo && candete) {
                                        if (!AppUtils.isFastDoubleClick(1000)) {
                                            candete = false;
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction("gesture_takevideo");
                                            sendBroadcast(sendIntent);
                                        }
                                    }
                                    if (followPalm) {
                                        // Pending message 1 on the send thread is cancelled so it
                                        // cannot act after this newer palm position is sent.
                                        workHandler.removeMessages(1);
                                        palmRect.set(mRect);
                                        sendFollowData(palmRect);
                                    }
                                    break;
                                case 2:
                                    // When not following, type 2 leaves mRect unchanged, so the
                                    // previous rectangle stays on screen.
                                    if (followPalm) {
                                        mRect.set((int) (main.gestureRectangle[0].x * mWidthRatio), (int) (main.gestureRectangle[0].y * mHeightRatio), (int) (main.gestureRectangle[1].x * mWidthRatio), (int) (main.gestureRectangle[1].y * mHeightRatio));
                                        palmRect.set(mRect);
                                        sendFollowData(palmRect);
                                    }
                                    break;
                                case 3:
                                    // While following, type 3 does not move the rectangle. It can
                                    // still trigger a photo broadcast.
                                    if (!followPalm) {
                                        mRect.set((int) (main.gestureRectangle[0].x * mWidthRatio), (int) (main.gestureRectangle[0].y * mHeightRatio), (int) (main.gestureRectangle[1].x * mWidthRatio), (int) (main.gestureRectangle[1].y * mHeightRatio));
                                    }
                                    if (palmVideo && candete) {
                                        if (!AppUtils.isFastDoubleClick(1000)) {
                                            candete = false;
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction("gesture_take");
                                            sendBroadcast(sendIntent);
                                        }
                                    }
                                    break;
                                case 4:
                                    mRect.set(0, 0, 0, 0);
                                    break;
                                default:
                                    mRect.set(0, 0, 0, 0);
                                    break;
                            }
                        } else {
                            mRect.set(0, 0, 0, 0);
                        }
                    } else {
                        continue;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(mRect);
                        }
                    });
                }
                mRect.set(0, 0, 0, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRectView.setValue(mRect);
                    }
                });
            }
        }).start();
    }

    private void startDetectionFace() {
        if (mDetectionFace) {
            return;
        }
        mDetectionFace = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mDetectionFace) {
                    if (mBitmap != null) {
                        // Face and palm detection only runs when the camera type is 0. For any
                        // other type the thread checks again every 2 seconds.
                        if (mApplication.getDeviceSettingInfo().getCameraType() != 0) {
                            SystemClock.sleep(2000);
                            continue;
                        }
                        if (mMat == null) {
                            SystemClock.sleep(10);
                            continue;
                        }
                        Utils.bitmapToMat(mBitmap, mMat);
                        Imgproc.cvtColor(mMat, mMatGray, Imgproc.COLOR_RGBA2GRAY);
                        // The result string holds entries split by "---", each written as
                        // "x:y:w:h:C". An empty string means nothing was found.
                        String string = openCVJni.DeteFaceAndPlam(mMatGray.nativeObj);
                        if (string == null) {
                            continue;
                        }
                        mRects.clear();
                        if (string.isEmpty()) {
                            // With nothing found, message 1 is queued after 180 ms and one empty
                            // rectangle is drawn so the overlay is cleared.
                            workHandler.sendEmptyMessageDelayed(1, 180);
                            mRects.add(new Rect(0, 0, 0, 0));
                        } else {
                            Dbug.i("Rects", "Rects-" + string);
                            String[] split = string.split("---");
                            for (int i = 0; i < split.length; i++) {
                                String[] split1 = split[i].split(":");
                                Rect rect = new Rect();
                                // Width and height are added to the origin before scaling. For
                                // example, "10:20:30:40:G" with both ratios at 2.0 gives the rect
                                // (20, 40, 80, 120).
                                rect.set((int) (Integer.parseInt(split1[0]) * mWidthRatio), (int) (Integer.parseInt(split1[1]) * mHeightRatio), (int) ((Integer.parseInt(split1[0]) + Integer.parseInt(split1[2])) * mWidthRatio), (int) ((Integer.parseInt(split1[1]) + Integer.parseInt(split1[3])) * mHeightRatio));
                                Dbug.i("Rects", "Rects--" + rect.toString());
                                // color ends up holding the letter of the last entry, and that
                                // letter is what is passed to the overlay.
                                color = split1[4];
                                if (color.equals("G")) {
                                    // Once a green entry has been seen, colorG stays "G" in this
                                    // method. From then on, non-green entries are not drawn.
                                    colorG = "G";
                                    mRects.add(rect);
                                    sendFollowData(rect);
                                } else {
                                    if (!colorG.equals("G")) {
                                        //非绿框不需要跟随
                                        mRects.add(rect);
                                    } else {
                                        // A non-green entry that comes after a green one is not
                                        // drawn. Instead it queues message 1 after 10 ms.
                                        workHandler.sendEmptyMessageDelayed(1, 10);
                                    }
                                }
                            }
                        }
                    } else {
                        SystemClock.sleep(10);
                        continue;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(mRects, color);
                        }
                    });
                }
                mRect.set(0, 0, 0, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRectView.setValue(mRect);
                    }
                });
            }
        }).start();
    }

    public void initSocket() {
        // The service is only asked with command 1 when the command socket is not already active.
        if (!CommandHub.getInstance().isActive()) {
            sendCommandToService(1);
        }
    }

    public void sendCommandToService(int commandFlag) {
        // Commands are dropped while the application is in the background.
        if (mApplication.isBackground()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", commandFlag);
        MainApplication.sendToService(this, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because a
        // window feature cannot be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_ctrl);
        MyApplication.getInstance().addActivity(this);
        getEditor();
        online = getIntent().getBooleanExtra("online", false);
        isHold = getIntent().getBooleanExtra("hold_mode", true);
        if (online) {
            mProtocolBase = ProtocolBase.getInstance(MainApplication.PROTOCOL_PLANE);
            mProtocolBase.setOnProtocolCallBack(new OnProtocolCallBack() {
                @Override
                public void onTakePhoto() {
                    //拍摄图片
                }

                @Override
                public void onTakeVideo(boolean result, boolean isStart) {
                    //拍摄视频
                }
            });
            initSocket();
        }

        mApplication = (MainApplication) getApplication();
        mAVPlayer = new AVPlayer();
        Dbug.openOrCloseDebug(false);

        // The player listens on local port 2224. If the socket cannot be created, only a toast is
        // shown and the player never listens. If startListening throws, the error is printed and
        // onCreate carries on.
        if (mAVPlayer.createSocket(2224, -1, "", 2)) {
            mAVPlayer.setQueueMax(1, 30, 256);
            try {
                mAVPlayer.startListening();
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), "初始化play失败", Toast.LENGTH_LONG).show();
        }
        mCommandHub = CommandHub.getInstance();
        tvFPS = findViewById(R.id.text_view);
        initComm();
        playInit();
        sendFlag = true;
        initView();
        visibleView();
        setTrim();
        AppUtils.isPad(this);
        sendThread = new HandlerThread("sendData");
        sendThread.start();
        // Messages sent to workHandler are handled on the "sendData" thread by handlerCallback.
        // The thread has to be started first so that getLooper returns a live looper.
        workHandler = new Handler(sendThread.getLooper(), handlerCallback);
        mGesture = ZHThinkjoyGesture.getInstance(this);
        mGesture.init();
        mOptions = new BitmapFactory.Options();
        mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        initFile();
        visibleTip();
        tranRudderInit();
        mjpegView.setVr(false);
        initFlyMode();
    }

    public void initOpencvMode(int mode) {
        openCVJni.SetModel(mode);
    }

    public boolean rectTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!flyMode) {
                    // This is the inverse of the overlay scaling, turning a touch into detector
                    // coordinates. For example, a touch at (200, 75) with ratios 2.0 and 1.5
                    // becomes (100, 50). It is only sent when not in fly mode.
                    openCVJni.SetInixy((int) (event.getX() * 1.0 / mWidthRatio), (int) (event.getY() * 1.0 / mHeightRatio));
                    Dbug.i("PreviewActivityTAG", "myTouch_one====: x:" + (int) (event.getX() * 1.0 / mWidthRatio) + ",y:" + (int) (event.getY() * 1.0 / mHeightRatio));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "结束位置one：(" + event.getX() + "," + event.getY());
                break;
            default:
                break;
        }
        // The event is always consumed, so views underneath never receive these touches.
        return true;
    }

    public boolean rudderLTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + event.getX() + ",y:" + event.getY());
                if (flyMode) {
                    if (operationgMode == 3) {
                        Dbug.i("PreviewActivityTAG", "rudderLTouch_D11: x:" + event.getX() + ",y:" + event.getY());
                        // The wheel is only moved when the touch is at least two thirds of the
                        // radius away from the top, bottom and left edges. Integer division
                        // applies: a radius of 100 gives a margin of 66.
                        if (event.getY() > mWheelRadius * 2 / 3 && event.getY() < MainApplication.screenHeight - mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3) {
                            Dbug.i("PreviewActivityTAG", "rudderLTouch_D111: x:" + event.getX() + ",y:" + event.getY());
                            setLeftWheelPosition(event.getX(), event.getY());
                            // The stored offset makes later moves relative to the wheel's top-left
                            // corner. For example, a press at (300, 200) with radius 100 gives an
                            // offset of (200, 100).
                            xLeftEvent = event.getX() - mWheelRadius;
                            yLeftEvent = event.getY() - mWheelRadius;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                Dbug.i("PreviewActivityTAG", "实时位置L：(" + event.getX() + "," + event.getY());
                leftRudder_hide.onTouchHide(event.getX() - xLeftEvent, event.getY() - yLeftEvent);
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "rudderLTouch_U：(" + event.getX() + "," + event.getY());
                if (rightmode) {
                    // When the stick is released, two messages go to the send thread. The pair
                    // used depends on rightmode.
                    workHandler.sendEmptyMessage(20);
                    workHandler.sendEmptyMessage(21);
                } else {
                    workHandler.sendEmptyMessage(22);
                    workHandler.sendEmptyMessage(23);
                }
                leftRudder_hide.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
        return true;
    }
}
