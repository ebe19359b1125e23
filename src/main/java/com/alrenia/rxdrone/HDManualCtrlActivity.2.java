package com.alrenia.rxdrone;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Util.AmapLocationManager;
import com.Util.FileUtil;
import com.Util.WifiHelper;
import com.Util.ble.BluetoothEventListener;
import com.Util.ble.BluetoothHelper;
import com.Util.ble.StreamingCtrlManager;
import com.Util.ble.WatchManager;
import com.Util.net.OtaService;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.BufChangeHex;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.OnUSBCallBack;
import com.fh.util.ProtocolOfGPS;
import com.fh.util.ProtocolOfQZ;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.bean.ScanDevice;
import com.alrenia.bean.map.RxLngLat;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.widget.DetectorThread;
import com.alrenia.widget.FFmpegDecodeThread;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.MyCountTimer;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.RectView;
import com.alrenia.widget.StabImageThread;
import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.IMediaController;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.task.IGpsListener;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.yang.camera.TouchRenderHelper;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Manual control screen: shows the live stream over WiFi or BLE, sends stick packets, and handles
 * photos, recording, panorama and camera switching.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

    /**
     * Read once from system resources, and used to turn pan distances into density-independent
     * steps.
     */
    private static final float sDensity = Resources.getSystem().getDisplayMetrics().density;

    ImageView bat_warnning;
    private Bitmap bmpThumb;
    ImageView calibration;
    Button change_fix;
    ImageView con_return;
    ImageView con_roll_center;
    RelativeLayout con_tips;
    RelativeLayout con_tips1;
    TextView current_time;
    private int degreeSelf;
    DetectorThread detectorThread;
    NotifyDialog downloadNotifyDialog;
    private MyProgressBar download_progress;
    private SharedPreferences.Editor editor;
    FFmpegDecodeThread fFmpegDecodeThread;
    ImageView gesture_thum;
    private Handler hRecTime;
    ImageView img_baterry;
    private boolean isHold;
    private boolean isProjection;
    boolean isRearCamrea;
    boolean isScale;
    private boolean isSwitchCamera;
    private boolean issave;
    private float mBat;
    private boolean mBatWarning;
    private float mHeight;
    private int mHeightBase;
    ProgressBar mLoadingView;
    private ProtocolBase mProtocolBase;
    private VideoRecord mRecordVideo;
    private RectView mRectView;
    public IjkVideoView mStreamView1;
    private VideoCapture mVideoCapture;
    private int mWidthBase;
    private SeekBar musicProgress;
    ImageView palm_follow;
    ImageView record_flag;
    private boolean rightmode;
    ImageView rollView;
    private double rotationSpeed;
    private float scaleSelf;
    TextView scale_num;
    private Handler sendHandler;
    StabImageThread stabThread;
    boolean takeTestPhoto;
    ImageView takephoto;
    LinearLayout tip_bizhang;
    TextView tip_text3;
    TextView total_time;
    TextView tvRecTime;
    TextView tv_bat_warnning;
    TextView tv_baterry;
    TextView tv_height;
    ImageView tv_time;
    TextView waitting;
    private Handler workHandler;
    // 屏幕态
    private int screenRotation = 1;
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer rspCode) {
        }
    };
    private String savePathOfmpeg = "";
    private int pictureWidth;
    private int pictureHeight;
    private int dataWidth;
    private int dataHeight;
    private int rVideoWidth;
    private int rVideoHeight;
    public int MAX_VID_DURATION;
    boolean selectedMusic;
    private int secondCount;
    private int frameTotal;
    private boolean hasFix;
    private ProtocolOfGPS protocolGPS;
    private boolean isIJKPlayerOpen;
    private int mCameraType;
    private boolean isRecordPrepared;
    private boolean recordSrcData;
    private boolean isCapturePrepared;
    float scaleWidth;
    float scaleWidthOld;
    private int filterNumber;
    private int splitNumber;
    private float videoScale;
    private float videoAngle;
    int sendNull;
    private Runnable rcRunnable;
    Runnable holdRunnable;
    private Runnable thumRunnable;
    private boolean rotationSense;
    private boolean scaleSense;
    private Runnable xuanRunnable;
    boolean isRegistered;
    private Handler.Callback handlerCallback;
    private boolean mBiZhang;
    private boolean mIsBiZhang;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    private float pivotX;
    private float pivotY;
    private float pivotoldX;
    private float pivotoldY;
    private int followMode;
    Paint paintDraw;
    private int screenMianji;
    private boolean firstChoose;
    private boolean firstFollow;
    private int firstCenterW;
    private final BroadcastReceiver mReceiver;
    private int recordStatus;
    private boolean isAdjustResolution;
    private final int MSG_NET_RECONNECT;
    boolean rtsSuccess;
    private final Handler mHandler;
    private boolean isSecondCamera;
    private boolean isSecondCameraExit;
    private boolean chooseFix;
    private boolean takeFromScreen;
    double lastYawGps;
    double lastRollGps;
    double lastPitchGps;
    double cYawGps;
    double cRollGps;
    double cPitchGps;
    int debugLog;
    boolean firstFrame;
    private OnRealTimeListener realtimePlayerListener;
    private int frameRateTime;
    int downTIme;
    int totalTimeD;
    private int downloadSpeed;
    Runnable downloadRunnable;
    private SurfaceHolder.Callback callback;
    private IMediaController iMediaController;
    private float rudderLessX;
    private float rudderLessY;
    private Runnable recTimeThread;
    private boolean isOnPause;
    private boolean isVr;
    private boolean isRoll;
    private boolean followFaceMode;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    private boolean isVga;
    private Runnable switchCameraRunnable;
    private boolean isRev;
    private boolean menuShow;
    boolean canLand;
    private boolean flyMode;
    private boolean isFrontCamera;
    private boolean isFix;
    private boolean isRoker;
    private boolean isRecording;
    int panoN;

    /**
     * The three final fields must be assigned here. The runnables and listeners below read
     * handlers, views and the protocol when they run, not when created, so those must be set
     * before the first post.
     */
    public HDManualCtrlActivity() {
        pictureWidth = MainApplication.PICTURE_WIDTH;
        pictureHeight = MainApplication.PICTURE_HEIGHT;
        dataWidth = 1280;
        dataHeight = 720;
        rVideoWidth = 1280;
        rVideoHeight = 720;
        MAX_VID_DURATION = 0;
        selectedMusic = false;
        secondCount = 0;
        frameTotal = 0;
        hasFix = false;
        protocolGPS = new ProtocolOfGPS();
        isIJKPlayerOpen = false;
        mCameraType = 0;
        isRecordPrepared = false;
        recordSrcData = false;
        isCapturePrepared = false;
        scaleWidth = 1f;
        scaleWidthOld = 1f;
        filterNumber = 0;
        splitNumber = 0;
        videoScale = 1f;
        videoAngle = 0f;
        sendNull = 0;
        rcRunnable = new Runnable() {
            @Override
            public void run() {
                if (BluetoothHelper.getInstance().isConnectedDevice()) {
                    byte[] b = mProtocolBase.packaging();
                    if (b != null) {
                        Dbug.i(TAG, "发送数据-BLE " + BufChangeHex.ByteArrToHex(b));
                        StreamingCtrlManager.getInstance().sendCustomCommand(ProtocolOfQZ.getInstance().sendControl(b), false);
                    }
                    // Removing before re-posting keeps at most one pending copy of this runnable.
                    // The BLE control packet is then sent every 50 ms, about 20 times a second,
                    // for as long as the device stays connected.
                    sendHandler.removeCallbacks(rcRunnable);
                    sendHandler.postDelayed(rcRunnable, 50);
                } else {
                    // Without BLE, the loop re-arms only when the GPS UDP client is missing, its
                    // socket is down, or getThreadState() is true. In that case UDP is restarted
                    // first. Otherwise nothing is re-posted and the 50 ms send loop stops here.
                    if (clientGPS == null || !clientGPS.getSocketState() || clientGPS.getThreadState()) {
                        startGpsUdp();
                        sendHandler.removeCallbacks(rcRunnable);
                        sendHandler.postDelayed(rcRunnable, 50);
                    }
                }
            }
        };
        holdRunnable = new Runnable() {
            @Override
            public void run() {
                isRoll = false;
                mProtocolBase.setRollCheckEnabled(false);
                mProtocolBase.clearFlag1();
                mProtocolBase.clearFlag2();
                mProtocolBase.setSendCmd(false);
                calibration.setImageResource(R.drawable.calibra_nomall);
                rollView.setImageResource(R.drawable.bg_roll_nomall);
                con_roll_center.setImageResource(R.drawable.bg_roll_nomall);
                con_return.setImageResource(R.drawable.btn_return_nomall);
            }
        };
        thumRunnable = new Runnable() {
            @Override
            public void run() {
                // The view's bitmap is cleared before recycling, so the ImageView never draws a
                // recycled bitmap.
                gesture_thum.setImageBitmap(null);
                gesture_thum.setVisibility(View.GONE);
                if (bmpThumb != null && !bmpThumb.isRecycled()) {
                    bmpThumb.recycle();
                    bmpThumb = null;
                }
            }
        };
        rotationSense = true;
        scaleSense = false;
        // 自动旋转画面，超过三圈后复位
        xuanRunnable = new Runnable() {
            @Override
            public void run() {
                if (rotationSense) {
                    // degreeSelf is an int, so the compound assignment truncates the double step.
                    // With rotationSpeed 2 from onFling, each 40 ms tick moves 6 degrees. Going
                    // from 0 to ±1080 (three turns) takes 180 ticks, about 7.2 s.
                    degreeSelf += 2 + rotationSpeed * 2;
                } else {
                    degreeSelf -= 2 + rotationSpeed * 2;
                }

                if (-1080 < degreeSelf && degreeSelf < 1080) {
                    IMediaGles gles = mStreamView1.getVideoTextureRenderer();
                    TouchRenderHelper helper = null;
                    if (gles instanceof VideoTextureRenderer) {
                        helper = ((VideoTextureRenderer) gles).getTouchRenderHelper();
                    } else if (gles instanceof BitmapSurfaceTexture) {
                        helper = ((BitmapSurfaceTexture) gles).getTouchRenderHelper();
                    }
                    if (helper != null) {
                        helper.setRotationScale(degreeSelf);
                        // The 0.3 and 1.5 bounds give hysteresis. Zoom keeps moving 0.02 per tick
                        // in one direction until the helper's scale leaves that band, then
                        // reverses. It does not flip on every tick.
                        if (helper.getScale() < 0.3) {
                            scaleSense = true;
                        } else if (helper.getScale() > 1.5) {
                            scaleSense = false;
                        }

                        if (scaleSense) {
                            scaleSelf += 0.02;
                        } else {
                            scaleSelf -= 0.02;
                        }
                        helper.setScale(scaleSelf, false);
                    }

                    videoAngle = degreeSelf;
                    mHandler.postDelayed(this, 40);
                } else {
                    // On reaching three turns the view is reset and the angle returned to 0. The
                    // runnable is not re-posted, so auto-rotation ends until the next fling.
                    if (degreeSelf >= 1080) {
                        mHandler.removeCallbacks(xuanRunnable);
                        degreeSelf = 0;
                        videoAngle = degreeSelf;
                        IMediaGles gles = mStreamView1.getVideoTextureRenderer();
                        if (gles instanceof VideoTextureRenderer) {
                            ((VideoTextureRenderer) gles).getTouchRenderHelper().reset();
                        } else if (gles instanceof BitmapSurfaceTexture) {
                            ((BitmapSurfaceTexture) gles).getTouchRenderHelper().reset();
                        }
                        Dbug.i(TAG, "degreeSelf >= 1080");
                    } else if (degreeSelf <= -1080) {
                        mHandler.removeCallbacks(xuanRunnable);
                        degreeSelf = 0;
                        videoAngle = degreeSelf;
                        IMediaGles gles = mStreamView1.getVideoTextureRenderer();
                        if (gles instanceof VideoTextureRenderer) {
                            ((VideoTextureRenderer) gles).getTouchRenderHelper().reset();
                        } else if (gles instanceof BitmapSurfaceTexture) {
                            ((BitmapSurfaceTexture) gles).getTouchRenderHelper().reset();
                        }
                        Dbug.i(TAG, "degreeSelf <= -1080");
                    }
                }
            }
        };
        isRegistered = false;
        handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        case 2562:
                            if (isProjection) {
                                ClientManager.getClient().tryToScreenShotTask(false, 0, 0, 0, sendResponse);
                                isProjection = false;
                            }
                            break;
                        case 2564:
                            if (MainApplication.getApplication().getDeviceSettingInfo().getRecordState() == 1) {
                                ClientManager.getClient().tryToSaveCycVideo(sendResponse);
                            }
                            break;
                        // The literal 241 equals MSG_NET_RECONNECT. While the client is not
                        // connected this case re-queues that message every 1.5 s, removing any
                        // pending copy first. Once connected it calls initComm after 100 ms.
                        case 241:    // 网络重连
                            if (mApplication.connectedWifi && MainApplication.PLANE_TYPE != 2) {
                                if (!ClientManager.getClient().isConnected()) {
                                    Dbug.i(TAG, "ConnectionMSG:RE-MSG_NET_RECONNECT");
                                    workHandler.removeMessages(MSG_NET_RECONNECT);
                                    workHandler.sendEmptyMessageDelayed(MSG_NET_RECONNECT, 1500);
                                } else {
                                    workHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            initComm();
                                        }
                                    }, 100);
                                }
                            }
                            break;
                        case 11:
                            finish();
                            break;
                        case 25:
                            if (mRecordVideo != null) {
                                mRecordVideo.close();
                                mRecordVideo = null;
                            }
                            break;
                        case 1:
                            // Channel centring (value 128) applies only while isHold is set. arg1
                            // 0 centres all four channels, and 1 to 4 centre the matching one.
                            if (isHold) {
                                if (msg.what == 1) {
                                    if (msg.arg1 == 0) {
                                        mProtocolBase.setChannel1(128);
                                        mProtocolBase.setChannel2(128);
                                        mProtocolBase.setChannel3(128);
                                        mProtocolBase.setChannel4(128);
                                    } else if (msg.arg1 == 1) {
                                        mProtocolBase.setChannel1(128);
                                    } else if (msg.arg1 == 2) {
                                        mProtocolBase.setChannel2(128);
                                    } else if (msg.arg1 == 3) {
                                        mProtocolBase.setChannel3(128);
                                    } else if (msg.arg1 == 4) {
                                        mProtocolBase.setChannel4(128);
                                    }
                                }
                            }
                            break;
                    }
                }
                return false;
            }
        };
        mBiZhang = false;
        mIsBiZhang = false;
        mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent p1) {
                // Returning true from onDown is required for GestureDetector to deliver the later
                // scroll, fling and tap events. Any touch also stops auto-rotation.
                mHandler.removeCallbacks(xuanRunnable);
                Dbug.e(TAG, "onDown");
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent p1) {
                IMediaGles gles = mStreamView1.getVideoTextureRenderer();
                if (gles instanceof VideoTextureRenderer) {
                    ((VideoTextureRenderer) gles).getTouchRenderHelper().reset();
                } else if (gles instanceof BitmapSurfaceTexture) {
                    ((BitmapSurfaceTexture) gles).getTouchRenderHelper().reset();
                }
                Dbug.e(TAG, "onDoubleTap");
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent p1) {
                mHandler.removeCallbacks(xuanRunnable);
                Dbug.e(TAG, "onSingleTapConfirmed");
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                IMediaGles gles = mStreamView1.getVideoTextureRenderer();
                TouchRenderHelper helper = null;
                if (gles instanceof VideoTextureRenderer) {
                    helper = ((VideoTextureRenderer) gles).getTouchRenderHelper();
                } else if (gles instanceof BitmapSurfaceTexture) {
                    helper = ((BitmapSurfaceTexture) gles).getTouchRenderHelper();
                }
                if (helper != null) {
                    if (isRotate) {
                        // Rotate mode uses the absolute angle of the finger about the view centre,
                        // not the scroll delta. The helper receives the negated angle, and
                        // videoAngle keeps the positive one.
                        int degreeSingle = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                        videoAngle = degreeSingle;
                        helper.setRotationScale(-degreeSingle);
                    } else {
                        if (!isScale && e2.getPointerCount() == 1) {
                            // Pan is scaled in dp, so the feel matches across screens. Example:
                            // 100 px at density 2.0 is 50 dp, which gives 0.25. X is negated and Y
                            // is not. Panning is skipped while pinching or with more than one
                            // finger.
                            helper.setTranslate(-(distanceX / sDensity * 0.005f), distanceY / sDensity * 0.005f);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (isRotate) {
                    // A downward fling (positive velocityY) makes degrees decrease, and an upward
                    // one makes them increase. Speed and zoom restart from fixed values on every
                    // fling.
                    if (velocityY > 0) {
                        rotationSense = false;
                    } else {
                        rotationSense = true;
                    }
                    degreeSelf = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                    rotationSpeed = 2;
                    scaleSelf = 1;
                    mHandler.removeCallbacks(xuanRunnable);
                    mHandler.post(xuanRunnable);
                }
                Dbug.e(TAG, "onFling");
                return true;
            }
        };
        mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector p1) {
                float scaleFactor = p1.getScaleFactor();
                if (!isVr) {
                    // 触屏缩放
                    IMediaGles gles = mStreamView1.getVideoTextureRenderer();
                    TouchRenderHelper helper = null;
                    if (gles instanceof VideoTextureRenderer) {
                        helper = ((VideoTextureRenderer) gles).getTouchRenderHelper();
                    } else if (gles instanceof BitmapSurfaceTexture) {
                        helper = ((BitmapSurfaceTexture) gles).getTouchRenderHelper();
                    }
                    if (helper != null) {
                        // Past 5x only further zoom-in is ignored, so zooming out still works. The
                        // label truncates to one decimal: a scale of 2.37 gives 23, which shows as
                        // "2.3x".
                        if (helper.getScale() > 5 && scaleFactor > 1) {
                            return true;
                        }
                        helper.setScale(scaleFactor, !isRotate);
                        float tmp = (int) (helper.getScale() * 10.0f);
                        tmp /= 10;
                        scale_num.setText(tmp + "x");
                    }
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector p1) {
                scale_num.setVisibility(View.VISIBLE);
                isScale = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector p1) {
                scale_num.setVisibility(View.GONE);
                isScale = false;
            }
        };
        pivotX = 0f;
        pivotY = 0f;
        pivotoldX = 0f;
        pivotoldY = 0f;
        followMode = 2;
        paintDraw = new Paint();
        screenMianji = 480 * 260 * 12;
        firstChoose = true;
        firstFollow = true;
        firstCenterW = 0;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (context == null || TextUtils.isEmpty(action)) return;
                switch (action) {
                    // The reconnect is queued 1.5 s out without removing an earlier copy, and the
                    // video socket is closed at once. A connection timeout instead cancels any
                    // pending reconnect.
                    case "com.jieli.dv.running2_heartbeat_timeout":
                        workHandler.sendEmptyMessageDelayed(MSG_NET_RECONNECT, 1500);
                        closeUdpVideo();
                        break;
                    case "com.jieli.dv.running2_dev_access":
                        // This broadcast is also sent by onDescReturn. Only allow_access true
                        // rebuilds the protocol for the current PROTOCOL_PLANE and re-attaches the
                        // callback. initComm runs 10 ms later on workHandler.
                        if (intent.getBooleanExtra("allow_access", false)) {
                            workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initComm();
                                }
                            }, 10);

                            mProtocolBase = ProtocolBase.getInstance(MainApplication.PROTOCOL_PLANE);
                            mProtocolBase.setOnProtocolCallBack(onProtocolCallBack);
                            mProtocolBase.setSendStart(0);
                            mHandler.sendEmptyMessage(41);
                        }
                        break;
                    case "time_finish_video":
                        takeVideo(null);
                        tv_time.setVisibility(View.INVISIBLE);
                        if (detectorThread != null) {
                            detectorThread.setGestureSuccess(false);
                        }
                        break;
                    case "com.jieli.dv.running2_projection_status":
                        boolean status = intent.getBooleanExtra("projection_status", false);
                        if (status != isProjection) {
                            isProjection = status;
                        }
                        break;
                    case "stop_record":
                        if (isRecordPrepared) {
                            Dbug.e(TAG, "takevideo stop");
                            ClientManager.getClient().tryToRecordVideo(false, sendResponse);
                            stopLocalRecording();
                        }
                        break;
                    case "time_finish":
                        takePhoto(takephoto);
                        tv_time.setVisibility(View.INVISIBLE);
                        if (detectorThread != null) {
                            detectorThread.setGestureSuccess(false);
                        }
                        break;
                    case "com.jieli.dv.running2_connection_timeout":  // 连接超时
                        workHandler.removeMessages(MSG_NET_RECONNECT);
                        closeUdpVideo();
                        break;
                    case "com.jieli.dv.running2_take_photo":
                        mRectView.clean();
                        // A missing extra counts as true and starts the 3030 ms countdown.
                        // Otherwise the device photo is requested now, and the local copy is saved
                        // 500 ms later through 2561.
                        if (intent.getBooleanExtra("com.jieli.dv.running2_count_video", true)) {
                            new MyCountTimer(HDManualCtrlActivity.this, 3030, 1000, tv_time, "", true).start();
                        } else {
                            ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                                @Override
                                public void onResponse(Integer responseCode) {
                                    if (responseCode.intValue() != 1) {
                                        Dbug.e(TAG, "Send failed");
                                    }
                                }
                            });
                            mHandler.removeMessages(2561);
                            mHandler.sendEmptyMessageDelayed(2561, 500);
                        }
                        break;
                    case "com.jieli.dv.running2_take_video":
                        // Status 1 acts only when not recording and status 2 only when recording.
                        // Since 2560 toggles, this makes repeated start or stop requests harmless.
                        // Removing first merges requests that arrive within 500 ms into one.
                        int videoStatus = intent.getIntExtra("com.jieli.dv.running2_stop_video", 0);
                        boolean soundOrNot = intent.getBooleanExtra("com.jieli.dv.running2_count_video", true);
                        if (videoStatus == 0) {
                            mRectView.clean();
                            if (soundOrNot) {
                                new MyCountTimer(HDManualCtrlActivity.this, 3030, 1000, tv_time, "", false).start();
                            }
                        } else if (videoStatus == 1) {
                            if (!isRecordPrepared) {
                                mHandler.removeMessages(2560);
                                mHandler.sendEmptyMessageDelayed(2560, 500);
                            }
                        } else if (videoStatus == 2) {
                            if (isRecordPrepared) {
                                mHandler.removeMessages(2560);
                                mHandler.sendEmptyMessageDelayed(2560, 500);
                            }
                        }
                        break;
                    case "gesture_takevideo":
                        // Gesture triggers are debounced, at 800 ms for video and 500 ms for
                        // photos, and both use a 3050 ms countdown. The final argument is true for
                        // photos and false for video, matching the other paths.
                        if (AppUtils.isFastDoubleClick_1(800)) {
                            return;
                        } else {
                            mRectView.clean();
                            new MyCountTimer(getApplicationContext(), 3050, 1000, tv_time, "", false).start();
                        }
                        break;
                    case "com.jieli.dv.running2_emergency_video_state":
                        int state = intent.getIntExtra("video_state", -1);
                        int errorCode = intent.getIntExtra("error_code", -1);
                        // A missing error_code extra reads as -1. Any real error code, or state 3,
                        // reopens the stream after 500 ms through message 7. State 1 closes it
                        // only if it is playing.
                        if (errorCode == -1) {
                            if (state == 1) {
                                if (isPlaying()) {
                                    Dbug.i(TAG, "close...");
                                    closeRTS(10);
                                }
                            } else if (state == 3) {
                                if (mHandler != null) {
                                    mHandler.removeMessages(7);
                                    mHandler.sendEmptyMessageDelayed(7, 500);
                                }
                            }
                        } else {
                            if (mHandler != null) {
                                mHandler.removeMessages(7);
                                mHandler.sendEmptyMessageDelayed(7, 500);
                            }
                        }
                        break;
                    case "gesture_take":
                        if (AppUtils.isFastDoubleClick_1(500)) {
                            return;
                        } else {
                            mRectView.clean();
                            new MyCountTimer(getApplicationContext(), 3050, 1000, tv_time, "", true).start();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        recordStatus = 2;
        isAdjustResolution = false;
        MSG_NET_RECONNECT = 241;
        rtsSuccess = false;
        // The callback returns false, so each message also reaches Handler.handleMessage after the
        // switch.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        case 7:
                            if (mApplication.connectedWifi) {
                                openRTS(1);
                                // Clearing isSwitchCamera here is what lets switchCameraRunnable
                                // run again. Until the stream is reopened, repeated switch
                                // requests are only logged.
                                isSwitchCamera = false;
                            }
                            break;
                        case 11:
                            finish();
                            break;
                        case 14:
                            // Setting isAdjustResolution before closing the stream suppresses the
                            // "photo failed" toast in 2561 while the stream is down.
                            isAdjustResolution = true;
                            closeRTS(11);
                            break;
                        case 29:
                            con_tips.setVisibility(View.GONE);
                            con_tips1.setVisibility(View.GONE);
                            tip_text3.setVisibility(View.GONE);
                            break;
                        case 35:
                            mProtocolBase.setChannel4(128);
                            mHandler.removeMessages(35);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isPanoramaA = true;
                                }
                            }, 300);
                            break;
                        case 83:
                            if (msg.arg1 == 1) {
                                final String downloadPath = (String) msg.obj;
                                VideoCapture.downloadSuccess = true;
                                mHandler.removeMessages(43);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String localPhotoName = AppUtils.getLocalPhotoName("dl");
                                        String photoPath = AppUtils.getCameraPath() + File.separator + localPhotoName;
                                        Bitmap bitmap = BitmapFactory.decodeFile(downloadPath);
                                        // The worker thread writes a 256x144 thumbnail and applies
                                        // the current view transform to the saved photo: negated
                                        // pivots, videoAngle truncated to int, and videoScale. The
                                        // downloaded file is deleted whether or not the save
                                        // succeeds.
                                        bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 256f, 144f, false);
                                        Bitmap adjusted = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight,
                                                -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
                                        // Only a successful save removes the stale savePathOfmpeg
                                        // file (after 200 ms), updates the media store and shows
                                        // the thumbnail via 38. downloadSpeed is set to 40 in
                                        // either case, which speeds up downloadRunnable.
                                        if (AppUtils.bitmapToFile(getApplicationContext(), adjusted, photoPath, localPhotoName, 99)) {
                                            workHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (savePathOfmpeg != null && !savePathOfmpeg.isEmpty()
                                                            && !savePathOfmpeg.equals("")
                                                            && new File(savePathOfmpeg).exists()) {
                                                        FileUtil.deleteFileWithPath(savePathOfmpeg);
                                                        FileUtil.deleteVideoInAlbum(HDManualCtrlActivity.this, savePathOfmpeg, false);
                                                        savePathOfmpeg = "";
                                                    }
                                                }
                                            }, 200);
                                            FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(photoPath), "image/jpeg");
                                            mHandler.sendEmptyMessage(38);
                                        }
                                        downloadSpeed = 40;
                                        FileUtil.deleteFileWithPath(downloadPath);
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                        if (adjusted != null && !adjusted.isRecycled()) {
                                            adjusted.recycle();
                                        }
                                    }
                                }).start();
                            }
                            break;
                        case 17:
                            waitting.setVisibility(View.GONE);
                            break;
                        case 18:
                            waitting.setVisibility(View.VISIBLE);
                            break;
                        case 26:
                            // A pending close request (message 14) is dropped first, so it cannot
                            // undo this reopen. BLE is preferred over WiFi when both flags are
                            // set.
                            mHandler.removeMessages(14);
                            if (mApplication.connectedBle) {
                                openBleRts();
                            } else if (mApplication.connectedWifi) {
                                openRTS(2);
                            }
                            break;
                        case 27:
                            int state = msg.arg1;
                            if (state == 0) {
                                change_fix.setVisibility(View.GONE);
                            } else {
                                change_fix.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 37:
                            // Icons follow mBat bands of 25. Negative or NaN values fail every
                            // comparison and fall to the last icon.
                            if (mBat >= 75) {
                                img_baterry.setImageResource(R.mipmap.bat_green_4);
                            } else if (mBat >= 50 && mBat < 75) {
                                img_baterry.setImageResource(R.mipmap.bat_green_3);
                            } else if (mBat >= 25 && mBat < 50) {
                                img_baterry.setImageResource(R.mipmap.bat_green_2);
                            } else if (mBat >= 0 && mBat < 25) {
                                img_baterry.setImageResource(R.mipmap.bat_red_1);
                            } else {
                                img_baterry.setImageResource(R.mipmap.bat_green_0);
                            }
                            tv_height.setText("H: " + decimalFormat.format(mHeight) + "m");
                            tv_baterry.setText(decimalFormat.format(mBat) + "V");
                            break;
                        case 38:
                            ToastUtils.show(R.string.take_photo_success);
                            if (bmpThumb != null && !bmpThumb.isRecycled()) {
                                gesture_thum.setVisibility(View.VISIBLE);
                                gesture_thum.setImageBitmap(bmpThumb);
                                // && binds tighter than ||. The thumbnail is turned 90 degrees
                                // when the second camera is in portrait, or whenever
                                // screenRotation is 0.
                                if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1
                                        || screenRotation == 0) {
                                    gesture_thum.setRotation(90f);
                                } else {
                                    gesture_thum.setRotation(0f);
                                }
                                mHandler.removeCallbacks(thumRunnable);
                                // Each new photo re-arms the 2 s timer, so the thumbnail hides 2 s
                                // after the latest photo.
                                mHandler.postDelayed(thumRunnable, 2000);
                            }
                            break;
                        case 2560:
                            Dbug.i(TAG, "takevideo == recordStatus=" + recordStatus);
                            // The rear-camera video size is used only for the rear camera that is
                            // not the second camera. Every other case records at the saved front
                            // size.
                            if (isRearCamrea && !isSecondCamera) {
                                rVideoWidth = mApplication.videoRearWidthSave;
                                rVideoHeight = mApplication.videoRearHeightSave;
                            } else {
                                rVideoWidth = mApplication.videoWidthSave;
                                rVideoHeight = mApplication.videoHeightSave;
                            }
                            boolean isSDcardExist = MainApplication.getApplication().isSdcardExist();
                            if (isSDcardExist) {
                                // Device SD recording is toggled from the stored record state: 2
                                // starts it, 1 stops it, and any other value sends nothing. Local
                                // recording is toggled separately, by isRecordPrepared, and only
                                // while a stream is playing.
                                int recordState = MainApplication.getApplication().getDeviceSettingInfo().getRecordState();
                                switch (recordState) {
                                    case 2:
                                        ClientManager.getClient().tryToRecordVideo(true, sendResponse);
                                        break;
                                    case 1:
                                        ClientManager.getClient().tryToRecordVideo(false, sendResponse);
                                        break;
                                }
                            }
                            if (isPlayingAll()) {
                                if (isRecordPrepared) {
                                    Dbug.e(TAG, "takevideo stop");
                                    stopLocalRecording();
                                    ToastUtils.show(R.string.savesuccess);
                                } else {
                                    Dbug.e(TAG, "takevideo start");
                                    startShareRecordingNew();
                                }
                            }
                            break;
                        case 2561:
                            if (isRearCamrea) {
                                pictureWidth = mApplication.photoRearWidthSave;
                                pictureHeight = mApplication.photoRearHeightSave;
                            } else {
                                pictureWidth = MainApplication.PICTURE_WIDTH;
                                pictureHeight = MainApplication.PICTURE_HEIGHT;
                            }
                            Dbug.i(TAG, "onSizeChange pictureWidth=" + pictureWidth + " ,pictureHeight=" + pictureHeight);
                            if (isPlayingAll()) {
                                Dbug.i(TAG, "ConnectionMSG:handleMessage: tryToTakePhoto");
                                savePhotoToLocal();
                            } else if (!isAdjustResolution) {
                                Dbug.i(TAG, "error");
                                ToastUtils.show(R.string.take_photo_failed);
                            }
                            break;
                        case 21866:
                            if (downloadNotifyDialog != null) {
                                downloadNotifyDialog.dismiss();
                            }
                            break;
                        case 21867:
                            if (downloadNotifyDialog != null) {
                                downloadNotifyDialog.dismiss();
                            }
                            String uploadMsg = (String) msg.obj;
                            if (uploadMsg != null && !uploadMsg.isEmpty()) {
                                showUploadDialog(uploadMsg);
                            }
                            break;
                        case 40:
                            mIsBiZhang = false;
                            tip_bizhang.setVisibility(View.GONE);
                            mProtocolBase.setOVWarn(false);
                            break;
                        case 41:
                            if (mBatWarning) {
                                bat_warnning.setImageResource(R.mipmap.bg_warring_pre);
                                tv_bat_warnning.setVisibility(View.VISIBLE);
                            } else {
                                bat_warnning.setImageResource(R.mipmap.bg_warring);
                                tv_bat_warnning.setVisibility(View.GONE);
                            }
                            break;
                        case 42:
                            mStreamView1.setVisibility(View.VISIBLE);
                            connectQZ("192.168.28.1");
                            break;
                        case 43:
                            FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(savePathOfmpeg), "image/jpeg");
                            break;
                        case 44:
                            startScan();
                            mHandler.removeMessages(44);
                            mHandler.sendEmptyMessageDelayed(44, 10000);
                            break;
                        case 21861:
                            showCheckVersionDialog();
                            break;
                        case 21862:
                            showDownloadDialog();
                            break;
                        case 21863:
                            if (downloadNotifyDialog != null) {
                                downloadNotifyDialog.setProgress(msg.arg1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        isSecondCamera = false;
        isSecondCameraExit = true;
        chooseFix = false;
        takeFromScreen = false;
        lastYawGps = 0;
        lastRollGps = 0;
        lastPitchGps = 0;
        cYawGps = 0;
        cRollGps = 0;
        cPitchGps = 0;
        debugLog = 0;
        firstFrame = true;
        realtimePlayerListener = new OnRealTimeListener() {
            @Override
            public void onVideo(final int type, int channel, final byte[] data, long sequence, long timestamp) {
                // Type 2 frames are decoded here with BitmapFactory, and type 3 frames go to the
                // FFmpeg thread. The front-format setting is kept in step: type 2 writes 0 and
                // type 3 writes 1, only when the stored value differs.
                if (type == 2) {
                    if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                        mApplication.getDeviceSettingInfo().setFrontFormat(0);
                    }
                    // Stream orientation is taken from the first frame's size only. firstFrame is
                    // cleared even if that frame fails to decode, so detection is never retried.
                    // Square frames get screen mode 3, and portrait front frames set forward
                    // rotation to 90.
                    if (firstFrame) {
                        Bitmap demoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (demoBitmap != null) {
                            dataWidth = demoBitmap.getWidth();
                            dataHeight = demoBitmap.getHeight();
                            if (mApplication.getDeviceSettingInfo().getCameraType() == 0) {
                                if (dataWidth < dataHeight) {
                                    mApplication.getDeviceDesc().setForward_rotation(90);
                                    takeFromScreen = true;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStreamView1.setGLSize(dataWidth, dataHeight);
                                            mStreamView1.setScreenRenderType(8);
                                            mStreamView1.setAspectRatio(3);
                                            mStreamView1.setRotationMode(90);
                                            mStreamView1.setScreenMode(0);
                                        }
                                    });
                                } else if (dataWidth == dataHeight) {
                                    takeFromScreen = true;
                                    mApplication.getDeviceDesc().setForward_rotation(0);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mStreamView1.setGLSize(dataWidth, dataHeight);
                                            mStreamView1.setAspectRatio(0);
                                            mStreamView1.setRotationMode(0);
                                            mStreamView1.setScreenMode(3);
                                        }
                                    });
                                } else {
                                    takeFromScreen = false;
                                }
                            } else if (dataWidth < dataHeight) {
                                mApplication.getDeviceDesc().setRear_rotation(90);
                                takeFromScreen = true;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStreamView1.setGLSize(dataWidth, dataHeight);
                                        mStreamView1.setAspectRatio(3);
                                        mStreamView1.setRotationMode(90);
                                        mStreamView1.setScreenMode(0);
                                    }
                                });
                            }
                        }
                        firstFrame = false;
                    }

                    if (stabThread != null) {
                        // The stabiliser is told to resize when any axis moves more than 3 away
                        // from its running average. Each frame then halves the gap to the current
                        // value. Example: average 0, reading 10 gives 5, then 7.5, then 8.75.
                        if (Math.abs(cRollGps - lastRollGps) > 3 || Math.abs(cPitchGps - lastPitchGps) > 3 || Math.abs(cYawGps - lastYawGps) > 3) {
                            stabThread.setStabResize(true);
                        } else {
                            stabThread.setStabResize(false);
                        }

                        lastYawGps = (cYawGps + lastYawGps) / 2;
                        lastRollGps = (cRollGps + lastRollGps) / 2;
                        lastPitchGps = (cPitchGps + lastPitchGps) / 2;

                        // The queued work gets its own copy of the frame, so later changes to data
                        // cannot reach it. Rear-camera frames are drawn only when stabThread
                        // exists, because this whole branch depends on it.
                        final byte[] buf = new byte[data.length];
                        System.arraycopy(data, 0, buf, 0, data.length);
                        if (isFrontCamera) {
                            stabThread.addData(buf);
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmapnew = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                                    mStreamView1.drawBitmap(bitmapnew);
                                }
                            });
                        }
                    }

                    if (detectorThread != null && detectorThread.isRunning()) {
                        if (mApplication.getDeviceDesc().getForward_rotation() != 0 && mApplication.getDeviceSettingInfo().getCameraType() == 0) {
                            Bitmap yuvImage = BitmapUtil.adjustPhotoRotationByC(BitmapFactory.decodeByteArray(data, 0, data.length), mApplication.getDeviceDesc().getForward_rotation(), Bitmap.Config.ARGB_8888, paintDraw);
                            detectorThread.addData(yuvImage);
                        } else {
                            Bitmap yuvImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                            detectorThread.addData(yuvImage);
                        }
                    }
                } else if (type == 3) {
                    if (mApplication.getDeviceSettingInfo().getFrontFormat() == 0) {
                        mApplication.getDeviceSettingInfo().setFrontFormat(1);
                    }

                    if (fFmpegDecodeThread != null && fFmpegDecodeThread.isRunning()) {
                        fFmpegDecodeThread.addData(data);
                    }
                }

                if (isRotate) {
                    mStreamView1.setRS(videoAngle, videoScale, 0, 0);
                } else {
                    // Outside rotate mode the pan applied to the stream is two thirds of the
                    // negated pivot. Example: pivot (30, -15) becomes (-20, 10). In rotate mode
                    // only angle and scale are applied, and the pan is zero.
                    mStreamView1.setRS(0, videoScale, -pivotoldX * 2 / 3, -pivotoldY * 2 / 3);
                }

                // Panorama capture is one-shot per arm. isPanoramaA is cleared on the first frame
                // of type 41377, or on any frame in JPEG mode. Message 35 re-arms it 300 ms after
                // it runs, and it is sent 800 ms later. Including the wait for a matching frame,
                // captures come at least about 1.1 s apart.
                if (isPanoramaA && (AppUtils.checkFrameType(data) == 41377 || MainApplication.getApplication().getJPEG())) {
                    isPanoramaA = false;
                    mHandler.sendEmptyMessageDelayed(35, 800);
                    final byte[] buf = new byte[data.length];
                    System.arraycopy(data, 0, buf, 0, data.length);
                    mProtocolBase.setChannel4(panoSpeed, 9.0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoCapture != null) {
                                mVideoCapture.capture(buf, true);
                            } else {
                                ToastUtils.show("ERROR");
                            }
                        }
                    }).start();
                }

                // In JPEG mode the flag is cleared on this thread before the save starts, and the
                // early return keeps the same frame from also reaching the 41377 branch below.
                // Otherwise the capture waits for a frame of type 41377.
                if (isCapturePrepared) {
                    final byte[] buf = new byte[data.length];
                    System.arraycopy(data, 0, buf, 0, data.length);
                    if (mApplication.getJPEG()) {
                        isCapturePrepared = false;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                savePictureJPEG(buf);
                            }
                        }).start();
                        return;
                    }
                    if (AppUtils.checkFrameType(data) == 41377) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mVideoCapture != null) {
                                    isCapturePrepared = false;
                                    mVideoCapture.capture(buf, true);
                                }
                            }
                        }).start();
                    }
                }
            }

            @Override
            public void onAudio(int type, int channel, byte[] data, long sequence, long timestamp) {
                // Audio is written only while a local recording is prepared.
                if (mRecordVideo != null && isRecordPrepared && !mRecordVideo.write(type, data)) {
                    Dbug.e(TAG, "Write audio failed");
                }
            }

            @Override
            public void onStateChanged(int state) {
                Dbug.e(TAG, "onStateChanged:state=" + state);
                // State 5 from the real-time player ends any local recording.
                if (state == 5) {
                    stopLocalRecording();
                }
            }

            @Override
            public void onError(int code, String msg) {
                Dbug.i(TAG, "ConnectionMSG:Player has a error, message : " + msg + " - " + code);
            }
        };
        frameRateTime = 40;
        downTIme = 0;
        totalTimeD = 10;
        downloadSpeed = 700;
        downloadRunnable = new Runnable() {
            @Override
            public void run() {
                downTIme++;
                // The progress bar moves one step every downloadSpeed ms up to totalTimeD steps.
                // That is about 7 s at 700 ms, or 0.4 s at 40 ms. In panorama mode the runnable
                // does not re-post itself.
                if (downTIme >= totalTimeD) {
                    mHandler.removeCallbacks(downloadRunnable);
                    download_progress.setVisibility(View.GONE);
                    if (!isPanorama) {
                        ToastUtils.show(R.string.savesuccess);
                    }
                } else {
                    download_progress.setProgress(downTIme);
                    if (!isPanorama) {
                        mHandler.postDelayed(downloadRunnable, downloadSpeed);
                    }
                }
            }
        };
        callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                String localIpAddress = WifiHelper.getLocalIpAddress();
                // Only a local address on the device's subnet connects directly. Over BLE the
                // stream opens 200 ms after the surface appears, through message 26.
                if (localIpAddress.contains("192.168.28.")) {
                    connectQZ(localIpAddress);
                }
                if (mApplication.connectedBle) {
                    mHandler.removeMessages(26);
                    mHandler.sendEmptyMessageDelayed(26, 200);
                }
                initVideoViewRecord();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                mStreamView1.setVideoSize(width, height);
                mStreamView1.setSizeChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        };
        iMediaController = new IMediaController() {
            @Override
            public void setEnabled(boolean enabled) {
                Dbug.i(TAG, "setEnabled : " + enabled);
                if (enabled) {
                    if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                        mLoadingView.setVisibility(View.GONE);
                    }
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mStreamView1.invalidate();
                            }
                        }, 100);
                    }
                }
            }

            @Override
            public void hide() {
            }

            @Override
            public boolean isShowing() {
                // Reporting always showing and ignoring show/hide leaves the stream view with no
                // control overlay. setEnabled(true) only hides the loader and redraws after 100
                // ms.
                return true;
            }

            @Override
            public void setAnchorView(View view) {
            }

            @Override
            public void setMediaPlayer(MediaController.MediaPlayerControl player) {
            }

            @Override
            public void show() {
            }

            @Override
            public void show(int timeout) {
            }

            @Override
            public void showOnce(View view) {
            }
        };
        rudderLessX = 0f;
        rudderLessY = 0f;
        recTimeThread = new Runnable() {
            @Override
            public void run() {
                frameTotal++;
                // Elapsed seconds are counted from ticks, not read from a clock. At 40 ms per
                // tick, 25 ticks make one second. The record flag is visible on even seconds and
                // hidden on odd ones.
                secondCount = frameRateTime * frameTotal / 1000;
                String string = Common.intToTime2(secondCount);
                tvRecTime.setText(string);
                if (secondCount % 2 == 0) {
                    record_flag.setVisibility(View.VISIBLE);
                } else {
                    record_flag.setVisibility(View.INVISIBLE);
                }
                if (selectedMusic) {
                    musicProgress.setProgress(secondCount);
                    current_time.setText(string);
                    // With music selected, recording is limited to MAX_VID_DURATION seconds.
                    // Reaching it hides the progress views and requests a stop through 2560 after
                    // 200 ms, and only if still recording.
                    if (secondCount < MAX_VID_DURATION) {
                        hRecTime.postDelayed(recTimeThread, frameRateTime);
                    } else {
                        musicProgress.setVisibility(View.GONE);
                        total_time.setVisibility(View.GONE);
                        current_time.setVisibility(View.GONE);
                        if (isRecordPrepared) {
                            mHandler.removeMessages(2560);
                            mHandler.sendEmptyMessageDelayed(2560, 200);
                        }
                    }
                } else {
                    hRecTime.postDelayed(recTimeThread, frameRateTime);
                }
            }
        };
        isOnPause = false;
        isVr = false;
        isRoll = false;
        followFaceMode = false;
        followFBMode = false;
        palmVideo = false;
        followPalm = false;
        isVga = false;
        switchCameraRunnable = new Runnable() {
            @Override
            public void run() {
                // The isSwitchCamera guard blocks a second switch until message 7 reopens the
                // stream. For the second camera the type is forced to 0 first, so nextType becomes
                // 1. chooseFix overrides the toggle with the current front or rear choice.
                if (!isSwitchCamera) {
                    if (isSecondCamera) {
                        mApplication.getDeviceSettingInfo().setCameraType(0);
                    }
                    isSwitchCamera = true;
                    closeRTS(12);
                    int nextType = mApplication.getDeviceSettingInfo().getCameraType() == 0 ? 1 : 0;
                    if (chooseFix) {
                        if (isFrontCamera) {
                            mApplication.getDeviceSettingInfo().setCameraType(0);
                        } else {
                            mApplication.getDeviceSettingInfo().setCameraType(1);
                        }
                    } else {
                        mApplication.getDeviceSettingInfo().setCameraType(nextType);
                    }
                    chooseFix = false;
                    palm_follow.setImageResource(R.drawable.bg_palm);
                    mFuncNUm = -1;
                    followPalm = false;
                    return;
                }
                Dbug.w(TAG, "switchCameraRunnable: isSwitchCamerais true");
            }
        };
        isRev = false;
        menuShow = false;
        canLand = false;
        flyMode = true;
        isFrontCamera = true;
        isFix = false;
        isRoker = false;
        isRecording = false;
        mSpeed = 0;
        trim1CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                // rightmode swaps both the preference key and the protocol trim for each button.
                // Values are saved only when issave is set, and commit writes them synchronously.
                if (issave) {
                    if (rightmode) {
                        editor.putInt("trim2", pos);
                    } else {
                        editor.putInt("trim1", pos);
                    }
                    editor.commit();
                }
                Dbug.i("trimT", "trim1CB == " + issave + ", pos = " + pos + " ,mode=" + rightmode);
                if (rightmode) {
                    mProtocolBase.setTrim1(pos);
                } else {
                    mProtocolBase.setTrim4(pos);
                }
            }
        };
        trim2CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    if (rightmode) {
                        editor.putInt("trim1", pos);
                    } else {
                        editor.putInt("trim2", pos);
                    }
                    editor.commit();
                }
                Dbug.i("trimT", "trim2CB == " + issave + ", pos = " + pos);
                if (rightmode) {
                    mProtocolBase.setTrim4(pos);
                } else {
                    mProtocolBase.setTrim1(pos);
                }
            }
        };
        trim3CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    editor.putInt("trim4", pos);
                    editor.commit();
                }
                Dbug.i("trimT", "trim3CB == " + issave + ", pos = " + pos);
                mProtocolBase.setTrim2(pos);
            }
        };
        trim4CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
                if (issave) {
                    editor.putInt("trim4", pos);
                    editor.commit();
                }
                mProtocolBase.setTrim2(pos);
            }
        };
        selectedList = new ArrayList<>();
        isPanorama = false;
        isPanoramaA = false;
        panoN = 0;
        panoSpeed = 255;
        isRotate = false;
        isHided = false;
        isMVMode = false;
        isShowPtz = false;
        isLightOn = false;
        firstRotate = true;
        decimalFormat = new DecimalFormat("0.0");
        iGpsListener = new IGpsListener() {
            @Override
            public void onGpsResult(byte[] buf) {
                // Each recognised header returns early, so a buffer reaches
                // mProtocolBase.unpackData at the bottom only if none of the three header checks
                // matched.
                if (buf.length > 3 && buf[0] == -52 && buf[1] == 90 && buf[2] == 1 && buf[3] == -126) {
                    ProtocolOfQZ.getInstance().unpackageData(buf);
                    return;
                }
                // This header also switches the global PROTOCOL_PLANE to 1. That switch affects
                // every later ProtocolBase.getInstance(MainApplication.PROTOCOL_PLANE) call,
                // including the one in the dev_access broadcast.
                if (buf.length > 2 && buf[0] == 70 && buf[1] == 72) {
                    Dbug.i("ReceiveDataGps0", "onGpsResult:unpackRXData");
                    if (MainApplication.PROTOCOL_PLANE != 1) {
                        MainApplication.PROTOCOL_PLANE = 1;
                    }
                    unpackRXData(buf);
                    return;
                }
                // Headers are checked in a fixed order, and the first match consumes the buffer.
                // Frames of this kind need at least 16 bytes. They carry six signed 16-bit values
                // in byte pairs 4–5 through 14–15, with the higher index passed first. Shorter
                // frames are dropped.
                if ((buf[0] & 0xff) == 170 && (buf[1] & 0xff) == 170 && (buf[2] & 0xff) == 242) {
                    if (buf.length >= 16) {
                        int gyroX = BufChangeHex.convertTwoSignInt(buf[5], buf[4]);
                        int gyroY = BufChangeHex.convertTwoSignInt(buf[7], buf[6]);
                        int gyroZ = BufChangeHex.convertTwoSignInt(buf[9], buf[8]);
                        int angleX = BufChangeHex.convertTwoSignInt(buf[11], buf[10]);
                        int angleY = BufChangeHex.convertTwoSignInt(buf[13], buf[12]);
                        int angleZ = BufChangeHex.convertTwoSignInt(buf[15], buf[14]);
                        cPitchGps = angleX / 100;
                        cRollGps = angleY / 100;
                        cYawGps = angleZ / 100;
                        Dbug.i("ProtocolOfRX", "g_x= " + gyroX / 100.0 + " ,g_y= " + gyroY / 100.0 + " ,g_z= " + gyroZ / 100.0);
                        Dbug.i("ProtocolOfRX", "angle_x= " + cPitchGps + " ,angle_y= " + cRollGps + " ,angle_z= " + cYawGps);
                    }
                    return;
                }
                mProtocolBase.unpackData(buf);
            }

            @Override
            public void onError(int code, String message) {
            }
        };
        videoRate = 25;
        mFuncNUm = -1;
        options = new BitmapFactory.Options();
        iGpsListenerFrame = new IGpsListener() {
            @Override
            public void onGpsResult(byte[] buf) {
                // The options object is shared and never reset. Once a BLE frame sets RGB_565 (2
                // bytes per pixel against 4, so 1.8 MB instead of 3.7 MB at 1280x720), every later
                // decode uses it too.
                if (mApplication.connectedBle) {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
                if (bitmap == null) {
                    return;
                }
                if (takeTestPhoto) {
                    String fileName = "Log_" + Calendar.getInstance().getTimeInMillis();
                    AppUtils.bytesToFile(buf, PathUtil.VERSION_PATH + File.separator + fileName);
                    takeTestPhoto = false;
                }
                boolean portrait;
                // dataWidth and dataHeight always hold the longer side first. Portrait frames are
                // rotated -90 before drawing, so the GL size stays landscape. isRev flips only
                // landscape frames.
                if (bitmap.getHeight() > bitmap.getWidth()) {
                    dataWidth = bitmap.getHeight();
                    dataHeight = bitmap.getWidth();
                    portrait = true;
                } else {
                    dataWidth = bitmap.getWidth();
                    dataHeight = bitmap.getHeight();
                    portrait = false;
                }
                if (firstFrame) {
                    Dbug.i(TAG, "onGpsResult width=" + bitmap.getWidth() + " ,height=" + bitmap.getHeight());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStreamView1.setVisibility(View.VISIBLE);
                            mStreamView1.initGLSize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
                            mStreamView1.setGLSize(dataWidth, dataHeight);
                            mStreamView1.setAspectRatio(3);
                            mStreamView1.setScreenMode(0);
                            mStreamView1.setMode(0);
                            mStreamView1.setFilter(filterNumber);
                            mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));
                        }
                    });
                    firstFrame = false;
                }
                mStreamView1.setGLSize(dataWidth, dataHeight);
                if (portrait) {
                    bitmap = BitmapUtil.adjustPhotoRotationByC(bitmap, -90, Bitmap.Config.RGB_565, paintDraw);
                } else if (isRev) {
                    bitmap = BitmapUtil.adjustPhotoRotationByC(bitmap, 180, Bitmap.Config.ARGB_8888, paintDraw);
                }
                if (detectorThread != null && detectorThread.isRunning()) {
                    // The detector gets its own copy, so it never shares the bitmap being posted
                    // to the UI for drawing.
                    Bitmap detectBitmap = mApplication.connectedBle ? bitmap.copy(Bitmap.Config.RGB_565, false)
                            : bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    detectorThread.addData(detectBitmap);
                }
                final Bitmap drawBitmap = bitmap;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mStreamView1.drawBitmap(drawBitmap);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
            }
        };
        onReadInfoCallback = new StreamingCtrlManager.OnReadInfoCallback() {
            @Override
            public void onResult(boolean value) {
                // The result value is ignored. The stream is opened 500 ms after any read-info
                // callback.
                mHandler.sendEmptyMessageDelayed(26, 500);
            }
        };
        // 蓝牙连接成功回调
        mEventListener = new BluetoothEventListener() {
            @Override
            public void onConnection(BluetoothDevice device, int status) {
                int convertWatchConnectStatus = AppUtils.convertWatchConnectStatus(status);
                Dbug.i(TAG, "BluetoothTEST onConnection MainActivity = " + convertWatchConnectStatus);
                switch (convertWatchConnectStatus) {
                    case 1:
                    case 2:
                        break;
                    // After a disconnect a scan is scheduled for 10 s later. Message 44 then
                    // repeats every 10 s until a status of 3 removes it.
                    case 0:
                        mHandler.removeMessages(44);
                        mHandler.sendEmptyMessageDelayed(44, 10000); //开始扫描
                        ToastUtils.show(R.string.disconnect);
                        break;
                    case 3:
                        mHandler.removeMessages(44);
                        break;
                }
            }

            @Override
            public void onBtDiscoveryStatus(boolean bBle, boolean bStart) {
                Dbug.i(TAG, "BluetoothTEST onBtDiscoveryStatus : " + bStart);
                if (bStart) {
                    BluetoothDevice bluetoothDevice = WatchManager.getInstance().getConnectedDevice();
                    if (WatchManager.getInstance().isDeviceConnected(bluetoothDevice)
                            && !WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().getDiscoveredBluetoothDevices().contains(bluetoothDevice)) {
                        ScanDevice wd = new ScanDevice(bluetoothDevice, new BleScanMessage(bluetoothDevice.getAddress()));
                        wd.setConnectStatus(1);
                    }
                }
            }

            @Override
            public void onBtDiscovery(BluetoothDevice bluetoothDevice, BleScanMessage bleScanMessage) {
                if (bluetoothDevice != null) {
                    Dbug.d(TAG, "BluetoothTEST onBtDiscovery : " + bluetoothDevice.getName() + ",\n" + bleScanMessage);

                    String deviceName = bluetoothDevice.getName();
                    // Any discovered device whose name contains the two-letter tag, in upper or
                    // lower case, is connected to at once. No other filter applies.
                    if (deviceName != null && (deviceName.contains("HF") || deviceName.contains("hf"))) {
                        ScanDevice scanDevice = new ScanDevice(bluetoothDevice, bleScanMessage);
                        connectBleDevice(scanDevice);
                    }
                }
            }
        };
        onUSBCallBack = new OnUSBCallBack() {
            @Override
            public void onShowMsg(final int msgId) {
                // Toasts are posted to mHandler so they show on the thread that created it. That
                // is the activity's main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(msgId);
                    }
                });
            }

            @Override
            public void onDescReturn(String descTxt) {
                Dbug.i(TAG, "BluetoothTEST onDescReturn= " + descTxt);
                DeviceDesc desc = AppUtils.parseDeviceDescTxt(descTxt);
                // A description is accepted only if it parses and carries a firmware version.
                // mHandler is passed in, and its cases 21861 to 21867 drive the version and
                // download dialogs.
                if (desc != null && !TextUtils.isEmpty(desc.getFirmware_version())) {
                    mApplication.setDeviceDesc(desc);
                    Intent intent = new Intent("com.jieli.dv.running2_dev_access");
                    intent.putExtra("allow_access", true);
                    getApplication().sendBroadcast(intent);
                    OtaService.getInstance().autoCheckAndUpdate(desc.getFirmware_version(), mHandler);
                    return;
                }
                Dbug.e(TAG, "DeviceDesc is null or Firmware_version is empty !");
            }
        };
        onProtocolCallBack = new OnProtocolCallBack() {
            @Override
            public void onClearFlag(int type) {
                // Re-posting on every flag-clear callback means holdRunnable fires only 800 ms
                // after the last one. It then clears the roll state and the flags and restores the
                // normal icons.
                mHandler.removeCallbacks(holdRunnable);
                mHandler.postDelayed(holdRunnable, 800);
            }

            @Override
            public void onTakePhoto() {
                if (mHandler != null) {
                    mHandler.removeMessages(2561);
                    mHandler.sendEmptyMessageDelayed(2561, 500);
                }
            }

            @Override
            public void onTakeVideo(boolean startOrStop, boolean soundOrNormal) {
                // These rules mirror the take_video broadcast. A sound start acts only when idle,
                // and a normal start only when recording. A stop request posts 2560 without
                // checking isRecordPrepared.
                if (startOrStop) {
                    if (soundOrNormal) {
                        if (!isRecordPrepared) {
                            mHandler.removeMessages(2560);
                            mHandler.sendEmptyMessageDelayed(2560, 500);
                        }
                    } else {
                        if (isRecordPrepared) {
                            mHandler.removeMessages(2560);
                            mHandler.sendEmptyMessageDelayed(2560, 500);
                        }
                    }
                } else {
                    mHandler.removeMessages(2560);
                    mHandler.sendEmptyMessageDelayed(2560, 500);
                }
            }

            @Override
            public void onFlyState(float bat, float height) {
                mBat = bat;
                mHeight = height;
                mHandler.sendEmptyMessage(37);
            }

            @Override
            public void onLowBat(int lowerOrFull) {
                // Only 1 turns the warning on. Any other value clears it.
                mBatWarning = (lowerOrFull == 1) ? true : false;
                mHandler.sendEmptyMessage(41);
            }
        };
        onLocationChangedListener = new AmapLocationManager.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(RxLngLat latLng) {
                Dbug.i(TAG, "定位 " + latLng.getLat() + " ," + latLng.getLng());
            }
        };
    }
}
