package com.alrenia.rxdrone;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Util.AmapLocationManager;
import com.Util.UDPClientVideo;
import com.Util.ble.BluetoothEventListener;
import com.Util.ble.StreamingCtrlManager;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.OnUSBCallBack;
import com.fh.util.ProtocolOfGPS;
import com.alrenia.bean.FileInfo;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.dialog.GpsFuncDialog;
import com.alrenia.dialog.NotifyDialog;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.widget.DetectorThread;
import com.alrenia.widget.FFmpegDecodeThread;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.RectView;
import com.alrenia.widget.StabImageThread;
import com.alrenia.widget.TranRockerBgView;
import com.alrenia.widget.media.IMediaController;
import com.alrenia.widget.recorder.Recorder;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.cyvoro.CyvoRo;
import com.task.IGpsListener;
import com.task.MediaTask;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.daldanex.bean.Song;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Extends BaseActivity. Because it implements IConstant and IActions, their constants can be used
 * here without qualification, and a field or local with the same name would hide them. It also
 * observes CmdInfo updates and handles view clicks.
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>,
        View.OnClickListener {

    /**
     * MODE_BROWSE is derived from MODE_PREVIEW, so the two modes always stay distinct. With 257
     * here, browse mode is 258.
     */
    private static final int MODE_PREVIEW = 257;
    private static final int MODE_BROWSE = MODE_PREVIEW + 1;
    /**
     * The message codes run from 0x0A00 to 0x0A04, which is 2560 to 2564, though they are declared
     * out of numeric order. Any codes dispatched on the same Handler must stay distinct, including
     * MSG_NET_RECONNECT.
     */
    private static final int MSG_CYC_SAVE_VIDEO = 0x0A04;
    private static final int MSG_PROJECTION_CONTROL = 0x0A02;
    private static final int MSG_RT_VOICE_CONTROL = 0x0A03;
    private static final int MSG_TAKE_PHOTO = 0x0A01;
    private static final int MSG_TAKE_VIDEO = 0x0A00;
    // 缩放的最大界限
    public static final float SCALE_MAX = 4.0f;
    // 缩放的最小界限
    private static final float SCALE_MIN = 0.2f;
    /**
     * This value is read once at class load from the system-wide Resources. It reflects the
     * default display, not this activity's configuration. Multiplying a dp value by it gives
     * pixels: 24dp at density 2.75 gives 66px.
     */
    private static final float sDensity = Resources.getSystem().getDisplayMetrics().density;
    private byte[] aData;
    ImageView bat_warnning;
    private Bitmap bmpThumb;
    ImageView btn_speed;
    private float cBodyWidth;
    private float cPalmWidth;
    ImageView calibration;
    Button change_fix;
    NotifyDialog checkVersionNotifyDialog;
    private boolean clickButton;
    ImageView con_backc;
    ImageView con_bizhang;
    ImageView con_body;
    ImageView vr, con_drawline;
    ImageView con_face, con_music;
    ImageView con_file;
    ImageView hd_ac, con_file1;
    ImageView con_filter;
    Button con_fix;
    ImageView con_rotation, con_hide, con_rotate, switchCamera;
    ImageView con_land;
    ImageView con_light;
    ImageView con_menu, con_music_select;
    ImageView con_panorama;
    ImageView con_return;
    ImageView con_rockercon, con_roll_center, con_stop;
    ImageView con_takeoff;
    RelativeLayout con_tips;
    RelativeLayout con_tips1;
    TextView current_time;
    private int degreeSelf;
    DetectorThread detectorThread;
    private String downloadDir;
    private FileInfo downloadFileInfo;
    NotifyDialog downloadNotifyDialog;
    private MyProgressBar download_progress;
    private boolean drawline;// 画线
    private EditText editText;
    private SharedPreferences.Editor editor;
    FFmpegDecodeThread fFmpegDecodeThread;
    private int fileOp;// 文件操作
    private boolean flightMode;// 起飞状态
    ImageView gesture_thum;
    private GpsFuncDialog gpsFuncDialog;
    private Handler hRecTime;
    ImageView hd_con_rev;
    ImageView img_baterry;
    private boolean isHold;
    private boolean isMotion;
    private boolean isMotionEnable;
    private boolean isOpenSecondCamera;
    private boolean isProjection;
    /**
     * Fields without an access modifier, like this one, are package-private. Other classes in
     * com.alrenia.rxdrone can read and write them directly.
     */
    boolean isRearCamrea;
    boolean isScale;
    private boolean isSwitchCamera;
    private boolean isTakeOnMediaPhoto;
    private boolean issave;
    ImageView ivAddMusic;
    ImageView ivMusicDel;
    TextView scale_num, know, know1;
    LinearLayout linear_bat, ll_trim;
    private float mBat;
    private boolean mBatWarning;
    private long mExitTime;
    private GestureDetector mGestureDetector;
    Recorder mGlTextureRecorder;
    private float mHeight;// 飞行高度
    private int mHeightBase;
    private float mHeightRatio;
    ProgressBar mLoadingView;
    private MediaScannerConnection mMediaScannerConnection;
    private ProtocolBase mProtocolBase;
    private RealtimeStream mRealtimeStream;
    /**
     * VideoRecord/Video
     */
    private VideoRecord mRecordVideo;
    private RectView mRectView;
    private ScaleGestureDetector mScaleGestureDetector;
    public IjkVideoView mStreamView1;
    /**
     * Capture/Image
     */
    private VideoCapture mVideoCapture;
    private int mWidthBase;
    private float mWidthRatio;
    ManualView manualView;
    private SeekBar musicProgress;
    private boolean nohead;
    String oldVideoUrl;
    ImageView onhead;
    ImageView open_palmVideo;
    private CyvoRo cyvoRo;
    private int operationgMode;// 操作模式
    ImageView palm_follow;
    private MediaTask photoTask;
    private int playbackMode;
    TextView ptz;
    RelativeLayout ptz_layout;
    ImageView ptz_picture;
    private Handler rcHandler;
    ImageView record_flag;
    private int retryNum;
    ImageView return_control;
    private int revstate;
    private boolean rightmode;
    RelativeLayout rl_rec_time;
    ImageView rollView;
    private double rotationSpeed;
    private boolean rtsOpenFailed;
    private float scaleSelf;
    private Handler sendHandler;
    /**
     * A HandlerThread keeps its looper alive until quit() or quitSafely() is called. If
     * sendHandler is built on this thread's looper, the thread must be started first, or
     * getLooper() returns null.
     */
    private HandlerThread sendThread;
    Song song;
    StabImageThread stabThread;
    ImageView switchCamera2;
    boolean takeTestPhoto;
    ImageView takephoto;
    ImageView takevideo;
    LinearLayout tip_bizhang;
    ImageView tip_image1;
    ImageView tip_image2;
    TextView tip_text1;
    TextView tip_text2;
    TextView tip_text3;
    TextView total_time;
    TranRockerBgView tranRudder;
    MicroTrimView trim1, trim2, trim3, trim4;
    private TextView tvFPS;
    TextView tvMusicName;
    TextView tvRecTime;
    TextView tv_bat_warnning;
    TextView tv_baterry;
    TextView tv_height;
    ImageView tv_time;
    private UDPClientVideo udpClientVideo;
    /**
     * FPS Control
     */
    private int videoFPS;
    LinearLayout video_layout;
    TextView video_stab_enable;
    TextView video_test_update;
    TextView waitting;
    private Handler workHandler;
    ImageView zhongliBtn;
    private boolean isPortrait = false;
    private int screenRotation = 1;
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    private String savePathOfmpeg = "";
    private String savePathOfMedia = "";
    /**
     * Source VideoData source width/heigth
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * YUV data width/heigth
     */
    private int dataWidth;
    private int dataHeight;
    /**
     * Record VideoData width/heigth
     */
    private int rVideoWidth;
    private int rVideoHeight;
    /**
     * This field is public and not final, so code outside this class can change it. As an int
     * field it holds 0 until assigned.
     */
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
    /**
     * This is a blank final, so it must be assigned exactly once during construction and can never
     * be replaced. Register and unregister this same instance.
     */
    private final BroadcastReceiver mReceiver;
    private int recordStatus;
    private boolean isAdjustResolution;
    /**
     * 重连
     */
    private final int MSG_NET_RECONNECT;
    boolean rtsSuccess;
    /**
     * This is a blank final, so it is assigned once during construction. Every message posted to
     * it goes through this one Handler for the activity's lifetime.
     */
    private final Handler mHandler;
    private boolean isSecondCamera;
    private boolean isSecondCameraExit;
    private boolean chooseFix;
    private boolean takeFromScreen;
    // 上一时刻的数据
    double lastYawGps;
    double lastRollGps;
    double lastPitchGps;
    // 当前时刻的数据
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
    // 是否可以安全降落
    boolean canLand;
    private boolean flyMode;
    private boolean isFrontCamera;
    private boolean isFix;
    private boolean isRoker;
    private boolean isRecording;
    private int mSpeed;
    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim2CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    /**
     * Object fields like this hold null until assigned. Check for null before iterating.
     */
    private List<FileInfo> selectedList;
    private boolean isPanorama;
    private boolean isPanoramaA;
    int panoN;
    private int panoSpeed;
    private boolean isRotate;
    private boolean isHided;
    private boolean isMVMode;
    private boolean isShowPtz;
    private boolean isLightOn;
    boolean firstRotate;
    /**
     * DecimalFormat is not synchronized. Do not use one instance from several threads at once
     * without external locking.
     */
    private DecimalFormat decimalFormat;
    private IGpsListener iGpsListener;
    private int videoRate;
    private int mFuncNUm;
    BitmapFactory.Options options;
    private IGpsListener iGpsListenerFrame;
    StreamingCtrlManager.OnReadInfoCallback onReadInfoCallback;
    /**
     * This is a blank final, so it is assigned once during construction. The same listener object
     * is used for the whole activity lifetime.
     */
    private final BluetoothEventListener mEventListener;
    private OnUSBCallBack onUSBCallBack;
    private OnProtocolCallBack onProtocolCallBack;
    AmapLocationManager.OnLocationChangedListener onLocationChangedListener;
}
