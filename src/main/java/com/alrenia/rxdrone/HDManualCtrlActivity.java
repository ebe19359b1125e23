/*
 * Drives the manual flight screen of a camera drone. Live video comes from a command-channel
 * stream, a UDP link or BLE, and is drawn in one IjkVideoView with zoom, pan and rotation. Frames
 * also feed face, body and palm detection, image stabilisation, photo capture, panorama stitching
 * and GL recording. Stick, trim and follow-detection output is written into a shared ProtocolBase,
 * and rcRunnable, on the sendThread looper, packages and sends it. A stream opens in stages:
 * openRTS sends the request, the device's OPEN_*_RT_STREAM reply runs initPlayer1, and a camera or
 * resolution change closes first and then reopens from the CLOSE_* reply through createStream.
 * mHandler runs UI work on the main thread by message number, while workHandler runs
 * handlerCallback on the same background looper as sendHandler.
 */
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
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.MediaController;
import com.Util.FileUtil;
import com.Util.WifiHelper;
import com.Util.ble.BluetoothHelper;
import com.Util.ble.WatchManager;
import com.Util.net.OtaService;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.PathUtil;
import com.fh.util.BufChangeHex;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfQZ;
import com.fh.util.ToastUtils;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.bean.ScanDevice;
import com.alrenia.bean.map.RxLngLat;
import com.alrenia.widget.MyCountTimer;
import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.yang.camera.TouchRenderHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import com.alrenia.device.cmd.CommandBus;
import com.alrenia.interfaces.OnSelectedListener;
import com.alrenia.widget.Nv21ToBitmap;
import com.nortavel.openCVJni;
import org.opencv.core.Mat;
import android.text.Editable;
import android.text.TextWatcher;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import android.content.IntentFilter;
import android.os.Build;
import com.Util.LiveStreamManager;
import com.Util.PreferencesHelper;
import com.Util.json.JSonManager;
import com.fh.hdutil.DeviceClientCmd;
import com.jieli.lib.dv.control.utils.Code;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import com.Util.SoundPoolHelper;
import com.alrenia.bean.DeviceSettingInfo;
import com.alrenia.widget.recorder.Mp3AudioSource;
import com.task.OnVideoCaptureListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Surface;
import androidx.core.content.ContextCompat;
import com.Util.LangUtil;
import com.fh.listener.RudderListener;
import com.fh.util.ActivtyUtil;
import com.fh.util.MsgCallback;
import com.task.OnRecordStateListener;
import com.daldanex.utils.MusicControlUtils;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import com.alrenia.service.hdservice.HttpDownloadService;
import com.alrenia.widget.RenderImageThread;
import com.daldanex.activity.AlbumListActivity;
import com.alrenia.dialog.MasterHelpDialog;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import android.net.wifi.WifiInfo;
import android.os.Parcelable;
import android.view.Display;
import com.fh.util.TimeFormater;
import com.alrenia.bean.MediaTaskInfo;
import com.daldanex.activity.MusicLibraryActivity;
import io.microshow.rxffmpeg.VideoUitls;
import com.Util.UDPClientGPS;
import com.alrenia.dialog.EditDialog;
import com.alrenia.dialog.RenderDialog;
import com.fh.listener.GpsDialogListener;
import com.alrenia.dialog.FirmwareUpgradeBleDialog;
import com.alrenia.interfaces.OperationListener;
import com.alrenia.widget.media.RecordingCallback;
import java.nio.IntBuffer;

/**
 * 手操模式
 */
/**
 * Manual flight screen. It shows the live stream and joystick view, and toggles VR, face/body
 * follow, palm video, palm follow and MV mode. These modes exclude one another through the flags
 * checked at the top of each click handler.
 */
// 高清手动控制
@SuppressWarnings("unused")
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>,
        View.OnClickListener {

    /**
     * Playback modes stored in playbackMode by updateModeUI. MODE_BROWSE is derived from
     * MODE_PREVIEW, so the pair stays adjacent, 257 and 258, if the base value is changed.
     */
    private static final int MODE_PREVIEW = 257;
    private static final int MODE_BROWSE = MODE_PREVIEW + 1;
    /**
     * Message codes. MSG_TAKE_VIDEO and MSG_TAKE_PHOTO are handled by mHandler on the main thread,
     * and MSG_PROJECTION_CONTROL and MSG_CYC_SAVE_VIDEO only by handlerCallback on the work
     * thread. Their values must not clash with the plain numeric codes used in those two switches,
     * such as 7, 26, 38 or 241.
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
     * System display density, read once when the class is initialised. onScroll divides finger
     * travel by it, so a drag of the same physical length pans the picture by about the same
     * amount on screens of different density.
     */
    private static final float sDensity = Resources.getSystem().getDisplayMetrics().density;
    /**
     * Keeps the last NV21 buffer passed to savePicture, so that buffer stays reachable after the
     * call returns.
     */
    private byte[] aData;
    ImageView bat_warnning;
    /**
     * Thumbnail that message 38 shows in gesture_thum. savePicture, savePictureJPEG, message 83,
     * the capture onSuccess and onBuffer each replace it. thumRunnable recycles it two seconds
     * after it is shown, and onDestroy recycles it too.
     */
    private Bitmap bmpThumb;
    ImageView btn_speed;
    /**
     * Target box widths, in view pixels, for sendFollowData. A body box about cBodyWidth + 25
     * wide, or a palm box about cPalmWidth - 4 wide, gives no forward or backward command.
     * setDetector sets them from mWidthBase, and sendFollowData fills them from the view width
     * while cBodyWidth is still zero.
     */
    private float cBodyWidth;
    private float cPalmWidth;
    ImageView calibration;
    Button change_fix;
    NotifyDialog checkVersionNotifyDialog;
    /**
     * Set by hdRev just before it requests a flip. handleCommand applies a FLIGHT_FLIP reply only
     * while this is true and clears it first, so replies that no press asked for are ignored.
     */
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
    /**
     * Angle in degrees that xuanRunnable steps during the automatic spin after a fling. It is an
     * int, so each compound addition of 2 + rotationSpeed * 2 is cut to a whole number.
     */
    private int degreeSelf;
    DetectorThread detectorThread;
    private String downloadDir;
    private FileInfo downloadFileInfo;
    NotifyDialog downloadNotifyDialog;
    private MyProgressBar download_progress;
	// 画线飞行
    private boolean drawline;// 画线
    private EditText editText;
    private SharedPreferences.Editor editor;
    FFmpegDecodeThread fFmpegDecodeThread;
    /**
     * Operation code that handlerTaskList puts into the MediaTaskInfo. download sets it just
     * before it queues a task.
     */
    private int fileOp;// 文件操作
	// 飞行模式标签
    private boolean flightMode;// 起飞状态
    ImageView gesture_thum;
    /*************************************************************
     *飞行模式Dialog
     *************************************************************/
    private GpsFuncDialog gpsFuncDialog;
    /**
     * Main-thread handler on which recTimeThread reposts itself once per frame period while
     * recording. onResume creates it.
     */
    private Handler hRecTime;
    ImageView hd_con_rev;
    ImageView img_baterry;
    /**
     * Hold mode, from the "hold_mode" preference and true by default. While it is set, onReset and
     * handlerCallback recentre channels to 128, so follow corrections become short pulses. While
     * it is clear, onResume and rokerOn set channel 3 to 0 instead of 128.
     */
    private boolean isHold;
    /**
     * True while motion (gravity) steering is on. motionBtnClick toggles it, and drawline and
     * hideFlyMode clear it.
     */
    private boolean isMotion;
    private boolean isMotionEnable;
    /**
     * Makes openRTS ask for the second (portrait) stream instead of the main one. updateModeUI and
     * rotationBtnClick set it, and the OPEN_*_RT_STREAM reply clears it. With net mode 1, the
     * CLOSE_* reply also uses it to choose port 2224.
     */
    private boolean isOpenSecondCamera;
    /**
     * Mirrors the projection status broadcast. MSG_PROJECTION_CONTROL stops the device's
     * screenshot task only while this is true, and then clears it.
     */
    private boolean isProjection;
    /**
     * Fields without an access modifier, like this one, are package-private. Other classes in
     * com.alrenia.rxdrone can read and write them directly.
     */
    boolean isRearCamrea;
    /**
     * True between onScaleBegin and onScaleEnd. onScroll skips panning while it is set, so a
     * two-finger pinch does not also drag the picture.
     */
    boolean isScale;
    private boolean isSwitchCamera;
    /**
     * Request for a photo taken from the rendered picture. savePhotoToLocal sets it, and the next
     * onBuffer call clears it and saves that buffer. While it is set and filterNumber is 0, a
     * PHOTO_CTRL reply from the device is not downloaded.
     */
    private boolean isTakeOnMediaPhoto;
    /**
     * From the "saveparam" preference. When true, the trim callbacks write each new position, and
     * setTrim restores the saved positions at start.
     */
    private boolean issave;
    ImageView ivAddMusic;
    ImageView ivMusicDel;
    TextView scale_num, know, know1;
	// 微调控制显示
    LinearLayout linear_bat, ll_trim;
    /**
     * Latest battery value from onFlyState. It is written on the callback's thread and drawn by
     * message 37 on the main thread, together with mHeight.
     */
    private float mBat;
    private boolean mBatWarning;
    /**
     * Time of the last back press that showed the exit hint. A second press within 2000 ms of it
     * leaves the screen.
     */
    private long mExitTime;
    private GestureDetector mGestureDetector;
    Recorder mGlTextureRecorder;
    private float mHeight;// 飞行高度
    /**
     * Surface size captured by setRotate. onScroll and onFling measure angles around (mWidthBase /
     * 2, mHeightBase / 2), and setDetector derives the follow box widths from mWidthBase.
     */
    private int mHeightBase;
    /**
     * Surface size divided by stream size in each axis, e.g. 1920 / 640 = 3.0. initDetectionThread
     * passes both ratios to detectorThread.setRatio.
     */
    private float mHeightRatio;
    ProgressBar mLoadingView;
    private MediaScannerConnection mMediaScannerConnection;
    //无人机底层通讯处理实例
    private ProtocolBase mProtocolBase;
    /**
     * Current live stream client from LiveStreamManager, or null after onPause. isPlaying and
     * isPlayingAll test its isReceiving, and createStream and the OPEN_*_RT_STREAM handler replace
     * it.
     */
    private RealtimeStream mRealtimeStream;
    /**
     * VideoRecord/Video
     */
    //录像
    private VideoRecord mRecordVideo;
    /**
     * Overlay that draws detection and follow boxes. Its touches go to rectTouch, and setRectView
     * and initDetectionThread size it for the orientation.
     */
    private RectView mRectView;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Player and GL surface for every video source. getVideoTextureRenderer returns either a
     * VideoTextureRenderer or a BitmapSurfaceTexture, so each gesture handler checks both types to
     * reach the TouchRenderHelper.
     */
    public IjkVideoView mStreamView1;
    /**
     * Capture/Image
     */
    private VideoCapture mVideoCapture;
    private int mWidthBase;
    private float mWidthRatio;
	// 摇杆
    ManualView manualView;
    private SeekBar musicProgress;
    private boolean nohead;
    String oldVideoUrl;
    ImageView onhead;
    ImageView open_palmVideo;
    /**
     * Panorama stitcher, created by the first saveMergePicture call and released after each
     * stitch.
     */
    private CyvoRo cyvoRo;
	// 飞控飞行模式
    private int operationgMode;// 操作模式
    ImageView palm_follow;
    /**
     * Background MediaTask that downloads device photos. handlerTaskList creates and starts it,
     * and onPause stops and drops it.
     */
    private MediaTask photoTask;
    private int playbackMode;
    TextView ptz;
    RelativeLayout ptz_layout;
    ImageView ptz_picture;
    private Handler rcHandler;
    ImageView record_flag;
    private int retryNum;
    ImageView return_control;
    /**
     * Flip state from the last FLIGHT_FLIP reply, parsed from the "fsd" parameter and passed to
     * exchangeRev.
     */
    private int revstate;
    /**
     * Stick layout from the "right" preference. It sets which side ManualView treats as right,
     * which trim view drives which trim channel, which stick motionBtnClick recentres and which
     * one getMotionReady reads.
     */
    private boolean rightmode;
    RelativeLayout rl_rec_time;
    ImageView rollView;
    /**
     * Spin speed factor for xuanRunnable. onFling sets it to 2, which gives a step of 2 + 2 * 2 =
     * 6 degrees every 40 ms.
     */
    private double rotationSpeed;
    /**
     * Set when the device reports error type 17 for a stream request.
     */
    private boolean rtsOpenFailed;
    /**
     * Zoom value that xuanRunnable feeds to setScale during the spin. onFling resets it to 1, and
     * each tick moves it by 0.02.
     */
    private float scaleSelf;
    /**
     * Handler on sendThread's looper, created in onResume. rcRunnable runs on it, so packaging and
     * sending control data stays off the main thread.
     */
    private Handler sendHandler;
    /**
     * Background looper started in onCreate. workHandler and sendHandler both post to it, so
     * handlerCallback cases and rcRunnable runs take turns on one thread and never overlap.
     */
    private HandlerThread sendThread;
    /**
     * Music chosen in the music library. Its path becomes the recorder's audio source, and its
     * duration sets MAX_VID_DURATION.
     */
    Song song;
    /**
     * Stabilisation worker, created only when the device reports video EIS. While it exists,
     * front-camera frames go through it; other frames are decoded and drawn directly.
     */
    StabImageThread stabThread;
    ImageView switchCamera2;
    /**
     * Set by takePhoto. The next frame that reaches iGpsListenerFrame is written to a Log_ file
     * under VERSION_PATH, and the flag is cleared.
     */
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
    /**
     * Pan stick shown with the PTZ view. tranRudderInit turns its position into a shift of the
     * picture.
     */
    TranRockerBgView tranRudder;
	// 微调
    MicroTrimView trim1, trim2, trim3, trim4;
    private TextView tvFPS;
    TextView tvMusicName;
    TextView tvRecTime;
    TextView tv_bat_warnning;
    TextView tv_baterry;
    TextView tv_height;
    ImageView tv_time;
    /**
     * UDP video receiver that feeds iGpsListenerFrame. initUdpVideo creates it, and closeUdpVideo
     * closes it and drops it.
     */
    private UDPClientVideo udpClientVideo;
    /**
     * FPS Control
     */
    private int videoFPS;
    LinearLayout video_layout;
    TextView video_stab_enable;
    TextView video_test_update;
    TextView waitting;
    /**
     * Handler on sendThread that runs handlerCallback: initComm, reconnect retries and the delayed
     * channel recentring go through it. onDestroy clears it and sets it to null.
     */
    private Handler workHandler;
	// 重力感应控制
    ImageView zhongliBtn;
    /**
     * True when the display rotation is ROTATION_0. Several mode buttons refuse to run in that
     * state, and setRectView limits the overlay to the video height.
     */
    private boolean isPortrait = false;
    // 屏幕态
    /**
     * Starts as landscape until the real display rotation is read.
     */
	// 屏幕旋转角度
    private int screenRotation = 1;
    /**
     * Shared response for device commands whose result is not checked.
     */
    private SendResponse sendResponse = new SendResponse() {
        @Override
        public void onResponse(Integer integer) {
        }
    };
    /**
     * Path of the last locally saved photo. Message 43 runs a media scan on it, and after message
     * 83 saves the downloaded device photo, this copy is deleted, so only the downloaded one
     * stays.
     */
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
     * Length of the selected song in whole seconds, or 0 with no song. recTimeThread stops the
     * recording once the elapsed seconds reach it.
     */
    public int MAX_VID_DURATION;
    boolean selectedMusic;
    /**
     * Elapsed recording seconds, computed as frameRateTime * frameTotal / 1000 from the clock
     * ticks.
     */
    private int secondCount;
    private int frameTotal;
    /**
     * Set when the device answers a fixed-stream close, and cleared by error type 6 on that close.
     * con_fix is offered in the menu and in the dialog only while it is true.
     */
    private boolean hasFix;
    //gps相关
    private ProtocolOfGPS protocolGPS;
    /**
     * Records that initPlayer1 began native profiling, so deinitPlayer ends it only once.
     */
    private boolean isIJKPlayerOpen;
    /**
     * Camera type last recorded by checkCameraType. A PULL_VIDEO_STATUS reply closes and reopens
     * the stream when this is 1 and the device has no rear view.
     */
    private int mCameraType;
	// 视频录制是否准备完成
    private boolean isRecordPrepared;
    private boolean recordSrcData;
    /**
     * Arms a key-frame photo. onVideo copies the next suitable frame and hands it to VideoCapture
     * or savePictureJPEG, then clears the flag; the capture listener also clears it on completion
     * or failure.
     */
    private boolean isCapturePrepared;
    /**
     * Zoom state that resetRS returns to 1. setScaleOfIjk stores its clamped result in
     * scaleWidthOld and videoScale.
     */
    float scaleWidth;
    float scaleWidthOld;
    /**
     * Render filter chosen in RenderDialog, where 0 means none. A non-zero filter makes photos
     * come from the rendered picture, and leaving music mode resets it to 0.
     */
    private int filterNumber;
    private int splitNumber;
    /**
     * Zoom and angle currently applied to the view. Each photo path passes them, with the negated
     * pan offsets, to adjustBitmapSizeByC, and onVideo applies them with setRS.
     */
    private float videoScale;
    private float videoAngle;
    /**
     * Counter that rokerOff resets to 0.
     */
    int sendNull;
    private Runnable rcRunnable;
    Runnable holdRunnable;
    private Runnable thumRunnable;
    /**
     * Spin direction for xuanRunnable: true adds to degreeSelf and false subtracts. onFling sets
     * it from the sign of the vertical fling speed.
     */
    private boolean rotationSense;
    /**
     * Zoom direction during the spin. It turns to growing below a scale of 0.3 and to shrinking
     * above 1.5, so the picture pulses between about those bounds.
     */
    private boolean scaleSense;
    private Runnable xuanRunnable;
    /**
     * Keeps registerBroadcast from registering mReceiver twice. onPause clears it when it
     * unregisters the receiver.
     */
    boolean isRegistered;
    private Handler.Callback handlerCallback;
    /**
     * Obstacle avoidance requested by the user. mIsBiZhang is read by the stick callback: while it
     * is true, Channel2 values above 128 are not applied.
     */
    private boolean mBiZhang;
    private boolean mIsBiZhang;
    private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
    /**
     * Pan offsets used by setSelfPivot. pivotoldX and pivotoldY hold the offset actually applied;
     * photo cropping negates them, and onVideo's setRS uses two thirds of them.
     */
    private float pivotX;
    private float pivotY;
    private float pivotoldX;
    private float pivotoldY;
    /**
     * Detector mode for vision follow: 1 while con_face shows bg_face and 2 while it shows
     * bg_body. setMode always starts with 2.
     */
    private int followMode;
    /**
     * Shared Paint for bitmap rotations. onCreate turns on filtering, dithering and anti-aliasing.
     */
    Paint paintDraw;
	// 缩放时使用
    private int screenMianji;
    /**
     * Start-of-follow state for sendFollowData. firstChoose stores the first box centre in
     * firstCenterW, and firstFollow holds back commands until AppUtils.getDistance from that
     * centre reaches 80.
     */
    private boolean firstChoose;
    private boolean firstFollow;
    private int firstCenterW;
    private final BroadcastReceiver mReceiver;
    /**
     * Device recording state from VIDEO_CTRL and VIDEO_FINISH: 1 when the status is "1", otherwise
     * 2.
     */
    private int recordStatus;
	/** 分辨率触发 **/
    private boolean isAdjustResolution;
    /**
     * 重连
     */
    private final int MSG_NET_RECONNECT;
    boolean rtsSuccess;
    /**
     * Main-thread handler built in the constructor. Its callback switch lists every message number
     * it handles.
     */
    private final Handler mHandler;
    /**
     * True while the second (portrait) stream is open or requested. closeRTS then sends
     * closeSecondRTS instead of the normal close, and photos and recordings are sized as portrait.
     */
    private boolean isSecondCamera;
    private boolean isSecondCameraExit;
    /**
     * Makes the next openRTS request the fixed stream. openFix toggles it, and the next stream
     * open or camera switch clears it.
     */
    private boolean chooseFix;
    /**
     * Forces photos to come from the rendered picture instead of a key frame. It is set for square
     * or rotated streams and after a JPEG decode failure.
     */
    private boolean takeFromScreen;
    // 上一时刻的数据
    double lastYawGps;
    /**
     * Smoothed attitude, paired with lastYawGps and lastPitchGps. onVideo halves the gap to the
     * current value on each frame and compares the current value with it to decide on stabiliser
     * resizing.
     */
    double lastRollGps;
    double lastPitchGps;
    // 当前时刻的数据
    double cYawGps;
    /**
     * Current attitude in whole degrees, paired with cYawGps and cPitchGps, written by
     * iGpsListener from the attitude packet.
     */
    double cRollGps;
    double cPitchGps;
    int debugLog;
    /**
     * Set before a new stream starts. The first frame then sets the view geometry from its own
     * size and clears the flag.
     */
    boolean firstFrame;
    private OnRealTimeListener realtimePlayerListener;
    /**
     * Milliseconds per recording clock tick, i.e. 1000 / frame rate. startShareRecordingNew sets
     * it, e.g. 1000 / 25 = 40.
     */
    private int frameRateTime;
    /**
     * Progress ticks for download_progress: downloadRunnable counts downTIme up to totalTimeD, one
     * tick every downloadSpeed ms.
     */
    int downTIme;
    int totalTimeD;
    private int downloadSpeed;
    Runnable downloadRunnable;
    private SurfaceHolder.Callback callback;
    private IMediaController iMediaController;
    /**
     * Accumulated pan position from the PTZ stick, kept within the screen size. showPtz resets it
     * to 0 when the PTZ view opens.
     */
    private float rudderLessX;
    private float rudderLessY;
    private Runnable recTimeThread;
    private boolean isOnPause;
    /**
     * Split VR view. Follow, panorama, PTZ and camera-switch actions refuse to run while it is
     * set, and rotating to portrait turns it off.
     */
    private boolean isVr;
    private boolean isRoll;
    private boolean followFaceMode;
    private boolean followFBMode;
    private boolean palmVideo;
    private boolean followPalm;
    /**
     * True when the normal stream was opened for camera type 1. Flip and panorama then refuse with
     * the rear-camera message.
     */
    private boolean isVga;
    private Runnable switchCameraRunnable;
	// 是否翻转
    private boolean isRev;
    private boolean menuShow;
    // 是否可以安全降落
	// 一键起落模式
    boolean canLand;
    /**
     * True in plain flight and false once a follow, gesture or obstacle mode starts. setMode
     * toggles it, and only a confirmed dialog leaves it false.
     */
    private boolean flyMode;
    /**
     * Camera shown in the fixed stream. changeFix flips it and sets the camera type to match, and
     * front frames are the ones that go through the stabiliser.
     */
    private boolean isFrontCamera;
    /**
     * True while the fixed stream is open. VR, follow, flip, panorama and mode changes refuse to
     * run then, and closeRTS sends closeFixRTS.
     */
    private boolean isFix;
    /**
     * Stick view on or off, toggled by rockercon. takeoff and land show a calibration hint while
     * it is off.
     */
    private boolean isRoker;
    private boolean isRecording;
    /**
     * Speed level 0 to 2, always the level speed() sent last. onPause saves it with setLocalSpeed,
     * and turning off line drawing restores it.
     */
    private int mSpeed;
    private MicroTrimView.ICallBack trim1CB;
    private MicroTrimView.ICallBack trim2CB;
    private MicroTrimView.ICallBack trim3CB;
    private MicroTrimView.ICallBack trim4CB;
    private List<FileInfo> selectedList;
    /**
     * Panorama capture in progress. VideoCapture results then go to saveMergePicture, and
     * downloadRunnable stops reposting itself.
     */
    private boolean isPanorama;
    private boolean isPanoramaA;
    /**
     * Number of panorama frames captured so far. pano refuses to start while it is above 0.
     */
    int panoN;
    /**
     * Channel 4 value sent at each panorama step. pano sets it to the entered number plus 150,
     * e.g. 25 + 150 = 175, so the 0 to 50 range maps to 150 to 200.
     */
    private int panoSpeed;
    /**
     * Rotate gesture mode from con_rotate. One-finger drags then rotate the picture instead of
     * panning it, and a fling starts the spin.
     */
    private boolean isRotate;
    private boolean isHided;
    /**
     * Music-video screen. visibleMusic swaps in its own controls, and a selected song limits and
     * scores the recording.
     */
    private boolean isMVMode;
    /**
     * PTZ view on: the picture is zoomed to 3x and the pan stick is shown. Palm follow, body
     * follow and VR call showPtz to turn it off.
     */
    private boolean isShowPtz;
    private boolean isLightOn;
    boolean firstRotate;
    /**
     * One decimal place for the height and battery text, e.g. 3.46 is shown as 3.5.
     */
    private DecimalFormat decimalFormat;
    private IGpsListener iGpsListener;
    /**
     * Recording frame rate, from getVideoRate(0); 25 until recording starts.
     */
    private int videoRate;
    /**
     * Code of the active function, passed to GpsFuncDialog.show. The values match the dialog's
     * type codes: 0 motion, 2 palm video, 4 mode, 6 palm follow, 10 line drawing and 12 obstacle.
     * -1 means none.
     */
    private int mFuncNUm;
    /**
     * Decode options reused for every UDP or BLE frame. Once BLE has been seen connected,
     * inPreferredConfig stays RGB_565.
     */
    BitmapFactory.Options options;
    private IGpsListener iGpsListenerFrame;
    StreamingCtrlManager.OnReadInfoCallback onReadInfoCallback;
    private final BluetoothEventListener mEventListener;
    private OnUSBCallBack onUSBCallBack;
    private OnProtocolCallBack onProtocolCallBack;
    AmapLocationManager.OnLocationChangedListener onLocationChangedListener;

    /**
     * Sets every field that starts with a non-default value and builds the anonymous handlers,
     * listeners and runnables. None of them touches a view until it runs. mHandler is created
     * here, so it binds to the looper of the thread that builds the activity, which is the main
     * thread.
     */
    public HDManualCtrlActivity() {
        // Starts from the front photo size; MSG_TAKE_PHOTO and openRTS reset it for the active
        // camera.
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
        // Control loop on sendHandler. With a BLE device connected, it packages the current
        // channels, sends them and reposts itself every 50 ms. Otherwise it restarts the UDP
        // client when the client is missing, its socket is down or getThreadState reports true,
        // and only in that case reposts; when the UDP link looks up, the loop ends here.
        rcRunnable = new Runnable() {
            @Override
            public void run() {
                if (BluetoothHelper.getInstance().isConnectedDevice()) {
                    byte[] b = mProtocolBase.packaging();
                    // packaging may return null; then nothing is sent this round, but the loop
                    // still reposts.
                    if (b != null) {
                        Dbug.i(TAG, "发送数据-BLE " + BufChangeHex.ByteArrToHex(b));
                        StreamingCtrlManager.getInstance().sendCustomCommand(ProtocolOfQZ.getInstance().sendControl(b), false);
                    }
                    // Removing before reposting keeps a single pending copy, even when openRTS,
                    // rockercon, drawline, pano or startGpsUdp has also posted the loop.
                    sendHandler.removeCallbacks(rcRunnable);
                    sendHandler.postDelayed(rcRunnable, 50);
                } else {
                    if (clientGPS == null || !clientGPS.getSocketState() || clientGPS.getThreadState()) {
                        startGpsUdp();
                        sendHandler.removeCallbacks(rcRunnable);
                        sendHandler.postDelayed(rcRunnable, 50);
                    }
                }
            }
        };
        // Ends a timed command: it turns the roll check off, clears both protocol flags, stops
        // command sending and resets the button images. Callers post it 800 to 4000 ms after
        // calibration, roll, return, takeoff, land, stop or a clear-flag event.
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
        // Hides the thumbnail and recycles bmpThumb. Message 38 posts it 2000 ms after showing a
        // new thumbnail, and onPause posts it at once.
        thumRunnable = new Runnable() {
            @Override
            public void run() {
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
                // Each tick moves degreeSelf by 2 + rotationSpeed * 2. With rotationSpeed 2 that
                // is 6 degrees every 40 ms, so reaching 1080 takes 180 ticks, about 7.2 s.
                if (rotationSense) {
                    degreeSelf += 2 + rotationSpeed * 2;
                } else {
                    degreeSelf -= 2 + rotationSpeed * 2;
                }

                // Inside the open range (-1080, 1080) the angle and a pulsing scale are applied
                // and the runnable reposts itself. At either bound it stops, sets the angle back
                // to 0 and clears the renderer transform.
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
                        // The scale direction changes only outside 0.3 to 1.5, so in between the
                        // scale keeps moving 0.02 per tick the same way.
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

                    // videoAngle follows the spin, so onVideo's setRS and photo cropping use the
                    // current spun angle.
                    videoAngle = degreeSelf;
                    mHandler.postDelayed(this, 40);
                } else {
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
        // Callback of workHandler, so each case runs on sendThread and not on the main thread.
        // Returning false lets Handler fall back to handleMessage, which does nothing for a plain
        // Handler.
        handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        // Stops the device's screenshot task once, then clears isProjection so
                        // later messages do nothing.
                        case MSG_PROJECTION_CONTROL:
                            if (isProjection) {
                                ClientManager.getClient().tryToScreenShotTask(false, 0, 0, 0, sendResponse);
                                isProjection = false;
                            }
                            break;
                        // Asks the device to save its loop recording only while its record state
                        // is 1.
                        case MSG_CYC_SAVE_VIDEO:
                            if (MainApplication.getApplication().getDeviceSettingInfo().getRecordState() == 1) {
                                ClientManager.getClient().tryToSaveCycVideo(sendResponse);
                            }
                            break;
                        // The literal is needed because MSG_NET_RECONNECT is a blank final set in
                        // the constructor, so it is not a compile-time constant and cannot be a
                        // case label. The loop retries every 1500 ms until the command client
                        // connects, then runs initComm once after 100 ms; it does nothing off
                        // Wi-Fi or when PLANE_TYPE is 2.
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
                        // Recentres channels after follow pulses or line drawing: arg1 0 sets all
                        // four to 128, and 1 to 4 set only that channel. Nothing changes while
                        // hold mode is off.
                        case 1:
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
        // One-finger gestures on the video: a touch or a confirmed tap stops the spin, a double
        // tap clears the renderer transform, a drag pans or rotates, and a fling in rotate mode
        // starts xuanRunnable. Each method returns true so the detector keeps the gesture.
        mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                mHandler.removeCallbacks(xuanRunnable);
                Dbug.e(TAG, "onDown");
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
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
            public boolean onSingleTapConfirmed(MotionEvent e) {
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
                        // In rotate mode the picture follows the finger's angle around the surface
                        // centre. The renderer gets the angle negated, while videoAngle keeps it
                        // as computed.
                        int degreeSingle = AppUtils.computeCurrentAngle(e2.getX(), e2.getY(), mWidthBase / 2, mHeightBase / 2);
                        videoAngle = degreeSingle;
                        helper.setRotationScale(-degreeSingle);
                    } else {
                        if (!isScale && e2.getPointerCount() == 1) {
                            // Pan step = finger distance / density * 0.005, e.g. 100 px on a
                            // density 2.0 screen gives 0.25 renderer units. X is negated and Y is
                            // not.
                            helper.setTranslate(-(distanceX / sDensity * 0.005f), distanceY / sDensity * 0.005f);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (isRotate) {
                    // A fling with positive velocityY spins one way and any other the other way,
                    // starting from the finger's current angle with speed 2 and scale 1.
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
        // Pinch zoom, ignored in VR. Growing stops once the helper scale is above 5. The label
        // shows the scale cut to one decimal place, e.g. 2.37 gives (int) 23.7 = 23, then 2.3x.
        mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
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
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scale_num.setVisibility(View.VISIBLE);
                isScale = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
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
        // Initial area limit of 480 * 260 * 12 = 1497600 px. setDetector replaces it with two
        // thirds of the screen area before any follow data is sent.
        screenMianji = 480 * 260 * 12;
        firstChoose = true;
        firstFollow = true;
        firstCenterW = 0;
        // Handles the actions added in registerBroadcast; a receiver registered this way runs
        // onReceive on the main thread. format_sdcard and dete_body have no case here and fall to
        // default.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (context == null || TextUtils.isEmpty(action)) return;
                switch (action) {
                    // A lost heartbeat starts the reconnect loop 1500 ms later and closes UDP
                    // video at once.
                    case "com.jieli.dv.running2_heartbeat_timeout":
                        workHandler.sendEmptyMessageDelayed(MSG_NET_RECONNECT, 1500);
                        closeUdpVideo();
                        break;
                    // onDescReturn sends this broadcast after it parses a device description. When
                    // access is allowed, initComm runs 10 ms later, mProtocolBase is rebound to
                    // the instance for the current PROTOCOL_PLANE, which iGpsListener may have
                    // changed, and message 41 redraws the battery warning.
                    case "com.jieli.dv.running2_dev_access":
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
                    // A video countdown has ended: recording is toggled through takeVideo, the
                    // countdown image is hidden and the detector's gesture success is reset, so a
                    // new gesture is needed before the next trigger.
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
                    // Ends a local recording only when one is running, and tells the device to
                    // stop its own recording too.
                    case "stop_record":
                        if (isRecordPrepared) {
                            Dbug.e(TAG, "takevideo stop");
                            ClientManager.getClient().tryToRecordVideo(false, sendResponse);
                            stopLocalRecording();
                        }
                        break;
                    // A photo countdown has ended: the photo is taken the same way as a button
                    // press, and the gesture state is reset as for video.
                    case "time_finish":
                        takePhoto(takephoto);
                        tv_time.setVisibility(View.INVISIBLE);
                        if (detectorThread != null) {
                            detectorThread.setGestureSuccess(false);
                        }
                        break;
                    // A connection timeout cancels any pending reconnect instead of starting one,
                    // and closes UDP video.
                    case "com.jieli.dv.running2_connection_timeout":  // 连接超时
                        workHandler.removeMessages(MSG_NET_RECONNECT);
                        closeUdpVideo();
                        break;
                    case "com.jieli.dv.running2_take_photo":
                        mRectView.clean();
                        // A missing extra counts as true and starts the 3030 ms countdown.
                        // Otherwise the device photo is requested now, and the local copy is saved
                        // 500 ms later through MSG_TAKE_PHOTO.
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
                            mHandler.removeMessages(MSG_TAKE_PHOTO);
                            mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO, 500);
                        }
                        break;
                    case "com.jieli.dv.running2_take_video":
                        // Status 1 acts only when not recording and status 2 only when recording.
                        // Since MSG_TAKE_VIDEO toggles, this makes repeated start or stop requests harmless.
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
                                mHandler.removeMessages(MSG_TAKE_VIDEO);
                                mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, 500);
                            }
                        } else if (videoStatus == 2) {
                            if (isRecordPrepared) {
                                mHandler.removeMessages(MSG_TAKE_VIDEO);
                                mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, 500);
                            }
                        }
                        break;
                    case "gesture_takevideo":
                        // Triggers within 800 ms of the last one are dropped. Otherwise a 3050 ms
                        // countdown starts, with the same last argument, false, that the
                        // take_video broadcast uses; photo countdowns pass true.
                        if (AppUtils.isFastDoubleClick_1(800)) {
                            return;
                        } else {
                            mRectView.clean();
                            new MyCountTimer(getApplicationContext(), 3050, 1000, tv_time, "", false).start();
                        }
                        break;
                    // Emergency recording state: state 1 without an error closes a playing stream,
                    // and state 3 or any error code reopens it 500 ms later through message 7.
                    // Removing message 7 first keeps only one reopen pending.
                    case "com.jieli.dv.running2_emergency_video_state":
                        int state = intent.getIntExtra("video_state", -1);
                        int errorCode = intent.getIntExtra("error_code", -1);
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
                        // Same as the video gesture, with a 500 ms guard and a photo countdown.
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
        // Starts as 2, the value used for any status other than "1".
        recordStatus = 2;
        isAdjustResolution = false;
        // Equals the literal 241 that handlerCallback switches on, so both places must change
        // together.
        MSG_NET_RECONNECT = 241;
        rtsSuccess = false;
        // Main-thread message switch. Background threads reach the UI through it, e.g. message 37
        // after onFlyState and 38 after a photo is saved.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        // Reopens the stream over Wi-Fi only, and ends any camera switch in
                        // progress.
                        case 7:
                            if (mApplication.connectedWifi) {
                                openRTS(1);
                                isSwitchCamera = false;
                            }
                            break;
                        case 11:
                            finish();
                            break;
                        case 14:
                            // Setting isAdjustResolution before closing the stream suppresses the
                            // "photo failed" toast in MSG_TAKE_PHOTO while the stream is down.
                            isAdjustResolution = true;
                            closeRTS(11);
                            break;
                        case 29:
                            con_tips.setVisibility(View.GONE);
                            con_tips1.setVisibility(View.GONE);
                            tip_text3.setVisibility(View.GONE);
                            break;
                        // Panorama step: centring channel 4 stops the turn, and onVideo's capture
                        // is armed again 300 ms later.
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
                        // Device photo downloaded: arg1 is 1 and obj holds the file path. A worker
                        // thread crops it with the current pan, angle and zoom, saves it at
                        // quality 99, makes a 256 x 144 thumbnail and deletes the downloaded file.
                        case 83:
                            if (msg.arg1 == 1) {
                                final String downloadPath = (String) msg.obj;
                                VideoCapture.downloadSuccess = true;
                                // Cancels the media scan of the local copy, which is deleted once
                                // the full photo is saved.
                                mHandler.removeMessages(43);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String localPhotoName = AppUtils.getLocalPhotoName("dl");
                                        String photoPath = AppUtils.getCameraPath() + File.separator + localPhotoName;
                                        Bitmap bitmap = BitmapFactory.decodeFile(downloadPath);
                                        bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 256f, 144f, false);
                                        Bitmap adjusted = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight,
                                                -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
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
                                        // Remaining progress ticks run every 40 ms instead of 700,
                                        // so the bar completes shortly after the download.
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
                        // Opens the live stream after createStream, the surface or BLE info. It
                        // cancels a pending message 14 so a resolution close does not follow, and
                        // it prefers BLE over Wi-Fi.
                        case 26:
                            mHandler.removeMessages(14);
                            if (mApplication.connectedBle) {
                                openBleRts();
                            } else if (mApplication.connectedWifi) {
                                openRTS(2);
                            }
                            break;
                        // Shows change_fix for arg1 other than 0 and hides it for 0; openFixRTS
                        // sends 1 and closeRTS sends 0 for the fixed stream.
                        case 27:
                            int state = msg.arg1;
                            if (state == 0) {
                                change_fix.setVisibility(View.GONE);
                            } else {
                                change_fix.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Battery icon from mBat: 75 and above bat_green_4, 50 to 75 bat_green_3,
                        // 25 to 50 bat_green_2, 0 to 25 bat_red_1, and below 0 bat_green_0. E.g.
                        // 60 gives bat_green_3.
                        case 37:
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
                        // A photo was saved: the thumbnail shows for 2 s, turned 90 degrees for a
                        // portrait second camera or a portrait screen.
                        case 38:
                            ToastUtils.show(R.string.take_photo_success);
                            if (bmpThumb != null && !bmpThumb.isRecycled()) {
                                gesture_thum.setVisibility(View.VISIBLE);
                                gesture_thum.setImageBitmap(bmpThumb);
                                // && binds tighter than ||, so this reads (second camera and
                                // portrait state 1) or portrait screen.
                                if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1
                                        || screenRotation == 0) {
                                    gesture_thum.setRotation(90f);
                                } else {
                                    gesture_thum.setRotation(0f);
                                }
                                mHandler.removeCallbacks(thumRunnable);
                                mHandler.postDelayed(thumRunnable, 2000);
                            }
                            break;
                        // Each message toggles recording. With an SD card present, the device's
                        // recording is flipped from its record state (2 starts, 1 stops); then
                        // local recording starts or stops on isRecordPrepared while any stream
                        // counts as playing.
                        case MSG_TAKE_VIDEO:
                            Dbug.i(TAG, "takevideo == recordStatus=" + recordStatus);
                            if (isRearCamrea && !isSecondCamera) {
                                rVideoWidth = mApplication.videoRearWidthSave;
                                rVideoHeight = mApplication.videoRearHeightSave;
                            } else {
                                rVideoWidth = mApplication.videoWidthSave;
                                rVideoHeight = mApplication.videoHeightSave;
                            }
                            boolean isSDcardExist = MainApplication.getApplication().isSdcardExist();
                            if (isSDcardExist) {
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
                            // Starting only sets up GL recording; the recorder itself starts on
                            // the next onTextureID.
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
                        // Picks the photo size for the camera, then saves locally while a stream
                        // counts as playing. With no stream, a failure toast is shown unless a
                        // resolution change is closing it.
                        case MSG_TAKE_PHOTO:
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
                        // OtaService is given mHandler in onDescReturn and in the check dialog;
                        // codes 21861 to 21867 drive the update dialogs: check, download, progress
                        // in arg1, dismiss, and dismiss then upload with obj as the firmware path.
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
                        // The obstacle warning has expired: the flag is cleared, the tip hidden
                        // and the OV warning dropped.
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
                        // A Wi-Fi connection on the second device subnet makes the view visible
                        // and connects to that device.
                        case 42:
                            mStreamView1.setVisibility(View.VISIBLE);
                            connectQZ("192.168.28.1");
                            break;
                        // Media scan of the last local photo, posted 1500 ms after a capture
                        // completes.
                        case 43:
                            FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(savePathOfmpeg), "image/jpeg");
                            break;
                        // BLE scan loop: scans now and again every 10 s until a connection removes
                        // message 44.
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
        // Callbacks from the live stream. Type 2 frames are decoded with BitmapFactory and type 3
        // frames go to the FFmpeg decoder, and FrontFormat records which kind is arriving, 0 or 1.
        // View changes are posted to mHandler.
        realtimePlayerListener = new OnRealTimeListener() {
            @Override
            public void onVideo(final int type, int channel, final byte[] data, long sequence, long timestamp) {
                if (type == 2) {
                    if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                        mApplication.getDeviceSettingInfo().setFrontFormat(0);
                    }
                    // Only the first frame of a stream sets the geometry. On the front camera, a
                    // frame taller than wide is shown rotated 90, a square frame is shown
                    // unrotated in screen mode 3, and a wider frame keeps key-frame photos. On
                    // other cameras only a taller frame changes anything.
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

                    // Stabiliser path: resizing is on while any axis differs by more than 3 from
                    // the smoothed value.
                    if (stabThread != null) {
                        if (Math.abs(cRollGps - lastRollGps) > 3 || Math.abs(cPitchGps - lastPitchGps) > 3 || Math.abs(cYawGps - lastYawGps) > 3) {
                            stabThread.setStabResize(true);
                        } else {
                            stabThread.setStabResize(false);
                        }

                        // Each frame halves the gap, e.g. last roll 0 and current 8: 8 > 3 resizes
                        // and last becomes 4, 4 > 3 resizes and last becomes 6, then 2 stops
                        // resizing.
                        lastYawGps = (cYawGps + lastYawGps) / 2;
                        lastRollGps = (cRollGps + lastRollGps) / 2;
                        lastPitchGps = (cPitchGps + lastPitchGps) / 2;

                        // Each consumer gets its own copy of the frame bytes.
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

                    // Detection gets each frame decoded, and for a rotated front camera turned by
                    // the forward rotation, so the detector sees the picture upright.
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
                    // Type 3 frames reach detection and stabilisation only through the decoder's
                    // callback.
                    if (mApplication.getDeviceSettingInfo().getFrontFormat() == 0) {
                        mApplication.getDeviceSettingInfo().setFrontFormat(1);
                    }

                    if (fFmpegDecodeThread != null && fFmpegDecodeThread.isRunning()) {
                        fFmpegDecodeThread.addData(data);
                    }
                }

                // Applies the view transform on every frame: only the angle in rotate mode,
                // otherwise zoom with two thirds of the pan offset.
                if (isRotate) {
                    mStreamView1.setRS(videoAngle, videoScale, 0, 0);
                } else {
                    mStreamView1.setRS(0, videoScale, -pivotoldX * 2 / 3, -pivotoldY * 2 / 3);
                }

                // Panorama capture is one-shot per arm. isPanoramaA is cleared on the first frame
                // of type FRAME_TYPE_KEY, or on any frame in JPEG mode. Message 35 re-arms it 300 ms after
                // it runs, and it is sent 800 ms later. Including the wait for a matching frame,
                // captures come at least about 1.1 s apart.
                if (isPanoramaA && (AppUtils.checkFrameType(data) == AppUtils.FRAME_TYPE_KEY || MainApplication.getApplication().getJPEG())) {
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
                // early return keeps the same frame from also reaching the FRAME_TYPE_KEY branch below.
                // Otherwise the capture waits for a frame of type FRAME_TYPE_KEY.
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
                    if (AppUtils.checkFrameType(data) == AppUtils.FRAME_TYPE_KEY) {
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
                // Audio goes only to the VideoRecord path; the GL recorder takes its audio from
                // the selected song, if any.
                if (mRecordVideo != null && isRecordPrepared && !mRecordVideo.write(type, data)) {
                    Dbug.e(TAG, "Write audio failed");
                }
            }

            @Override
            public void onStateChanged(int state) {
                Dbug.e(TAG, "onStateChanged:state=" + state);
                // State 5 stops any local recording.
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
        // Moves download_progress one tick per downloadSpeed ms until downTIme reaches totalTimeD,
        // then hides it with a save toast. In panorama mode it does not repost itself, and
        // saveMergePicture posts it once per frame.
        downloadRunnable = new Runnable() {
            @Override
            public void run() {
                downTIme++;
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
        // surfaceCreated connects to a device on the second subnet, asks for a BLE stream 200 ms
        // later when BLE is connected, and reattaches the record callback. surfaceChanged passes
        // the new size to the view.
        callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                String localIpAddress = WifiHelper.getLocalIpAddress();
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
        // Only setEnabled acts: enabling hides the loading spinner and redraws the view 100 ms
        // later. isShowing always returns true.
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
        // Recording clock: one tick per frameRateTime ms, e.g. 40 ms * 75 ticks gives 3000 / 1000
        // = 3 s.
        recTimeThread = new Runnable() {
            @Override
            public void run() {
                frameTotal++;
                secondCount = frameRateTime * frameTotal / 1000;
                String string = Common.intToTime2(secondCount);
                tvRecTime.setText(string);
                // The record dot shows on even seconds and hides on odd ones, so it blinks once
                // per second.
                if (secondCount % 2 == 0) {
                    record_flag.setVisibility(View.VISIBLE);
                } else {
                    record_flag.setVisibility(View.INVISIBLE);
                }
                if (selectedMusic) {
                    musicProgress.setProgress(secondCount);
                    current_time.setText(string);
                    // With music selected, recording is limited to MAX_VID_DURATION seconds.
                    // Reaching it hides the progress views and requests a stop through MSG_TAKE_VIDEO after
                    // 200 ms, and only if still recording.
                    if (secondCount < MAX_VID_DURATION) {
                        hRecTime.postDelayed(recTimeThread, frameRateTime);
                    } else {
                        musicProgress.setVisibility(View.GONE);
                        total_time.setVisibility(View.GONE);
                        current_time.setVisibility(View.GONE);
                        if (isRecordPrepared) {
                            mHandler.removeMessages(MSG_TAKE_VIDEO);
                            mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, 200);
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
        // Starts a camera switch unless one is already running. It sets isSwitchCamera, closes the
        // stream and then sets the next camera type; the device's close reply reopens the stream
        // through createStream.
        switchCameraRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isSwitchCamera) {
                    if (isSecondCamera) {
                        mApplication.getDeviceSettingInfo().setCameraType(0);
                    }
                    isSwitchCamera = true;
                    closeRTS(12);
                    // A second camera is first set back to type 0, so this switch goes to type 1.
                    // In fix mode the type follows isFrontCamera instead.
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
        // Trim views 1 and 2 swap channels in right mode. Key "trim1" always stores the value sent
        // to setTrim4 and key "trim2" the value sent to setTrim1, whichever view was pressed.
        trim1CB = new MicroTrimView.ICallBack() {
            @Override
            public void onClickButton(int pos) {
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
        // Trim views 3 and 4 both save under "trim4" and both set trim channel 2.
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
        // Sorts packets from ProtocolOfQZ and the UDP client by their first bytes: one four-byte
        // header goes to ProtocolOfQZ, ASCII "FH" selects the RX parser, a three-byte header
        // carries attitude, and anything else goes to mProtocolBase.
        iGpsListener = new IGpsListener() {
            @Override
            public void onGpsResult(byte[] buf) {
                if (buf.length > 3 && buf[0] == -52 && buf[1] == 90 && buf[2] == 1 && buf[3] == -126) {
                    ProtocolOfQZ.getInstance().unpackageData(buf);
                    return;
                }
                if (buf.length > 2 && buf[0] == 70 && buf[1] == 72) {
                    Dbug.i("ReceiveDataGps0", "onGpsResult:unpackRXData");
                    // An FH packet switches PROTOCOL_PLANE to 1 for the rest of the run; the
                    // dev_access broadcast then binds the matching ProtocolBase.
                    if (MainApplication.PROTOCOL_PLANE != 1) {
                        MainApplication.PROTOCOL_PLANE = 1;
                    }
                    unpackRXData(buf);
                    return;
                }
                if ((buf[0] & 0xff) == 170 && (buf[1] & 0xff) == 170 && (buf[2] & 0xff) == 242) {
                    if (buf.length >= 16) {
                        int gyroX = BufChangeHex.convertTwoSignInt(buf[5], buf[4]);
                        int gyroY = BufChangeHex.convertTwoSignInt(buf[7], buf[6]);
                        int gyroZ = BufChangeHex.convertTwoSignInt(buf[9], buf[8]);
                        int angleX = BufChangeHex.convertTwoSignInt(buf[11], buf[10]);
                        int angleY = BufChangeHex.convertTwoSignInt(buf[13], buf[12]);
                        int angleZ = BufChangeHex.convertTwoSignInt(buf[15], buf[14]);
                        // angleX / 100 is integer division before widening to double, so 1234
                        // becomes 12.0 degrees. The gyro log divides by 100.0 and keeps the
                        // decimals.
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
        // Handles compressed frames from UDP video or BLE streaming. It decodes each one, stores
        // landscape dimensions, sets up the GL view on the UI thread for the first frame, turns
        // portrait or flipped frames, hands a copy to detection and posts the draw to mHandler.
        iGpsListenerFrame = new IGpsListener() {
            @Override
            public void onGpsResult(byte[] buf) {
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
                // A 480 x 640 frame is stored as dataWidth 640 and dataHeight 480, so the stored
                // size is always landscape, and the bitmap is turned -90 below to match.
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
                // The detector gets its own copy, because the original is handed to the view to
                // draw.
                if (detectorThread != null && detectorThread.isRunning()) {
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
        // Once BLE device info has been read, message 26 opens the stream 500 ms later.
        onReadInfoCallback = new StreamingCtrlManager.OnReadInfoCallback() {
            @Override
            public void onResult(boolean value) {
                mHandler.sendEmptyMessageDelayed(26, 500);
            }
        };
        // 蓝牙连接成功回调
        mEventListener = new BluetoothEventListener() {
            @Override
            public void onConnection(BluetoothDevice device, int status) {
                // Status 0 restarts scanning in 10 s and shows a disconnect toast, 3 stops the
                // scan loop, and 1 or 2 change nothing.
                int convertWatchConnectStatus = AppUtils.convertWatchConnectStatus(status);
                Dbug.i(TAG, "BluetoothTEST onConnection MainActivity = " + convertWatchConnectStatus);
                switch (convertWatchConnectStatus) {
                    case 1:
                    case 2:
                        break;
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
                    // A discovered device whose name contains HF or hf is connected at once;
                    // connectBleDevice stops the scan first.
                    if (deviceName != null && (deviceName.contains("HF") || deviceName.contains("hf"))) {
                        ScanDevice scanDevice = new ScanDevice(bluetoothDevice, bleScanMessage);
                        connectBleDevice(scanDevice);
                    }
                }
            }
        };
        // Device messages become toasts on the UI thread. A description with a firmware version is
        // stored, announced through the dev_access broadcast with access allowed, and checked for
        // updates with mHandler as the target of update messages.
        onUSBCallBack = new OnUSBCallBack() {
            @Override
            public void onShowMsg(final int msgId) {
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
        // Events decoded from flight controller packets. The photo request is merged like a button
        // press: pending messages are removed and a new one is posted 500 ms later.
        onProtocolCallBack = new OnProtocolCallBack() {
            @Override
            public void onClearFlag(int type) {
                // Each clear-flag event pushes holdRunnable another 800 ms out, so a burst of
                // events runs it once after the last one.
                mHandler.removeCallbacks(holdRunnable);
                mHandler.postDelayed(holdRunnable, 800);
            }

            @Override
            public void onTakePhoto() {
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_TAKE_PHOTO);
                    mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO, 500);
                }
            }

            @Override
            public void onTakeVideo(boolean startOrStop, boolean soundOrNormal) {
                // These rules mirror the take_video broadcast. A sound start acts only when idle,
                // and a normal start only when recording. A stop request posts MSG_TAKE_VIDEO without
                // checking isRecordPrepared.
                if (startOrStop) {
                    if (soundOrNormal) {
                        if (!isRecordPrepared) {
                            mHandler.removeMessages(MSG_TAKE_VIDEO);
                            mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, 500);
                        }
                    } else {
                        if (isRecordPrepared) {
                            mHandler.removeMessages(MSG_TAKE_VIDEO);
                            mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, 500);
                        }
                    }
                } else {
                    mHandler.removeMessages(MSG_TAKE_VIDEO);
                    mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, 500);
                }
            }

            @Override
            public void onFlyState(float height, float bat) {
                // Written on the caller's thread and drawn by message 37 on the main thread.
                mBat = bat;
                mHeight = height;
                mHandler.sendEmptyMessage(37);
            }

            @Override
            public void onLowBat(int lowerOrFull) {
                // A lowerOrFull value of 1 turns the warning on; any other value turns it off.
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

	/**
	 * Order matters here. Preferences are read before views exist, mProtocolBase is bound before
	 * initView0 and visibleView call rokerOff, setTrim needs the trim views, and sendThread starts
	 * before workHandler is built on it; onResume later builds sendHandler on the same looper.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sets rightmode, operationgMode, isHold, issave and isRev, which setTrim, visibleTip and
		// the stick code read below.
		getEditor();
		setContentView(R.layout.activity_hdmanual_ctrl);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mProtocolBase = ProtocolBase.getInstance(MainApplication.PROTOCOL_PLANE);
		mProtocolBase.setOnProtocolCallBack(onProtocolCallBack);
		initView0();
		initView();
		visibleView(true);
		setTrim();
		sendThread = new HandlerThread("workThread");
		sendThread.start();
		workHandler = new Handler(sendThread.getLooper(), handlerCallback);
		// 缩放动画
		paintDraw.setFilterBitmap(true);
		paintDraw.setDither(true);
		paintDraw.setAntiAlias(true);
		visibleTip();

		// Starts at speed level 1; speed() cycles from here.
		mSpeed = 1;
		setSpeed(1);
		btn_speed.setImageResource(R.drawable.btn_speed_60);

		tranRudderInit();
		initFlyMode();
		Nv21ToBitmap.getInstance().initNv21ToBitmap(this);
		CommandBus.getInstance().register(this);
		// portraitCodec 0 follows the sensor, 1 locks portrait and 2 locks landscape.
		if (mApplication.portraitCodec == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (mApplication.portraitCodec == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (mApplication.portraitCodec == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		ProtocolOfQZ.getInstance().registerListener(onUSBCallBack);
		ProtocolOfQZ.getInstance().registerProtocolListener(onProtocolCallBack);
		ProtocolOfQZ.getInstance().registerGpsListener(iGpsListener);
		// BLE listeners are added only when a device is already connected. Without a known
		// firmware version, the device is asked for it over BLE.
		if (BluetoothHelper.getInstance().isConnectedDevice()) {
			WatchManager.getInstance().getBluetoothHelper().addBluetoothEventListener(mEventListener);
			StreamingCtrlManager.getInstance().registerGpsListener(iGpsListenerFrame);
			StreamingCtrlManager.getInstance().registerOnReadInfoCallback(onReadInfoCallback);
			DeviceDesc deviceDesc = mApplication.getDeviceDesc();
			if (deviceDesc == null || TextUtils.isEmpty(deviceDesc.getFirmware_version())) {
				//获取版本号
				StreamingCtrlManager.getInstance().sendCustomCommand(ProtocolOfQZ.getInstance().requestMessage(), false);//请求版本
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 111) {
			for (int i = 0; i < permissions.length; i++) {
				int result = grantResults[i];
			}
		}
	}

	/**
	 * 矩形框触摸回调
	 */
	private boolean rectTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN in follow mode passes the tap point to the running detector. The
		// overlay always consumes the touch.
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (detectorThread != null && detectorThread.isRunning() && detectorThread.isFollow()) {
				detectorThread.setClickXY(event.getX(), event.getY());
			}
		}
		return true;
	}

	/**
	 * 恢复视频界面
	 */
	private void resetRS() {
		// Returns the view to no rotation, no pan and 1x zoom, clearing every field that photo
		// cropping reads as well as the renderer's own touch transform.
		mStreamView1.setRotation(0);
		mStreamView1.setRS(0, 1, 0, 0);
		mStreamView1.setXY(mStreamView1.getPivotX(), mStreamView1.getPivotY());
		pivotX = 0;
		pivotY = 0;
		pivotoldX = 0;
		pivotoldY = 0;
		videoAngle = 0;

		mStreamView1.setSize(1, 1);
		scaleWidth = 1;
		scaleWidthOld = 1;
		videoScale = 1;

		IMediaGles renderer = mStreamView1.getVideoTextureRenderer();
		if (renderer instanceof VideoTextureRenderer) {
			((VideoTextureRenderer) renderer).getTouchRenderHelper().reset();
		} else if (renderer instanceof BitmapSurfaceTexture) {
			((BitmapSurfaceTexture) renderer).getTouchRenderHelper().reset();
		}

	}

	/**
	 * Clamps zoom to 0.2..4.0, e.g. 5.0 becomes 4.0 and 0.1 becomes 0.2. The last branch is
	 * reached only by NaN.
	 */
	private void setScaleOfIjk(float width) {
		if (width >= 0.2f && width <= 4.0f) {
			mStreamView1.setSize(width, width);
		} else if (width < 0.2f) {
			mStreamView1.setSize(0.2f, 0.2f);
			width = 0.2f;
		} else if (width > 4.0f) {
			mStreamView1.setSize(4, 4);
			width = 4.0f;
		} else {
			mStreamView1.setSize(1, 1);
		}
		scaleWidthOld = width;
		videoScale = width;
	}

	/**
	 * Moves the view pivot by the offset, clamps the target to 0..screenWidth and 0..screenHeight,
	 * and stores the clamped offset from the view's own pivot. E.g. pivot X 100, offset -150 and a
	 * positive toY give toX -50, clamped to 0, so pivotoldX is -100.
	 */
	private void setSelfPivot(float rotationX, float rotationY) {
		// 先计算
		pivotoldX = pivotX + rotationX;
		pivotoldY = pivotY + rotationY;
		float toX = mStreamView1.getPivotX() + pivotoldX;
		float toY = mStreamView1.getPivotY() + pivotoldY;
		if (toX < 0 && toY < 0) {
			toX = 0;
			toY = 0;
		} else if (toX > 0 && toY < 0) {
			if (toX > MainApplication.screenWidth) {
				toX = MainApplication.screenWidth;
			}
			toY = 0;
		} else if (toX < 0 && toY > 0) {
			toX = 0;
			if (toY > MainApplication.screenHeight) {
				toY = MainApplication.screenHeight;
			}
		} else {
			if (toX > MainApplication.screenWidth) {
				toX = MainApplication.screenWidth;
			} else {
				pivotoldX = pivotX + rotationX;
			}
			if (toY > MainApplication.screenHeight) {
				toY = MainApplication.screenHeight;
			} else {
				pivotoldY = pivotY + rotationY;
			}
		}

		pivotoldX = toX - mStreamView1.getPivotX();
		pivotoldY = toY - mStreamView1.getPivotY();
		Dbug.i(TAG, "setSelfPivot00: " + (toX - mStreamView1.getPivotX()) + "++" + (toY - mStreamView1.getPivotY()));
		Dbug.i(TAG, "setSelfPivot11: " + toX + "--" + toY);

		mStreamView1.setXY(toX, toY);
	}

	/**
	 * Builds the decoder once; its callback copies each decoded NV21 frame to the detector, and
	 * for the front camera to the stabiliser, otherwise converting and drawing it directly. The
	 * resolution is set and the decoder reinitialised on every call, so call it again after
	 * dataWidth or dataHeight changes.
	 */
	private void initFFmpegDecodeThread() {
		if (fFmpegDecodeThread == null) {
			fFmpegDecodeThread = new FFmpegDecodeThread(mApplication.getApplicationContext());
			fFmpegDecodeThread.setDetectorCallBack(new OnSelectedListener() {
				@Override
				public void onSelected(Object obj) {
					final byte[] dataBytes = (byte[]) obj;
					if (detectorThread != null) {
						byte[] bytes = new byte[dataBytes.length];
						System.arraycopy(dataBytes, 0, bytes, 0, dataBytes.length);
						detectorThread.addData(bytes);
					}

					if (stabThread != null) {
						if (isFrontCamera) {
							byte[] bytes = new byte[dataBytes.length];
							System.arraycopy(dataBytes, 0, bytes, 0, dataBytes.length);
							stabThread.addData(bytes);
						}else {
							Bitmap bitmap = Nv21ToBitmap.getInstance().nv21ToBitmap(dataBytes, dataWidth, dataHeight);
							mStreamView1.drawBitmap(bitmap);
						}
					}

				}
			});
		}
		fFmpegDecodeThread.setDataResolution(dataWidth, dataHeight);
		fFmpegDecodeThread.initYuvDecoder();
	}

	/**
	 * Creates the detector once with the current front format. Its box callbacks move to the UI
	 * thread with runOnUiThread, where follow commands are also sent.
	 */
	private void initDetectionThread() {
		if (detectorThread == null) {
			detectorThread = new DetectorThread(this, mApplication.getDeviceSettingInfo().getFrontFormat());
			//回调接口
			detectorThread.setDetectorCallBack(new DetectorThread.DetectorCallBack() {

				@Override
				public void onFollowRects(final Rect rect) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mRectView.setValue(rect);
							// huoqu_body receives !isGesture, so a gesture detector uses the palm
							// widths and any other the body widths.
							sendFollowData(rect, detectorThread.isBody(), true, true, !detectorThread.isGesture(), mStreamView1.getWidth(), mStreamView1.getHeight());
						}
					});
				}

				@Override
				public void onDetectionRects(final List<Rect> rects) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mRectView.setValue( rects,"G");
						}
					});
				}

				@Override
				public void onNoTarget() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mRectView.clean();
						}
					});

				}

				// A detected obstacle raises the OV warning, shows the tip and caps channel 2 at
				// 128. A clear result hides the warning 3 s later through message 40, unless a new
				// detection removes that message first.
				@Override
				public void onBiZhangResult(boolean isSuccess) {
					if (isSuccess) {
						mHandler.removeMessages(40);
						mProtocolBase.setOVWarn(true);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (tip_bizhang.getVisibility() != View.VISIBLE) {
									tip_bizhang.setVisibility(View.VISIBLE);
								}
							}
						});

						if ((mProtocolBase.getChannel2() & 0xFF) > 128) {
							mProtocolBase.setChannel2(0x80);
						}
					} else {
						mHandler.sendEmptyMessageDelayed(40, 3 * 1000);
					}
				}

			});
		}

			// The overlay size and the frame-to-view ratios are refreshed on every call, since
			// orientation and stream size may have changed since the detector was built.
			RelativeLayout.LayoutParams relLayout = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
			if (isPortrait) {
				relLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
				relLayout.height = mStreamView1.getSurfaceHeight();
				mRectView.setLayoutParams(relLayout);
			} else {
				relLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
				relLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mRectView.setLayoutParams(relLayout);
			}
			mWidthRatio = (float) mStreamView1.getSurfaceWidth() / dataWidth;
			mHeightRatio = (float) mStreamView1.getSurfaceHeight() / dataHeight;
			detectorThread.setRatio(mWidthRatio, mHeightRatio);
			detectorThread.setDataResolution(dataWidth, dataHeight);


	}

	/**
	 * Creates the stabiliser once; initStab receives dataHeight / 8, e.g. 720 / 8 = 90. Each call
	 * updates the resolution, starts the thread and applies the device's EIS flag. A result is
	 * drawn only while the thread runs, and its Mat is released after drawing.
	 */
	private void initStabImageThread() {
		if (stabThread == null) {
			openCVJni.initStab(dataHeight / 8);
			stabThread = new StabImageThread(mApplication.getApplicationContext(),
					mApplication.getDeviceSettingInfo().getFrontFormat(),
					new StabImageThread.StabImageCallBack() {
				@Override
				public void onResult(final Mat mat) {

					if (mStreamView1 != null && stabThread.isRunning()) {
						Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
						org.opencv.android.Utils.matToBitmap(mat, bitmap, false);
						mStreamView1.drawBitmap(bitmap);
						mat.release();
					}
				}
			});
		}
		stabThread.setDataResolution(dataWidth, dataHeight);
		stabThread.startStabThread();
		stabThread.setStabEnable(mApplication.getDeviceDesc().getVideo_eis());
	}

	/**
	 * Toggles detection: a running detector is stopped and the overlay hidden, otherwise it starts
	 * in the given mode. Body width = mWidthBase / 3 - mWidthBase / 16, e.g. 1920 gives 640 - 120
	 * = 520 and a palm width of 192; with the wide-angle flag it gives 512 and 142.
	 */
	private void setDetector(int mode, boolean isFollow) {
		screenMianji = (int) (MainApplication.screenWidth * MainApplication.screenHeight * 2.0f / 3.0f);
		if (MainApplication.isGuangJiao){
			cBodyWidth = mWidthBase/3- mWidthBase/15;
			cPalmWidth = mWidthBase/10-50;

		}else {
			cBodyWidth = mWidthBase/3- mWidthBase/16;
			cPalmWidth = mWidthBase/10;
		}
		// Front format 1 frames reach the detector only through the FFmpeg decoder, so the decoder
		// is started first.
		if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
			initFFmpegDecodeThread();
			fFmpegDecodeThread.startDecoderThread(false);
		}
		// Any mode other than 3 (obstacle) clears the obstacle request.
		if (mode != 3) {
			mBiZhang = false;
		}

		initDetectionThread();
		detectorThread.init(mode);
		boolean isRunning = detectorThread.isRunning();
		if (isRunning) {
			if (detectorThread.isFollow() && !detectorThread.isGesture()) {
				detectorThread.isBody();
			}
			detectorThread.release();
			mRectView.setVisibility(View.GONE);
			if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1 && !mApplication.getDeviceDesc().getVideo_eis()){
				fFmpegDecodeThread.release();
			}
		} else {

			detectorThread.setFollow(isFollow);
			detectorThread.setGesturePhoto(!isFollow);
			detectorThread.startDetectorThread();
			mRectView.setLines(!isFollow);
			if (mode == 2 || mode == 1) {
				//从其他模式切入目标识别模式
				mRectView.setVisibility(View.VISIBLE);
			} else if (mode == 0 && detectorThread.isFollow()) {
				//从其他模式切入目标识别模式
				mRectView.setVisibility(View.VISIBLE);
			} else if (mode == 0 && !detectorThread.isFollow()) {
				mRectView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Stops the detector and, for front format 1 without EIS, the decoder; with EIS the decoder
	 * keeps feeding the stabiliser. Then every vision mode flag is cleared.
	 */
	private void stopDeteThread() {
		if (detectorThread.isFollow() && !detectorThread.isGesture()) {
			detectorThread.isBody();
		}
		detectorThread.release();
		mRectView.setVisibility(View.GONE);
		if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1 && !mApplication.getDeviceDesc().getVideo_eis()){
			fFmpegDecodeThread.release();
		}
		followPalm = false;
		palmVideo = false;
		mBiZhang = false;
		mIsBiZhang = false;
		followFBMode = false;
	}

	/**
	 * 视觉跟随目标识别模式
	 */
	private void startVisionFollow(int mode) {
		//已经运行状态下进行切换
		if (detectorThread != null && detectorThread.isRunning()) {
			// A running detector is switched to the new mode in place instead of restarting;
			// otherwise setDetector starts one. Palm and obstacle modes are cleared either way.
			detectorThread.init(mode);
			detectorThread.setFollow(true);
			mRectView.setLines(false);
		} else {
			setDetector(mode, true);
		}
		followPalm = false;
		palmVideo = false;
		mBiZhang = false;
		mIsBiZhang = false;
		con_bizhang.setImageResource(R.drawable.bizhang);
		tip_bizhang.setVisibility(View.GONE);
	}

	/**
	 * 启动视觉跟随
	 */
	private void startPalmFollow() {
		// Same as vision follow in mode 0, and it also leaves plain flight.
		if (detectorThread != null && detectorThread.isRunning()) {
			detectorThread.init(0);
			detectorThread.setFollow(true);
			mRectView.setLines(false);
		} else {
			setDetector(0, true);
		}
		flyMode = false;
		followFBMode = false;
		palmVideo = false;
		mBiZhang = false;
		mIsBiZhang = false;
		con_bizhang.setImageResource(R.drawable.bizhang);
		tip_bizhang.setVisibility(View.GONE);
	}

	/**
	 * Mode 0 with gesture photos instead of following. A running detector is reconfigured in
	 * place, otherwise setDetector starts it.
	 */
	private void startPalmVideo() {
		if (detectorThread != null && detectorThread.isRunning()) {
			detectorThread.init(0);
			detectorThread.setGesturePhoto(true);
			mRectView.setLines(true);
			mRectView.setVisibility(View.VISIBLE);
		} else {
			setDetector(0, false);
		}
		followPalm = false;
		flyMode = false;
		followFBMode = false;
		mBiZhang = false;
		mIsBiZhang = false;
		con_bizhang.setImageResource(R.drawable.bizhang);
		tip_bizhang.setVisibility(View.GONE);
	}

	/**
	 * 开启或关闭避障检测
	 */
	private void startDetectionBiZhang() {
		// Reads mBiZhang as set by the caller. True runs the detector in mode 3 with the overlay
		// hidden and turns the other vision modes off; false releases the detector and, for front
		// format 1 without EIS, the decoder.
		if (mBiZhang) {
			firstChoose = true;
			mProtocolBase.setRockerSend(true);
			if (detectorThread != null && detectorThread.isRunning()) {
				detectorThread.init(3);
				detectorThread.setGesturePhoto(false);
			} else {
				setDetector(3, false);
			}
			mRectView.setVisibility(View.GONE);
			flyMode = false;
			followFBMode = false;
			followPalm = false;
			palmVideo = false;
			open_palmVideo.setImageResource(R.drawable.bg_palm1);
			palm_follow.setImageResource(R.drawable.bg_palm);
		} else {
			if (detectorThread != null) {
				detectorThread.release();
			}
			if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1 && !mApplication.getDeviceDesc().getVideo_eis()) {
				if (fFmpegDecodeThread != null){
					fFmpegDecodeThread.release();
				}
			}
			mRectView.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the views and makes this activity their click listener; onClick dispatches by view id.
	 */
	private void initView0(){


		video_stab_enable=(TextView)findViewById(R.id.video_stab_enable);
		know=(TextView)findViewById(R.id.know);
		know1=(TextView)findViewById(R.id.know1);
		ptz=(TextView)findViewById(R.id.ptz);
		video_test_update=(TextView)findViewById(R.id.video_test_update);

		total_time=(TextView)findViewById(R.id.total_time);
		current_time=(TextView)findViewById(R.id.current_time);

		scale_num=(TextView)findViewById(R.id.scale_num);
		con_bizhang=(ImageView)findViewById(R.id.con_bizhang);
		tip_bizhang=(LinearLayout)findViewById(R.id.tip_bizhang);
		con_panorama=(ImageView)findViewById(R.id.con_panorama);

		con_tips=(RelativeLayout)findViewById(R.id.con_tips);
		con_tips1=(RelativeLayout)findViewById(R.id.con_tips1);
		tip_image1=(ImageView)findViewById(R.id.tip_image1);
		tip_text1=(TextView)findViewById(R.id.tip_text1);
		tip_text3=(TextView)findViewById(R.id.tip_text3);
		tip_image2=(ImageView)findViewById(R.id.tip_image2);
		tip_text2=(TextView)findViewById(R.id.tip_text2);

		waitting=(TextView)findViewById(R.id.waitting);

		ivAddMusic = (ImageView) findViewById(R.id.iv_add_music);
		tvMusicName = (TextView) findViewById(R.id.tv_music_name);
		ivMusicDel = (ImageView) findViewById(R.id.iv_music_del);

		ptz_picture = (ImageView) findViewById(R.id.ptz_picture);
		ptz_layout = (RelativeLayout) findViewById(R.id.ptz_layout);

		tranRudder = (TranRockerBgView) findViewById(R.id.tranRudder);
		hd_ac = (ImageView) findViewById(R.id.hd_ac);

		video_layout=(LinearLayout)findViewById(R.id.video_layout);

		con_drawline=(ImageView)findViewById(R.id.con_drawline);
		palm_follow = (ImageView) findViewById(R.id.con_palm_follow);
		tvRecTime = (TextView) findViewById(R.id.tvRecTime);
		record_flag = (ImageView) findViewById(R.id.record_flag);
		rl_rec_time = (RelativeLayout) findViewById(R.id.rl_rec_time);

		zhongliBtn = (ImageView) findViewById(R.id.con_zhongli);
		con_rotation = (ImageView) findViewById(R.id.con_rotation);
		manualView = (ManualView) findViewById(R.id.manualView);
		con_takeoff = (ImageView) findViewById(R.id.con_takeoff);
		open_palmVideo=(ImageView)findViewById(R.id.con_palm);
		con_face = (ImageView) findViewById(R.id.con_face);
		con_file = (ImageView) findViewById(R.id.con_file);
		con_music = (ImageView) findViewById(R.id.con_music);
		con_land = (ImageView) findViewById(R.id.con_land);
		con_stop = (ImageView) findViewById(R.id.con_stop);
		con_rockercon = (ImageView) findViewById(R.id.con_rockercon);
		change_fix = (Button) findViewById(R.id.change_fix);
		con_fix = (Button) findViewById(R.id.con_fix);
		con_body = (ImageView) findViewById(R.id.con_body);
		calibration = (ImageView) findViewById(R.id.con_calibration);
		takephoto = (ImageView) findViewById(R.id.con_takephoto);
		takevideo = (ImageView) findViewById(R.id.con_video);
		ll_trim = (LinearLayout) findViewById(R.id.con_ll_trim);
		trim1 = (MicroTrimView) findViewById(R.id.trim_1);
		trim2 = (MicroTrimView) findViewById(R.id.trim_2);
		trim3 = (MicroTrimView) findViewById(R.id.trim_3);
		trim4 = (MicroTrimView) findViewById(R.id.trim_4);

		btn_speed = (ImageView) findViewById(R.id.con_speed);
		vr = (ImageView) findViewById(R.id.con_vr);
		rollView = (ImageView) findViewById(R.id.con_roll);
		con_roll_center = (ImageView) findViewById(R.id.con_roll_center);
		con_return = (ImageView) findViewById(R.id.con_return);
		hd_con_rev = (ImageView) findViewById(R.id.hd_con_rev);
		onhead = (ImageView) findViewById(R.id.con_nohead);

		mLoadingView = (ProgressBar) findViewById(R.id.ctrl_progressbar);
		tv_time = (ImageView) findViewById(R.id.hd_con_time);
		gesture_thum = (ImageView) findViewById(R.id.gesture_thum);
		switchCamera = (ImageView) findViewById(R.id.hd_con_vga);
		switchCamera2 = (ImageView) findViewById(R.id.hd_con_vga2);
		con_rotate = (ImageView) findViewById(R.id.con_rotate);
		con_backc = (ImageView) findViewById(R.id.con_backc);
		con_menu = (ImageView) findViewById(R.id.con_menu);
		return_control = (ImageView) findViewById(R.id.con_return_control);
		con_music_select = (ImageView) findViewById(R.id.con_music_select);
		con_hide = (ImageView) findViewById(R.id.con_hide);
		con_file1 = (ImageView) findViewById(R.id.con_file1);
		con_filter = (ImageView) findViewById(R.id.con_filter);
		con_light = (ImageView) findViewById(R.id.con_light);
		linear_bat = (LinearLayout) findViewById(R.id.linear_bat);
		img_baterry = (ImageView) findViewById(R.id.img_baterry);
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_baterry = (TextView) findViewById(R.id.tv_baterry);
		tv_bat_warnning = (TextView) findViewById(R.id.tv_bat_warnning);
		bat_warnning = (ImageView) findViewById(R.id.bat_warnning);

		con_backc.setOnClickListener(this);
		switchCamera2.setOnClickListener(this);
		switchCamera.setOnClickListener(this);
		con_rotation.setOnClickListener(this);
		vr.setOnClickListener(this);
		con_roll_center.setOnClickListener(this);
		rollView.setOnClickListener(this);

		con_return.setOnClickListener(this);
		con_face.setOnClickListener(this);
		open_palmVideo.setOnClickListener(this);

		palm_follow.setOnClickListener(this);
		hd_con_rev.setOnClickListener(this);
		onhead.setOnClickListener(this);
		con_menu.setOnClickListener(this);
		con_takeoff.setOnClickListener(this);
		con_land.setOnClickListener(this);
		calibration.setOnClickListener(this);
		change_fix.setOnClickListener(this);
		con_fix.setOnClickListener(this);
		con_rockercon.setOnClickListener(this);
		con_drawline.setOnClickListener(this);
		con_backc.setOnClickListener(this);
		con_stop.setOnClickListener(this);
		takevideo.setOnClickListener(this);
		takephoto.setOnClickListener(this);
		btn_speed.setOnClickListener(this);
		zhongliBtn.setOnClickListener(this);
	}

	/**
	 * Binds the player and overlay and routes touches: overlay taps go to rectTouch, and video
	 * touches go to the scale detector first and then the gesture detector. Both detectors exist
	 * before any touch can arrive, since this runs inside onCreate.
	 */
	private void initView() {
		mStreamView1 = (IjkVideoView) findViewById(R.id.videoview1);
		mRectView = (RectView) findViewById(R.id.rect_view);
		tvFPS = (TextView) findViewById(R.id.text_view);
		musicProgress = (SeekBar) findViewById(R.id.music_player_progress);
		download_progress = (MyProgressBar) findViewById(R.id.download_progress);
		mRectView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rectTouch(v, event);
				return true;
			}
		});

			// Each new player reattaches the record callback once it is prepared.
			mStreamView1.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(IMediaPlayer iMediaPlayer) {
					Dbug.i(TAG, "onPrepared");
					initVideoViewRecord();
				}
			});
		mStreamView1.setmSurfaceHolderCallback(callback);
		mStreamView1.setMediaController(iMediaController);
			mStreamView1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isRenderVertical = mStreamView1.getVideoTextureRenderer() instanceof VideoTextureRenderer;
					mScaleGestureDetector.onTouchEvent(event);
					mGestureDetector.onTouchEvent(event);
					return true;
				}
			});

			mGestureDetector = new GestureDetector(this,mSimpleOnGestureListener);
			mScaleGestureDetector = new ScaleGestureDetector(this,mOnScaleGestureListener);

		editText = (EditText) findViewById(R.id.editText);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		con_panorama.setOnClickListener(this);
		con_file.setOnClickListener(this);
		con_file1.setOnClickListener(this);
		tvMusicName.setOnClickListener(this);
		con_music.setOnClickListener(this);
		return_control.setOnClickListener(this);
		con_body.setOnClickListener(this);
		con_music_select.setOnClickListener(this);
		con_rotate.setOnClickListener(this);
		con_hide.setOnClickListener(this);
		con_filter.setOnClickListener(this);
		ivAddMusic.setOnClickListener(this);
		ivMusicDel.setOnClickListener(this);
		con_bizhang.setOnClickListener(this);
		con_light.setOnClickListener(this);
		video_stab_enable.setOnClickListener(this);
		know.setOnClickListener(this);
		know1.setOnClickListener(this);
		ptz.setOnClickListener(this);
		ptz_picture.setOnClickListener(this);
		video_test_update.setOnClickListener(this);

	}

	/**
	 * With visib true it shows the rocker button and, outside MV mode, the music button by the
	 * device's music flag and the PTZ button unless the menu is open; it then turns the sticks
	 * off. On every call con_fix is hidden when WIFI_Name is 1.
	 */
	private void visibleView(boolean visib) {
		if (visib) {
			con_rockercon.setVisibility(View.VISIBLE);
			if (!isMVMode) {
				DeviceDesc deviceDesc = mApplication.getDeviceDesc();
				if (deviceDesc != null && deviceDesc.isMusic_state()) {
					con_music.setVisibility(View.VISIBLE);
				}else{
					con_music.setVisibility(View.INVISIBLE);
				}
			}
			if (!menuShow && !isMVMode)
				ptz_layout.setVisibility(View.VISIBLE);

			rokerOff();
			isRoker = false;
		}

		if (MainApplication.WIFI_Name == 1) {
			con_fix.setVisibility(View.GONE);
		}

		mApplication.getConncetion();
	}

	/**
	 * Entry point for device commands from CommandBus. Keep-alive and topic-less commands are
	 * dropped; any error clears isAdjustResolution and goes to handleCommandError, and the rest go
	 * to handleCommand.
	 */
	@Override
	public void onCommand(CmdInfo cmdInfo) {
		if (cmdInfo != null) {
			String topic = cmdInfo.getTopic();
			if (!TextUtils.isEmpty(topic)) {
				if (topic.equals("CTP_KEEP_ALIVE")) {
					return;
				}
			} else
				return;
			if (cmdInfo.getErrorType() != 0) {
				if (isAdjustResolution) {
					isAdjustResolution = false;
				}
				handleCommandError(cmdInfo);
				return;
			}
			handleCommand(cmdInfo);
		}
	}

	/** 根据检测框发送跟随控制数据 **/
	public void sendFollowData(Rect rectDete,boolean channel2,boolean channel3,boolean channel4,boolean huoqu_body,float pWidth,float pHeight) {
		// Channel 2 follows box width against the target width, channel 3 the height of the box
		// centre and channel 4 its horizontal position. Oversized boxes, boxes with zero left and
		// right, and zero-height boxes are ignored.
		if (workHandler != null) {
			int dWidth = rectDete.right - rectDete.left;
			int dHeight = rectDete.bottom - rectDete.top;
			int dArea = dWidth * dHeight;
			if (dArea > screenMianji || rectDete.right == 0 && rectDete.left == 0 || dHeight == 0) {
				return;
			}
			float width, height;
			if (cBodyWidth == 0) {
				if (MainApplication.isGuangJiao) {
					cBodyWidth = pWidth / 3 - pWidth / 15;
					cPalmWidth = pWidth / 10 - 50;
				}else{
					cBodyWidth = pWidth / 3 - pWidth / 16;
					cPalmWidth = pWidth / 10 ;
				}
			}

			// cq is the horizontal box centre, e.g. left 500 and width 200 give 600.
			int cq = rectDete.left + dWidth / 2;
			if(firstChoose){
				firstCenterW = cq;
				firstFollow = true;
				firstChoose = false;
			}
			if (firstFollow){
				double df =AppUtils.getDistance(cq,firstCenterW);
				if (df < 80){
					return;
				}else
					firstFollow = false;
			}
			// Palm targets aim at cPalmWidth - 4 and the box centre. Body targets aim at
			// cBodyWidth + 25 and a point 50 px above the centre, unless the centre is less than
			// 50 px from the top.
			if (!huoqu_body) {
				width = cPalmWidth - 4;
				height = rectDete.top + +dHeight / 2;
			} else {
				width = cBodyWidth + 25;
				if (rectDete.top + dHeight / 2 < 50) {
					height = rectDete.top + +dHeight / 2;
				} else {
					height = rectDete.top + +dHeight / 2 - 50;
				}
			}
			// Cancels earlier recentring, so an older pulse cannot reset the values set below.
			workHandler.removeMessages(1);
			if (channel2) {
				int channel2Value = 128;
				// With width 200: a 100 px box gives (192 - 100) * 128 / 172 + 128 = 196, and a
				// 300 px box gives (208 - 300) * 128 / 192 + 128 = 66. Boxes under 20 px give 255,
				// boxes at least twice the target give 0, and width ± 8 stays 128. The result is
				// then limited to 60..206.
				if (dWidth < width - 8 && dWidth >= 20) {
					channel2Value = (int) (((width - 8) - dWidth) * 128 / (width - 28) + 128);
					Dbug.i("gestureData前后TestQian", "= " + channel2Value +" ,initWidth= "+width);
				} else if (dWidth > width + 8 && dWidth < width * 2) {
					channel2Value = (int) (((width + 8) - dWidth) * 128 / (width - 8) + 128);
					Dbug.i("gestureData前后TestHou", "= " + channel2Value +" ,initWidth= "+width);
				} else if (dWidth <= 20) {
					Dbug.i("gestureData前后TestQianJin", "= 128 ,initWidth= "+width);
					channel2Value = 255;
				} else if (dWidth >= width * 2) {
					Dbug.i("gestureData前后TestHouJin", "= 128 ,initWidth= "+width);
					channel2Value = 0;
				}
				channel2Value = channel2Value > 206 ? 206: channel2Value;
				channel2Value = channel2Value < 60 ? 60 : channel2Value;
				mProtocolBase.setChannel2(channel2Value,7.0);
			}
			// With pHeight 720: centres from 391 to 719 give (720 - h) * 128 / 330, e.g. 600 gives
			// 46; centres from 1 to 329 give 256 - h / 330 * 128, e.g. 100 gives 217. The middle
			// band stays 128.
			if (channel3) {
				int hs = 128;
				if (height >pHeight/2+30 && height < pHeight) {
					float b = (pHeight - height)*128/(pHeight-pHeight/2-30);
					hs = (int) b;
				} else if (height < pHeight/2-30 && height > 0) {
					hs = (int) (256 - ((height / (pHeight/2-30)) * 128));
				}
				Dbug.i("gestureData上下", "= " + hs +" ,pHeight= "+pHeight);
				mProtocolBase.setChannel3(hs,5.0);
			}

			// With pWidth 1280: outside the 590..690 band, hs = 256 * cq / 1280, e.g. 200 gives 40
			// and 1000 gives 200. A centre of 560 gives 112, which becomes 103 below.
			if (channel4) {
				int hs = 128;
				if (cq < pWidth / 2 - 50 && cq > 0 || cq > pWidth / 2 + 50 && cq < pWidth) {
					hs = (int) ((256) * (cq) / pWidth);
				}

				// 中位附近的小偏移分别推到 103 / 153
				if (hs <= 127 && hs >= 103) {
					hs = 103;
				} else if (hs >= 129 && hs < 153) {
					hs = 153;
				} else {
					if (hs > 255)
						hs = 255;
					else if (hs < 0)
						hs = 0;
				}
				Dbug.i("gestureData左右", "= " + hs +" ,pWidth= "+pWidth);
				mProtocolBase.setChannel4(hs,6.0);
			}

			// Recentring is staggered: channel 3 after 80 ms, channel 4 after 120 ms and channel 2
			// after 260 ms, so each correction is a short pulse unless a newer box arrives first.
			// handlerCallback acts on them only in hold mode.
			Message msg2 = new Message();
			msg2.what = 1;
			msg2.arg1 = 2;
			workHandler.sendMessageDelayed(msg2, 260);

			Message msg3 = new Message();
			msg3.what = 1;
			msg3.arg1 = 3;
			workHandler.sendMessageDelayed(msg3, 80);

			Message msg4 = new Message();
			msg4.what = 1;
			msg4.arg1 = 4;
			workHandler.sendMessageDelayed(msg4, 120);

		}
	}

    private void handleCommand(CmdInfo cmdInfo) {
        String retParm;
        // set for the rear stream, so that it is not taken as the second camera
        boolean isPullStream = false;
        switch (cmdInfo.getTopic()) {
            case "APP_TAKE_PHOTO":
                takePhoto(takephoto);
                break;
            // recordStatus is 1 when the device reports status "1" and 2 otherwise.
            case "VIDEO_CTRL":
                if (cmdInfo.getParams() == null) return;
                retParm = cmdInfo.getParams().get("status");
                if (!TextUtils.isEmpty(retParm)) {
                    if ("1".equals(retParm)) {
                        recordStatus = 1;
                    } else {
                        recordStatus = 2;
                    }
                    Dbug.w(TAG, "state=" + retParm + ", dir=" + cmdInfo.getParams().get("path"));
                }
                break;
            // The photo description is unescaped, parsed and downloaded, and a 10-tick progress
            // bar starts.
            case "PHOTO_CTRL":
                if (cmdInfo.getParams() == null) return;
                Dbug.i(TAG, "ConnectionMSG:-PHOTO_CTRL- photoDesc = " + cmdInfo.toString());
                retParm = cmdInfo.getParams().get("desc");
                if (!TextUtils.isEmpty(retParm)
                        && (!isTakeOnMediaPhoto || filterNumber != 0)) {
                    String photoDesc = retParm.replaceAll("\\\\", "");
                    Dbug.w(TAG, "-PHOTO_CTRL- photoDesc = " + photoDesc);
                    // Pending message MSG_TAKE_PHOTO is cancelled only when filterNumber is zero.
                    if (filterNumber == 0) {
                        mHandler.removeMessages(MSG_TAKE_PHOTO);
                    }
                    FileInfo info = JSonManager.parseFileInfo(photoDesc);
                    download(info);
                    showDownload(10);
                    Dbug.i(TAG, "ConnectionMSG:PHOTO_CTRL: " + info.toString());
                }
                break;
            // Fall-through: pull, second and fixed stream replies all run the OPEN_RT_STREAM
            // block, and only the second-camera reply sets isSecondCamera.
            case "OPEN_PULL_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_REAR_RTS: ");
                isPullStream = true;
            case "OPEN_SECOND_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                if (!isPullStream) {
                    isSecondCamera = true;
                }
            case "OPEN_FIX_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_FIX_RT_STREAM: ");
            case "OPEN_RT_STREAM": {
                Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_FRONT_RTS: "+cmdInfo.toString());
                SharedPreferences preferences;
                // Stream settings come from front_view_info or rear_view_info, by camera type.
                boolean isFront = mApplication.getDeviceSettingInfo().getCameraType() == 0;
                if (isFront) {
                    preferences = PreferencesHelper.getSharedPreferences("front_view_info");
                } else {
                    preferences = PreferencesHelper.getSharedPreferences("rear_view_info");
                }
                String format = cmdInfo.getParams().get("format");
                String fps = cmdInfo.getParams().get("fps");
                String rate = cmdInfo.getParams().get("rate");
                String w = cmdInfo.getParams().get("w");
                String h = cmdInfo.getParams().get("h");
                if (!TextUtils.isEmpty(w) && TextUtils.isDigitsOnly(w))
                    dataWidth = Integer.parseInt(w);
                if (!TextUtils.isEmpty(h) && TextUtils.isDigitsOnly(h))
                    dataHeight = Integer.parseInt(h);
                firstFrame = true;
                mRealtimeStream = LiveStreamManager.getInstance(mApplication.getDeviceDesc().getNetMode());
                // A stored format of 0 applies the stored resolution, 640 x 480 by default; frame
                // rate and sample rate default to 30 and 8000.
                if (preferences.getInt("live_v_format", 0) == 0) {
                    int width = preferences.getInt("live_v_width", 640);
                    int height = preferences.getInt("live_v_height", 480);
                    mRealtimeStream.setResolution(width, height);
                }
                // A numeric fps parameter from the device sets both the front and the rear rate.
                if (!TextUtils.isEmpty(fps) && TextUtils.isDigitsOnly(fps)) {
                    int frameRate = Integer.parseInt(fps);
                    mApplication.getDeviceSettingInfo().setFrontRate(frameRate);
                    mApplication.getDeviceSettingInfo().setRearRate(frameRate);
                }
                mRealtimeStream.setFrameRate(preferences.getInt("live_v_fps", 30));
                mRealtimeStream.setSampleRate(preferences.getInt("live_a_sample", 8000));
                // Square streams always take photos from the rendered picture.
                if (dataWidth == dataHeight) {
                    takeFromScreen = true;
                } else {
                    takeFromScreen = false;
                }
                // The player reads the stream through a local TCP URL. The switch, fix and
                // second-camera requests are complete once this reply arrives, so their flags are
                // cleared here.
                initPlayer1("tcp://127.0.0.1:8082");
                isRearCamrea = !isFront;
                if (isSwitchCamera) {
                    isSwitchCamera = false;
                }
                if (chooseFix) {
                    chooseFix = false;
                }
                if (isOpenSecondCamera) {
                    isOpenSecondCamera = false;
                }
                checkCameraType();
                break;
            }
            case "APP_VIDEO_REC":
                retParm = cmdInfo.getParams().get("status");
                if ("1".equals(retParm)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 300);
                }
                break;
            case "VIDEO_FINISH":
                if (cmdInfo.getParams() == null) return;
                if ("1".equals(cmdInfo.getParams().get("status"))) {
                    recordStatus = 1;
                } else {
                    recordStatus = 2;
                }
                retParm = cmdInfo.getParams().get("desc");
                if (!TextUtils.isEmpty(retParm)) {
                    String replaceParm = retParm.replaceAll("\\\\", "");
                    Dbug.w(TAG, "-VIDEO_FINISH- desc = " + replaceParm);
                }
                break;
            case "VIDEO_CYC_SAVEFILE": {
                if (cmdInfo.getParams() == null) return;
                boolean retStatus = "1".equals(cmdInfo.getParams().get("status"));
                Dbug.w(TAG, "cyc save video : " + retStatus);
                break;
            }
            // Fall-through: the fixed, second, normal and pull close replies share one block, and
            // only the fixed reply sets hasFix.
            case "CLOSE_FIX_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-CLOSE_FIX_RT_STREAM: ");
                hasFix = true;
            case "CLOSE_SECOND_RT_STREAM":
                Dbug.i(TAG, "ConnectionMSG:onNotify-CLOSE_SECOND_RT_STREAM: ");
            case "CLOSE_RT_STREAM":
            case "CLOSE_PULL_RT_STREAM": {
                if (cmdInfo.getParams() == null) return;
                boolean result = "1".equals(cmdInfo.getParams().get("status"));
                Dbug.i(TAG, "close rt stream result : "
                        + result + ", isRTPlaying : " + isPlaying());
                // A successful close that was part of a resolution change, camera switch,
                // second-camera open or fix toggle opens a new stream. With net mode 1 the port is
                // 2224 for camera type 0 or the second camera and 2225 otherwise; other modes use
                // 2229.
                if (result && (isAdjustResolution || isSwitchCamera || isOpenSecondCamera || chooseFix)) {
                    if (isAdjustResolution) {
                        isAdjustResolution = false;
                    }
                    if (isSwitchCamera) {
                        isSwitchCamera = false;
                    }
                    Dbug.e(TAG, " ");
                    int protocol = mApplication.getDeviceDesc().getNetMode();
                    int port;
                    if (protocol == 1) {
                        port = (mApplication.getDeviceSettingInfo().getCameraType() == 0 || isOpenSecondCamera)
                                ? 2224 : 2225;
                    } else {
                        port = 2229;
                    }
                    createStream(port);
                }
                break;
            }
            case "PULL_APP_PHOTO":
                takePhoto(takephoto);
                break;
            case "PULL_APP_VIDEO":
                takeVideo(takevideo);
                break;
            // When the device reports status 1, the rear camera check runs 100 ms later on
            // workHandler: without a rear view while showing camera 1, the stream is closed and
            // reopened 500 ms later through message 7.
            case "PULL_VIDEO_STATUS": {
                if (cmdInfo.getParams() == null) return;
                String simpleName = cmdInfo.getParams().get("status");
                if ("1".equals(simpleName)) {
                    SharedPreferences pref = PreferencesHelper.getSharedPreferences(mApplication);
                    pref.getBoolean(AppUtils.getRearCameraKey(mApplication), false);
                    if (workHandler != null) {
                        workHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                                    Dbug.w(TAG, "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                                    if (isPlaying() && mCameraType == 1) {
                                        closeRTS(1);
                                        mHandler.removeMessages(7);
                                        mHandler.sendEmptyMessageDelayed(7, 500);
                                    }
                                }
                                syncRearCamera();
                            }
                        }, 100);
                    }
                }
                break;
            }
            case "NET_SCR":
                Dbug.w(TAG, " getTopic=" + cmdInfo.getTopic());
                cmdInfo.getParams();
                break;
            // Applied only when hdRev started the flip; the flag is cleared before the parameter
            // is read.
            case "FLIGHT_FLIP":
                if (clickButton) {
                    clickButton = false;
                    if (cmdInfo.getParams() == null) return;
                    String ret = cmdInfo.getParams().get("fsd");
                    if (ret != null) {
                        revstate = Integer.valueOf(ret);
                        DeviceClientCmd.getInstance().exchangeRev(revstate);
                    }
                }
                break;

            case "FILES_DELETE": {
                if (cmdInfo.getParams() == null) return;
                String status = cmdInfo.getParams().get("path");
                if (TextUtils.isEmpty(status)) {
                    // nothing is done when no path is reported
                }
                break;
            }
            case "SD_STATUS":
                Dbug.i(TAG, "tf status=" + cmdInfo);
                break;
            case "RT_TALK_CTL":
                if (cmdInfo.getParams() == null) return;
                "1".equals(cmdInfo.getParams().get("status"));
                break;
            default:
                break;
        }
    }

    private void handleCommandError(CmdInfo cmdInfo) {
        Dbug.e(TAG, "handleCommandError "+cmdInfo);
        // Type 6 on a fixed-stream close hides con_fix; 15 and 16 resync the rear camera button,
        // and 16 also falls back to the front camera; 17 marks the open as failed and either turns
        // away from the second camera or closes the stream. Other types are only logged.
        switch (cmdInfo.getErrorType()) {
            case 6:
                if (cmdInfo.getTopic().equals("CLOSE_FIX_RT_STREAM")) {
                    con_fix.setVisibility(View.GONE);
                    hasFix = false;
                }
                break;
            case 11:
                // this error type is ignored
                break;
            case 15:
                syncRearCamera();
                break;
            case 16:
                ToastUtils.show(R.string.no_rearCamera);
                syncRearCamera();
                mApplication.getDeviceSettingInfo().setCameraType(0);
                Dbug.w(TAG, "The device does not support rear camera");
                break;
            case 17:
                rtsOpenFailed = true;
                if (cmdInfo.getTopic().equals("OPEN_SECOND_RT_STREAM")) {
                    Dbug.i(TAG, "ConnectionMSG:onNotify-OPEN_SECOND_RT_STREAM: ");
                    ToastUtils.show(R.string.portrait_warning_msg);
                    isSecondCamera = true;
                    rotationBtnClick(null);
                    isSecondCameraExit = false;
                } else {
                    closeRTS(2);
                }
                break;
            default:
                String topic = cmdInfo.getTopic();
                switch (topic) {
                    case "MULTI_COVER_FIGURE":
                        Dbug.e(TAG, "data : " + cmdInfo.toString());
                        break;
                    case "VIDEO_CYC_SAVEFILE":
                        Dbug.w(TAG,
                                "CYC SAVE VIDEO failed, reason : " + Code.getCodeDescription(cmdInfo.getErrorType()));
                        break;
                    default:
                        Dbug.e(TAG, "Device command error:" + cmdInfo);
                        break;
                }
        }
    }

    /**
     * Records the current camera type when it has changed.
     */
    private void checkCameraType() {
        final int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        if (mCameraType == cameraType) {
            return;
        }
        mCameraType = cameraType;
    }

    /**
     * Runs on workHandler from initComm. It records the mode, hides an absent rear camera button,
     * decides from the rotation whether the second camera is wanted and creates the stream on the
     * matching port.
     */
    private void updateModeUI(int playback) {
        if (playbackMode != playback) {
            playbackMode = playback;
        }
        syncRearCamera();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenRotation = windowManager.getDefaultDisplay().getRotation();
        if (screenRotation == 0 && mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
            isOpenSecondCamera = true;
        } else {
            isOpenSecondCamera = false;
        }
        int protocol = mApplication.getDeviceDesc().getNetMode();
        int port;
        if (protocol == 1) {
            port = mApplication.getDeviceSettingInfo().getCameraType() != 0
                    ? 2225 : 2224;
        } else {
            port = 2229;
        }
        tryToOpenStream(port);
    }

    /**
     * Registers with CommandBus again after onStop unregistered; onCreate registers as well.
     */
    @Override
    protected void onStart() {
        super.onStart();
        CommandBus.getInstance().register(this);
    }

    /**
     * Registers mReceiver once for the device, gesture, countdown and recording actions. On
     * Android O and later it is registered as not exported, so it takes broadcasts only from this
     * app and the system.
     */
    private void registerBroadcast() {
        if (!isRegistered) {
            IntentFilter filter = new IntentFilter("com.jieli.dv.running2_projection_status");
            filter.addAction("com.jieli.dv.running2_format_sdcard");
            filter.addAction("com.jieli.dv.running2_emergency_video_state");
            filter.addAction("gesture_take");
            filter.addAction("gesture_takevideo");
            filter.addAction("time_finish");
            filter.addAction("time_finish_video");
            filter.addAction("dete_body");
            filter.addAction("com.jieli.dv.running2_heartbeat_timeout");
            filter.addAction("com.jieli.dv.running2_connection_timeout");
            filter.addAction("stop_record");
            filter.addAction(ACTION_CONNECT);
            filter.addAction(ACTION_DISCONNECT);
            filter.addAction("com.jieli.dv.running2_take_video");
            filter.addAction("com.jieli.dv.running2_take_photo");
            filter.addAction("com.jieli.dv.running2_dev_access");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mReceiver, filter);
            }
            isRegistered = true;
        }
    }

    private boolean isPlaying() {
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    /**
     * PLANE_TYPE 2 and 3 count as playing without mRealtimeStream, since their video arrives
     * through clientGPS or StreamingCtrlManager.
     */
    private boolean isPlayingAll() {
        return ((mRealtimeStream != null && mRealtimeStream.isReceiving()) || MainApplication.PLANE_TYPE == 2 || MainApplication.PLANE_TYPE == 3);
    }

    /**
     * Runs after every pause. It registers the receiver, creates missing handlers, restores the
     * palm icons, reopens MV mode, reconnects on workHandler and resets channel 3 for the hold
     * mode.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        registerBroadcast();
        Dbug.i(TAG, "ConnectionMSG:HD onResume isRegistered= " + isRegistered+ " ,playing " + isPlayingAll());
        // Handlers are created only once; sendHandler needs the looper that onCreate started.
        if (hRecTime == null)
            hRecTime = new Handler();
        if (rcHandler == null)
            rcHandler = new Handler();
        if (sendHandler == null)
            sendHandler = new Handler(sendThread.getLooper(), null);
        if (!followFBMode) {
            open_palmVideo.setImageResource(R.drawable.bg_palm1);
            palm_follow.setImageResource(R.drawable.bg_palm);
            mFuncNUm = -1;
        }
        if (isMVMode) {
            visibleMusic(isMVMode);
        }
        if (isOnPause) {
            isOnPause = false;
        }
        // initComm runs on workHandler, so connection commands do not block the main thread.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                initComm();
            }
        });
        // manualView receives the inverse of isHold; without hold, channel 3 starts at 0, and with
        // hold at the centre, 128.
        manualView.setHold(!isHold);
        if (!isHold) {
            mProtocolBase.setChannel3(0);
        } else {
            mProtocolBase.setChannel3(128);
        }
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenRotation = windowManager.getDefaultDisplay().getRotation();
        manualView.initSensor(mApplication.getApplicationContext());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    private void initComm() {
        // Device settings are pushed and the stream is opened only while the command client is
        // connected. MODE_PREVIEW is the playback mode passed on.
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToSetTimeWatermark(false, sendResponse);
            ClientManager.getClient().tryToSetPhotoQuality(2, sendResponse);
            DeviceClientCmd.getInstance().checkFixRTS();
            updateModeUI(MODE_PREVIEW);
        }
        // BLE only shows the view; Wi-Fi restarts the UDP client and, for PLANE_TYPE 2, asks it to
        // open the stream.
        if (mApplication.connectedBle) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStreamView1.setVisibility(View.VISIBLE);
                }
            });
        } else if (mApplication.connectedWifi){
            startGpsUdp();
            if (clientGPS != null && MainApplication.PLANE_TYPE == 2) {
                clientGPS.openRts();
            }
        }
    }

    /**
     * Public entry that opens the stream client on the given port.
     */
    public void tryToOpenStream(int port) {
        createStream(port);
    }

    /**
     * Registers the frame listener and returns if frames are already arriving. Net mode 0 needs
     * the command client's address and mode 1 only the port. A created client gets a 5 s socket
     * timeout and device timestamps, and message 26 opens the stream 100 ms later; a failed one is
     * closed.
     */
    private void createStream(int port) {
        int protocol = mApplication.getDeviceDesc().getNetMode();
        if (protocol < 0) {
            Dbug.e(TAG, "Unknown protocol:" + protocol);
            return;
        }

        mRealtimeStream = LiveStreamManager.getInstance(protocol);
        mRealtimeStream.registerStreamListener(
                realtimePlayerListener);
        Dbug.i(TAG, "ConnectionMSG- createStream==protocol=" + protocol+", port="+port
                +", "+mRealtimeStream.isReceiving());
        if (mRealtimeStream.isReceiving()) {
            Dbug.w(TAG, "It's streaming");
            return;
        }
        boolean constructed = false;
        if (protocol == 0) {
            String address = ClientManager.getClient().getAddress();
            if (!TextUtils.isEmpty(address)) {
                constructed = mRealtimeStream.create(port, address);
            } else {
                Dbug.e(TAG, "IP is null");
            }
        } else if (protocol == 1) {
            constructed = mRealtimeStream.create(port);
        } else {
            Dbug.e(TAG, "Unknown protocol:" + protocol);
        }

        if (constructed) {
            mRealtimeStream.setSoTimeout(5 * 1000);
            mRealtimeStream.useDeviceTimestamp(true);
            mRealtimeStream.configure(6666, 1234);
            mHandler.removeMessages(26);
            mHandler.sendEmptyMessageDelayed(26, 100);
            Dbug.i(TAG, "ConnectionMSG Create client success");
        } else {
            if (mRealtimeStream != null) mRealtimeStream.close();
            Dbug.i(TAG, "ConnectionMSG Create client failed");
        }
    }

    /**
     * Shows the camera swap button through message 27 at once, then asks the device for the fixed
     * stream. isFix is set only when the response code is 1.
     */
    private void openFixRTS(final int format, final int width, final int height, final int fps, final int rate) {

        Message message= mHandler.obtainMessage();
        message.what=27;
        message.arg1=1;
        mHandler.sendMessage(message);

        Dbug.i(TAG, "ConnectionMSG openFixRTS-: "+isFix +",format="+format+",width="+width+",height="+height+",fps="+fps+",rate="+rate);
        if (ClientManager.getClient().isConnected()) {
            DeviceClientCmd.getInstance().openFixRTS(format, width, height, fps, rate, new SendResponse() {

                @Override
                public void onResponse(Integer bytes) {
                    if (bytes != 1) {
                        Dbug.i(TAG, "ConnectionMSG:openFixRTS-SEND_FAILED-tcp: ");
                    }else {
                        isFix = true;
                    }

                }
            });

        }

    }

    /**
     * Refuses while frames are arriving. It picks a resolution level, sets photo and frame sizes,
     * requests the fixed, second or normal stream, and starts the control loop 200 ms later.
     */
    private void openRTS(int type) {
        if (isPlaying()) {
            Dbug.e(TAG, "rts is playing, please stop it first.");
            return;
        }

        if (clientGPS != null && mApplication.PLANE_TYPE==2) {
            clientGPS.openRts();
        }

        int deviceMode = mApplication.getDeviceDesc().getNetMode();
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        Dbug.i(TAG, "ConnectionMSG:openrtstype=" + type + " ，mode= " + deviceMode + " ,cameraTyp= " + cameraType);
        int streamResolutionLevel = AppUtils.getStreamResolutionLevel();
        if(mApplication.getDeviceDesc().getFirmware_version()
                .equals("79.2220.01.LX720.1CH")){
            streamResolutionLevel=5;
        }

        // Level 2 sets STREAM_SIZE 1920 and level 1 sets 1280; any other level, including the
        // forced level 5, sets 640.
        if(streamResolutionLevel==2){
            mApplication.STREAM_SIZE=1920;

        }else if(streamResolutionLevel==1){
            mApplication.STREAM_SIZE=1280;

        }else {
            mApplication.STREAM_SIZE=640;

        }

        int[] rtsResolution = AppUtils.getRtsResolution(streamResolutionLevel);
        if (cameraType != 0) {
            pictureWidth = mApplication.photoRearWidthSave;
            pictureHeight = mApplication.photoRearHeightSave;
        } else {
            pictureWidth = mApplication.PICTURE_WIDTH;
            pictureHeight = mApplication.PICTURE_HEIGHT;
        }
        dataWidth = rtsResolution[0];
        dataHeight = rtsResolution[1];
        int format = getRtsFormat();
        // Priority: fixed stream, then second camera, then the normal stream for the current
        // camera.
        if (chooseFix) {
            Dbug.i(TAG, "ConnectionMSG:ConnectionMSG:openRTSisFix:: " );
            openFixRTS(format, rtsResolution[0], rtsResolution[1], getVideoRate(0), getSampleRate(0));
        } else if (isOpenSecondCamera) {
            DeviceClientCmd.getInstance().openSecondRTS(format, rtsResolution[0], rtsResolution[1], 25, getVideoRate(0), new SendResponse() {
                @Override
                public void onResponse(Integer bytes) {
                    if (bytes != 1) {
                        Dbug.i(TAG, "ConnectionMSG:openSecondRTS-SEND_FAILED-tcp: ");
                    }
                }
            });
        } else {
            if (cameraType == 0) {
                isVga = false;
            } else {
                isVga = true;
            }
            ClientManager.getClient().tryToOpenRTStream(cameraType, format, rtsResolution[0], rtsResolution[1], getVideoRate(cameraType), new SendResponse() {
                @Override
                public void onResponse(Integer bytes) {
                    if (bytes != 1) {
                        Dbug.i(TAG, "ConnectionMSG:tryToOpenRTStream-SEND_FAILED: ");
                    } else {
                        isFix = false;
                    }
                }
            });
            Dbug.i(TAG, "ConnectionMSG:openRTSparam: "+cameraType + " " + format +" "+ rtsResolution[0] + "-" + rtsResolution[1] + " " + getVideoRate(cameraType) + " ,isVga= " + isVga + " ,notFix " );
        }
        sendHandler.postDelayed(rcRunnable, 200);
    }

    /**
     * Tears down the current stream. It always clears obstacle mode, leaves follow modes, stops
     * recording, deinitialises the player on workHandler and closes the stream client. A close
     * command goes to the device only while receiving or switching. The int argument appears only
     * in the log.
     */
    private void closeRTS(int type) {
        Dbug.i(TAG, "ConnectionMSG:closeRTSt-- "+type);
        mBiZhang = false;
        mIsBiZhang = false;
        con_bizhang.setImageResource(R.drawable.bizhang);
        mFuncNUm = -1;
        tip_bizhang.setVisibility(View.GONE);

        mProtocolBase.setOV(false);
        if (followPalm || followFBMode) {
            returnCtrl();
        }

        rtsSuccess = false;
        // A 1 x 1 stream size while not receiving is treated as the fixed stream, so closeFixRTS
        // is chosen below.
        if (dataWidth == 1 && dataHeight == 1) {
            if (!isPlaying()) {
                isFix = true;
            }
        }
        if (!isPlaying() && !isSwitchCamera) {
            Dbug.w(TAG, "It is not receiving");
        } else {
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            // The close command matches how the stream was opened: fixed, second camera or normal.
            if (isFix) {
                Message message= mHandler.obtainMessage();
                message.what=27;
                message.arg1=0;
                mHandler.sendMessage(message);

                DeviceClientCmd.getInstance().closeFixRTS();
            } else if (isSecondCamera) {
                DeviceClientCmd.getInstance().closeSecondRTS();
                isSecondCamera = false;
            } else {
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer bytes) {
                        if (bytes != 1) {
                            Dbug.e(TAG, "CloseRTStream Send failed!!!");
                        }
                    }
                });

            }

        }
        stopLocalRecording();
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                deinitPlayer1();
                deinitPlayer();
            }
        });
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        if (mRealtimeStream != null) {
            mRealtimeStream.close();
        }

        if (mLoadingView != null) {
            if (mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Creates the key-frame capture helper once, and sets the photo size and listener on every
     * call. onCompleted stores the saved path and scans it 1500 ms later; onSuccess gets either a
     * thumbnail, decoded at 1/8 size in RGB_565, or a panorama frame for saveMergePicture.
     */
    private void initVideoC() {
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture(getApplicationContext(), mApplication.screenWidth,
                    mApplication.screenHeight);
        }
        if (mVideoCapture != null) {
            mVideoCapture.setPictureSize(pictureWidth, pictureHeight);
            mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {

                @Override
                public void onCompleted(final String mSavingPath) {
                    Dbug.i("dgpdgp", "onCompleted: " + mSavingPath);
                    isCapturePrepared = false;
                    savePathOfmpeg = mSavingPath;
                    mHandler.sendEmptyMessageDelayed(43, 1500);
                }

                @Override
                public void onFailed() {
                    isCapturePrepared = false;
                    ToastUtils.show(R.string.take_photo_failed);
                }

                @Override
                public void onSuccess(final byte[] bytes, boolean isThumb) {
                    if (isThumb) {
                        if (bmpThumb != null && !bmpThumb.isRecycled()) {
                            bmpThumb.recycle();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bmpThumb = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        mHandler.sendEmptyMessage(38);
                    } else {
                        Dbug.i("ggppptime", "onSuccess-MergePicture: " + panoN);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            saveMergePicture(bitmap);
                        }
                    }
                }
            });
        }
    }

    private void savePhotoToLocal() {
        // 满足条件时用关键帧拍照，否则从播放画面截图
        boolean takeByKeyFrame =(filterNumber == 0 && !isSecondCamera && screenRotation != 0 && mApplication.PLANE_TYPE!=2 && mApplication.PLANE_TYPE!=3
                && (mApplication.getDeviceDesc().getRear_rotation() == 0 || mApplication.getDeviceSettingInfo().getCameraType() != 1)
                && !takeFromScreen);

        // The key-frame path needs no filter, no second camera, a landscape screen, a stream-based
        // plane type, no rear rotation on camera 1, and takeFromScreen false. The screen path sets
        // isTakeOnMediaPhoto and asks the view for a buffer, which onBuffer saves.
        if (!takeByKeyFrame) {
            isTakeOnMediaPhoto = true;
            initVideoViewRecord();
            mStreamView1.take();
        } else {
            initVideoC();
            isCapturePrepared = true;
        }
        SoundPoolHelper.getInstance().play();
    }

    /**
     * Converts an NV21 frame of dataWidth x dataHeight to JPEG at quality 99, decodes it, crops it
     * to the photo size with the current transform and saves it; the thumbnail is 256 x 144.
     */
    private void savePicture(byte[] out_yuv) {
        aData = out_yuv;
        YuvImage image = new YuvImage(out_yuv, ImageFormat.NV21, dataWidth, dataHeight, null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, dataWidth, dataHeight), 99, stream);
        byte[] tmp = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);

        String fileName = AppUtils.getLocalPhotoName();
        savePathOfmpeg = AppUtils.getCameraPath() + File.separator + fileName;
        Bitmap nbmp = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        boolean isWrite = AppUtils.bitmapToFile(getApplicationContext(), nbmp, savePathOfmpeg, fileName, 99);
        bmpThumb = BitmapUtil.getBitmapSizeByC(nbmp.copy(Bitmap.Config.RGB_565, true), 256, 144, false);
        mHandler.sendEmptyMessage(38);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isWrite) {
            nbmp.recycle();
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /**
     * For JPEG streams the frame is decoded directly, and a decode failure makes later photos come
     * from the rendered picture. The file is saved at quality 89 and scanned 1500 ms later;
     * System.gc only asks the VM to collect.
     */
    private void savePictureJPEG(byte[] bytes) {
        String fileName = AppUtils.getLocalPhotoName();
        String savePath = AppUtils.getCameraPath() + File.separator + fileName;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            ToastUtils.show(R.string.take_photo_failed);
            takeFromScreen = true;
            return;
        }
        bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap.copy(Bitmap.Config.RGB_565, true), 256, 144, false);
        Bitmap nbmp = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, false);
        savePathOfmpeg = savePath;
        AppUtils.bitmapToFile(getApplicationContext(), nbmp, savePath, fileName, 89);
        mHandler.sendEmptyMessage(38);
        mHandler.sendEmptyMessageDelayed(43, 1500);

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (nbmp != null && !nbmp.isRecycled()) {
            nbmp.recycle();
        }
        System.gc();
    }

    /**
     * Counts panorama frames, and each call moves the progress bar to the previous count. Calls
     * one to eleven add their frame to the stitcher. The twelfth stops rotation, shows the waiting
     * label, recentres all channels and leaves panorama capture, and a worker stitches and saves
     * the result, then hides the label through message 17.
     */
    private void saveMergePicture(final Bitmap mBitmap) {
        if (cyvoRo == null) {
            cyvoRo = new CyvoRo();
        }

        downTIme = panoN;
        ++panoN;
        Dbug.i("ggppptime","全景图片数量"+panoN);
        mHandler.post(downloadRunnable);
        if (panoN >= 12) {

            mHandler.removeMessages(35);

            mHandler.sendEmptyMessage(18);

            Message workMsg = new Message();
            workMsg.what = 1;
            workMsg.arg1 = 0;
            workHandler.sendMessage(workMsg);


            mVideoCapture.setPano(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dbug.i("ggppptime", "线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());

                    String fileName = AppUtils.getQJPhotoName();
                    String log = AppUtils.getCameraPath() + File.separator + fileName;
                    Dbug.i("ggppptime", "MergePicture-pro: ");
                    Bitmap out = cyvoRo.finishStitcher(mApplication.getApplicationContext(), log, fileName, 0, 1, 10);


                    if (out != null) {
                        AppUtils.bitmapToFile(mApplication.getApplicationContext(), out, log, fileName, 100);
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(log), "image/jpeg");
                        Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("全景拍照保存成功");
                            }
                        });


                        cyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    } else {
                        Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("合成失败");
                                mHandler.removeCallbacks(downloadRunnable);
                                download_progress.setVisibility(View.GONE);
                            }
                        });
                        cyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    }

                    mHandler.sendEmptyMessage(17);

                }

            }).start();


        } else {

            cyvoRo.setImage(mBitmap, 1.0f, true);
        }
    }

    /**
     * Camera type 1 uses the rear rate and any other type the front rate; 8000 when no settings
     * exist.
     */
    private int getSampleRate(int cameraType) {
        DeviceSettingInfo deviceSettingInfo = MainApplication.getApplication().getDeviceSettingInfo();
        if (deviceSettingInfo != null) {
            if (cameraType == 1) {
                return deviceSettingInfo.getRearSampleRate();
            } else {
                return deviceSettingInfo.getFrontSampleRate();
            }
        }
        return 8000;
    }

    /**
     * Camera type 1 uses the rear frame rate and any other type the front rate; 25 when no
     * settings exist.
     */
    private int getVideoRate(int cameraType) {
        DeviceSettingInfo deviceSettingInfo = MainApplication.getApplication().getDeviceSettingInfo();
        if (deviceSettingInfo != null) {
            if (cameraType == 1) {

                return deviceSettingInfo.getRearRate();
            } else {
                return deviceSettingInfo.getFrontRate();
            }
        }
        return 25;
    }

    /**
     * Prepares GL recording without starting it: it sets the song or no audio, 6 Mbit/s, the frame
     * rate and isRecordPrepared. The next onTextureID call starts the recorder with that texture.
     */
    private void startShareRecordingNew() {
        videoRate = getVideoRate(0);
        frameRateTime = 1000 / videoRate;
        if (mGlTextureRecorder == null) {
            mGlTextureRecorder = new Recorder(HDManualCtrlActivity.this);
        }
        if (selectedMusic && song != null && song.getPath() != null) {
            Mp3AudioSource mp3AudioSource = new Mp3AudioSource(song.getPath());
            mGlTextureRecorder.setAudioSource(mp3AudioSource);
        } else {
            mGlTextureRecorder.setAudioSource(null);
        }
        mGlTextureRecorder.setVideoBitRate(6000000);
        mGlTextureRecorder.setFrameRate(videoRate);
        videoFPS = 0;
        isRecordPrepared = true;
        showVideoUI();
    }

    private void stopShareRecordingNew() {
        if (mGlTextureRecorder != null) {
            mGlTextureRecorder.stop();

        }
    }

    /**
     * Works whether or not a recording runs: it clears the flag, stops the GL recorder, closes any
     * VideoRecord and resets the recording UI.
     */
    public void stopLocalRecording() {
        isRecordPrepared = false;
        stopShareRecordingNew();
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }

        hideVideoUI();

    }

    /**
     * VideoRecord path. A 2048-wide save records at 1920 x 1080, a 1920-wide one at 1280 x 720
     * without 1080p support, the rear camera at 640 x 480, and anything else at rVideoWidth x
     * rVideoHeight.
     */
    private void startRecordJL() {
        if (mRecordVideo == null) { //如果已经释放则重新申请
            mRecordVideo = new VideoRecord();
        }
        recordSrcData = true;
        mRecordVideo.setAddMusic(selectedMusic);
        if ( mApplication.videoWidthSave ==  2048) {
            mRecordVideo.setResolution(1920, 1080);
        } else if (( mApplication.videoWidthSave ==  1920) && (!MainApplication. VIDEO1080P_SUPPORT)) {
            mRecordVideo.setResolution(1280, 720);
        } else {
            if (isRearCamrea) {
                mRecordVideo.setResolution(640, 480);
            } else {
                mRecordVideo.setResolution(rVideoWidth, rVideoHeight);
            }
        }
        mRecordVideo.prepare(new OnRecordStateListener() {

            @Override
            public void onPrepared() {
                isRecordPrepared = true;
                showVideoUI();
            }

            // A finished recording is scanned and, without a song, added to the record list
            // through pushData.
            @Override
            public void onStop(String dstPath) {
                isRecordPrepared = false;
                stopLocalRecording();
                FileUtil.notifyUpdate(HDManualCtrlActivity.this, new File(dstPath), "video/mp4");
                oldVideoUrl = dstPath;
                if (selectedMusic &&  song != null &&  song.getPath() != null) {
                    mHandler.removeMessages(28);
                    mHandler.sendEmptyMessageDelayed(28, 1000);

                } else {
                    pushData(true,dstPath);
                }

            }
            // A missing storage permission adds its own hint to the error toast.
            @Override
            public void onError(final String err) {
                String result = "";
                if (!TextUtils.isEmpty(err)) {
                    Dbug.e(TAG, "Record error:" + err);
                    result = err;
                }
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//判断是否有权限
                    result += "--" + getString(R.string.request_sdcard_permission);
                }
                ToastUtils.show(result);
                mRecordVideo = null;
                stopLocalRecording();
            }
        });
    }

    private void showVideoUI() {
        rl_rec_time.setVisibility(View.VISIBLE);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if (selectedMusic) {
            startMusicProcess();
        }
    }

    /**
     * Resets the clock and, with a song, stops its playback and hides the music progress.
     */
    private void hideVideoUI() {
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        secondCount = 0;
        frameTotal = 0;
        hRecTime.removeCallbacks(recTimeThread);
        if (selectedMusic) {
            cancelMusicProcess();
            MusicControlUtils.getInstance().cmd_stop(this);
        }
    }

    /**
     * Resets the clock, posts the first tick one frame period later and starts the song when one
     * is selected.
     */
    private void startTimer() {
        secondCount = 0;
        frameTotal = 0;
        mHandler.postDelayed(recTimeThread, frameRateTime);
        if (selectedMusic &&  song != null &&  song.getPath() != null) {
            MusicControlUtils.getInstance().cmd_start(this, song.path);
        }
    }

/**
 * Shows a progress bar of state ticks. downloadSpeed becomes 1000 - 300 = 700 ms, so 10 ticks take
 * about 7 s.
 */
private void showDownload(int state) {

    totalTimeD = state;
    downTIme = 0;
    download_progress.setVisibility(View.VISIBLE);
    download_progress.setMax(totalTimeD);
    download_progress.setProgress(0);
    downloadSpeed = 1000;
    downloadSpeed -= 300;
    mHandler.postDelayed(downloadRunnable, (long) downloadSpeed);
}

    /**
     * Stops earlier rendering, loads the native player libraries once, plays url and, 600 ms
     * later, applies the layout for the current orientation. With EIS the stabiliser starts too,
     * and for front format 1 also the decoder.
     */
    private void initPlayer1(String url) {
            if (mStreamView1 == null || TextUtils.isEmpty(url)) {
                Dbug.e(TAG, "init player fail");
                return;
            }
            mStreamView1.stopRunning(false);


            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isIJKPlayerOpen = true;
            Uri uri = Uri.parse(url);
            mStreamView1.setVisibility(View.VISIBLE);

        Dbug.i("ConnectionMSG", "mStreamView1 getRear_rotation: " + mApplication.getDeviceDesc().getRear_rotation());
        mStreamView1.setGLSize(dataWidth, dataHeight);
        mStreamView1.setRealtime(true);
            mStreamView1.setVideoURI(uri);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
                    final int ori = mConfiguration.orientation; //获取屏幕方向
                    setVideoPortrait(ori);
                    mStreamView1.setVisibility(View.VISIBLE);
                }
            }, 600);
            mStreamView1.start();
            mStreamView1.setMode(0);
            mStreamView1.setFilter(filterNumber);


            mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));

            if (mApplication.getDeviceDesc().getVideo_eis()) {
                initStabImageThread(); //位移纠正
                if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                    initFFmpegDecodeThread();
                    fFmpegDecodeThread.startDecoderThread(false);
                }
            }
    }

    //实时流视频格式
    private int getRtsFormat() {
        // Falls back to format 1 when there is no device description.
        DeviceDesc desc = MainApplication.getApplication().getDeviceDesc();
        if (desc != null) {
            return desc.getVideoType();
        }
        return 1;
    }

    private void releasePlayer() {
        if (mStreamView1 != null) {
            mStreamView1.release(true);
            mStreamView1.stopPlayback();
        }
    }

    private void deinitPlayer() {
        Dbug.w(TAG, "deinit player");
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;

    }

    /**
     * Stops and releases the player unless background play is enabled, in which case it enters the
     * background. With EIS the decoder and stabiliser are released too.
     */
    private void deinitPlayer1() {
        Dbug.w(TAG, "ConnectionMSG:deinit player");
        if (mStreamView1 != null && !mStreamView1.isBackgroundPlayEnabled()) {
            mStreamView1.stopPlayback();
            mStreamView1.release(true);
            mStreamView1.stopBackgroundPlay();
        } else {
            mStreamView1.enterBackground();
        }
        if (mApplication.getDeviceDesc().getVideo_eis()) {
            if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
                if (fFmpegDecodeThread != null) {
                    fFmpegDecodeThread.release();
                }
            }
            if (stabThread != null) {
                stabThread.release();
            }
        }
    }

    /**
     * Centres the right stick at 128,128 and copies stick messages into channels 1 to 4 while the
     * stick view is visible. onReset recentres all four only in hold mode.
     */
    public void manualViewInit() {
       manualView.setVisibility(View.VISIBLE);

            manualView.setRightRudderPoint(new Point(128, 128));
            manualView.setMsgCallback(new MsgCallback() {
                @Override
                public void onCallback(Message msg) {
                    switch (msg.what) {
                        case 131078:
                            Bundle bte = msg.getData();
                            if (manualView.getVisibility() == View.VISIBLE) {

                                mProtocolBase.setChannel1(bte.getInt("Channel1"));
                                int ch2 = bte.getInt("Channel2");
                                if (!mIsBiZhang || ch2 <= 128) { //设置闭障
                                    mProtocolBase.setChannel2(bte.getInt("Channel2"));
                                }
                                mProtocolBase.setChannel3(bte.getInt("Channel3"));
                                mProtocolBase.setChannel4(bte.getInt("Channel4"));
                            }

                            break;
                    }
                }

                @Override
                public void onReset(Message msg) {
                    if (isHold) {
                        mProtocolBase.setChannel1(128);
                        mProtocolBase.setChannel2(128);
                        mProtocolBase.setChannel3(128);
                        mProtocolBase.setChannel4(128);

                    }
                }
            });


    }

    /**
     * Moves the picture from the PTZ stick while it is visible.
     */
    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    int x = rockerPosition.x;
                    int y = rockerPosition.y;

                    Dbug.i(TAG, "onSteeringWheelChanged:x= " + x + " ,y=" + (255 - y));
                    // Stick values run 0..255 around 128. The stored position moves a quarter of
                    // the offset, e.g. x 228 gives +25, and the renderer shift is 0.0002 per unit,
                    // e.g. -(228 - 128) * 0.0002 = -0.02.
                    float viewTouchX = rudderLessX+(x-128)/4;
                    float viewTouchY = rudderLessY-(127-y)/4;
                    Dbug.i(TAG, "viewTouch-lessX: " +viewTouchX + " y:" +viewTouchY);

                    if (viewTouchX > MainApplication.screenWidth) {
                        rudderLessX = MainApplication.screenWidth;
                    } else if (viewTouchX < 0) {
                        rudderLessX = 0;
                    } else {
                        rudderLessX = viewTouchX;
                    }

                    if (viewTouchY > MainApplication.screenHeight) {
                        rudderLessY = MainApplication.screenHeight;
                    } else if (viewTouchY < 0) {
                        rudderLessY = 0;
                    } else {
                        rudderLessY = viewTouchY;
                    }

                    IMediaGles mediaGles = mStreamView1.getVideoTextureRenderer();
                    if (mediaGles instanceof VideoTextureRenderer) {
                        ((VideoTextureRenderer) mediaGles).getTouchRenderHelper().setTranslate(-(x-128)* 0.0002f, (127-y)* 0.0002f);
                    } else if (mediaGles instanceof BitmapSurfaceTexture){
                        ((BitmapSurfaceTexture) mediaGles).getTouchRenderHelper().setTranslate(-(x-128)* 0.0002f, (127-y)* 0.0002f);
                    }
                }
        }});
    }

    /**
     * Re-applies the app language, then stops recording, leaves VR, lays out for the new
     * orientation, and turns off rotate, palm follow, palm video and body follow by calling their
     * own toggles.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        android.content.res.Configuration conf = getResources().getConfiguration();
        conf.locale = LangUtil.getLanguage(BaseActivity.mApplication.languageMode);
        getResources().updateConfiguration(conf, dm);
        super.onConfigurationChanged(getResources().getConfiguration());

        if (isRecordPrepared) {
            // Any pending MSG_TAKE_VIDEO is removed before sending, so only one is queued per change.
            mHandler.removeMessages(MSG_TAKE_VIDEO);
            mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
        }
        if (isVr) {
            vr(null);
        }
        setPortrait(newConfig.orientation);

        screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (isRotate) {
            setRotate();
        }
        if (followPalm) {
            setPalmFollow(null);
        }
        if (palmVideo) {
            openPalmVideo(null);
        }

        if (followPalm || followFBMode) {
            returnCtrl();
        }
    }

    /**
     * Portrait (ROTATION_0) sets isPortrait and picks aspect and screen mode by camera. Landscape
     * uses render type 8 for a forward rotation of 90, screen mode 3 for square frames, and
     * otherwise render type 7. The rotation mode then follows the current camera.
     */
    private void setVideoPortrait(int ori) {
        mStreamView1.setGLSize(dataWidth, dataHeight);
        screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (screenRotation == Surface.ROTATION_0) {
            isPortrait = true;
            if (isSecondCamera) {
                if (mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                } else if (screenRotation == Surface.ROTATION_0) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(0);
                    mStreamView1.setScreenMode(0);
                }
            } else {
                if (screenRotation == Surface.ROTATION_0) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(0);
                    mStreamView1.setScreenMode(0);

                }
            }
            if (isVr) { //已经切换到竖屏，则需要关闭VR
                vr(null);
            }
        } else {
                if (mApplication.getDeviceDesc().getForward_rotation() ==90) {
                mStreamView1.setScreenRenderType(8);
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {
                if (dataWidth == dataHeight) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    isPortrait = false;

                    mStreamView1.setScreenRenderType(7);
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }
            }
        }

        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getRear_rotation());
        } else {
            mStreamView1.setRotationMode(mApplication.getDeviceDesc().getForward_rotation());
        }
    }

    /**
     * Lays out for the orientation and closes the menu and sticks.
     */
    private void setPortrait(int ori) {
        setVideoPortrait(ori);
        hideMenu();
        rokerOff();
        isRoker = false;
    }

    /**
     * In portrait the overlay is only as tall as the video surface; in landscape it fills its
     * parent.
     */
    private void setRectView() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mRectView.getLayoutParams();
        if (isPortrait) {
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = mStreamView1.getSurfaceHeight();
            mRectView.setLayoutParams(p);
        } else {
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mRectView.setLayoutParams(p);
        }
    }

    /**
     * A press more than 2000 ms after the last hint only shows the hint; a second press within
     * 2000 ms closes the stream and leaves.
     */
    @Override
    public void onBackPressed() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(getApplicationContext(), (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            closeRTS(3);
            super.onBackPressed();
        }
    }

    /**
     * Stops recording and follow output and unregisters from CommandBus; onStart registers again.
     */
    @Override
    protected void onStop() {
        Dbug.i(TAG, "SwitchTest ControlActivity onStop Start");
        super.onStop();
        stopLocalRecording();
        mProtocolBase.setFollow(false);
        CommandBus.getInstance().unregister(this);
        Dbug.i(TAG, "SwitchTest ControlActivity onStop End");
    }

    /**
     * Before leaving the screen it saves the speed level, closes the UDP stream for PLANE_TYPE 2,
     * centres all four channels, closes the stream, stops recording and every vision mode, and
     * releases capture, the download task, the receiver and the motion sensors.
     */
    @Override
    protected void onPause() {
        Dbug.i(TAG, "SwitchTest ControlActivity onPause Start");
        super.onPause();
        this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProtocolBase.setLocalSpeed(mSpeed);
        if (clientGPS != null && MainApplication.PLANE_TYPE == 2)
            clientGPS.closeRts();
        mIsBiZhang = false;
        mProtocolBase.setChannel1(128);
        mProtocolBase.setChannel2(128);
        mProtocolBase.setChannel3(128);
        mProtocolBase.setChannel4(128);

        if (isVr)
            vr(null);
        closeRTS(4);
        isSwitchCamera = false;
        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
            waitting.setVisibility(View.GONE);
        }
        isOnPause = true;

        if (followFBMode)
            setMode(null);

        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
            mRealtimeStream = null;
        }
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        unregisterReceiver(mReceiver);
        isRegistered = false;
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        followPalm = false;
        palmVideo = false;
        followFBMode = false;
        palm_follow.setImageResource(R.drawable.bg_palm);
        drawline = false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.drawable.bg_trail);
        mFuncNUm = -1;


        if (photoTask != null) {
            photoTask.tryToStopTask();
            if (selectedList != null)
                selectedList.clear();
            photoTask.release();
            photoTask.interrupt();
            photoTask.quit();
            photoTask = null;
        }
        mHandler.removeCallbacks(downloadRunnable);
        download_progress.setVisibility(View.GONE);

        if (bmpThumb != null)
            mHandler.post(thumRunnable);


        Dbug.i(TAG, "ConnectionMSG:HD onPause isRegistered= " + isRegistered);
        if (isRegistered) {
            unregisterReceiver(mReceiver);
            isRegistered = false;
        }
        manualView.uninitSensor();
        Dbug.i(TAG, "SwitchTest ControlActivity onPause End");

    }

    /**
     * Unregisters the listeners added in onCreate, stops the download service, releases the player
     * and thumbnail, clears every handler, ends sendThread and closes both UDP links.
     */
    @Override
    protected void onDestroy() {
        Dbug.i(TAG, "SwitchTest ControlActivity onDestroy Start");

        ProtocolOfQZ.getInstance().unregisterListener(onUSBCallBack);
        ProtocolOfQZ.getInstance().unregisterProtocolListener();
        ProtocolOfQZ.getInstance().unregisterGpsListener();
        closeBleRts();
        StreamingCtrlManager.getInstance().unregisterGpsListener();
        StreamingCtrlManager.getInstance().unregisterOnReadInfoCallback();
        WatchManager.getInstance().getBluetoothHelper().removeBluetoothEventListener(mEventListener);

        stopService(new Intent(this, HttpDownloadService.class));
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        followPalm = false;
        palmVideo = false;
        isOnPause = false;
        releasePlayer();

        if (bmpThumb != null) {
            bmpThumb.recycle();
            bmpThumb = null;
        }
        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }
        if (rcHandler != null) {
            rcHandler.removeCallbacksAndMessages(null);
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }

        if (isRecordPrepared && mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        // Quitting the looper ends sendThread; queued rcRunnable and handlerCallback work was
        // removed just above.
        sendThread.getLooper().quit();
        sendThread.quit();
        closeGpsUdp();
        closeUdpVideo();
        super.onDestroy();
        Dbug.i(TAG, "SwitchTest ControlActivity onDestroy END");
    }

    /**
     * 切换摄像头
     */
    void switchCamera(View v) {
        // Refused in follow modes, without a connection, without a rear camera (camera_num below 2
        // for PLANE_TYPE 2) or in VR. PLANE_TYPE 2 switches through the UDP client, 3 through BLE
        // and others through switchCameraRunnable.
        if (followFBMode) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        if (followPalm) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        if (!mApplication.getConncetion()) {
            ToastUtils.show(R.string.pair_txt);
            return;
        }
        hd_ac.setImageResource(R.color.black);
        if (MainApplication.PLANE_TYPE == 2) {
            if (mApplication.getDeviceDesc().getCamera_num() < 2) {
                ToastUtils.show(R.string.no_rearCamera);
                return;
            }
        } else {
            if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                ToastUtils.show(R.string.no_rearCamera);
                return;
            }
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        mRectView.setVisibility(View.GONE);
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        palm_follow.setImageResource(R.drawable.bg_palm);
        mFuncNUm = -1;
        if (MainApplication.PLANE_TYPE == 2) {
            if (clientGPS != null)
                clientGPS.swRearRts();
        } else if (MainApplication.PLANE_TYPE == 3) {
            StreamingCtrlManager.getInstance().switchCamera();
        } else {
            if (mHandler != null)
                mHandler.post(switchCameraRunnable);
        }
    }

    /**
     * portrait_camera_state 2 leaves the orientation alone, and 0 leaves the stream alone.
     * Otherwise the requested orientation flips and, with a portrait camera, the stream closes to
     * reopen either the main stream (isSwitchCamera) or the second one (isOpenSecondCamera). Line
     * drawing always ends.
     */
    void rotationBtnClick(View view) {

        if (mApplication.getDeviceDesc().getPortrait_camera_state() != 2) {
            if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isSecondCamera = false;
            }
        }
        if (mApplication.getDeviceDesc().getPortrait_camera_state() != 0) {
            if (isSecondCamera) {
                con_rotation.setImageResource(R.drawable.btn_qiehuan_p);
                mApplication.getDeviceSettingInfo().setCameraType(0);
                isSwitchCamera = true;
                closeRTS(5);
                isSecondCamera = false;
                isOpenSecondCamera = false;
            } else {
                con_rotation.setImageResource(R.drawable.btn_qiehuan_p_pre);
                isOpenSecondCamera = true;
                closeRTS(6);
                isSecondCamera = true;
            }
        }
        drawline = false;
        manualView.setDrawLineEnable(false);
        con_drawline.setImageResource(R.drawable.bg_trail);
    }

    /**
     * vr模式切换
     */
    void vr(View view) {

        // Refused without a connection, with the fixed stream or on camera 1; palm follow is
        // turned off first. Entering VR blacks the background, closes PTZ, resets the transform
        // and uses screen mode 1. Leaving restores aspect and screen mode for the orientation and
        // camera.
        if (!mApplication.getConncetion()) {
            ToastUtils.show(R.string.pair_txt);
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        if (followPalm) {
            setPalmFollow(null);
        }

        isVr = !isVr;
        if (!isVr) {
            video_layout.setBackgroundColor(getResources().getColor(R.color.tranlate, getTheme()));
            if (isPortrait) {
                if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1)
                    (mStreamView1).setAspectRatio(3);
                else
                    mStreamView1.setAspectRatio(0);
                mStreamView1.setScreenMode(0);

            } else {
                if (mApplication.getDeviceDesc().getForward_rotation() == 90) {
                    (mStreamView1).setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                } else {
                    if (dataWidth == dataHeight) {
                        (mStreamView1).setAspectRatio(3);
                        mStreamView1.setScreenMode(3);
                    } else {
                        (mStreamView1).setAspectRatio(3);
                        mStreamView1.setScreenMode(0);
                    }
                }
            }

            mStreamView1.invalidate();
            visibleView(false);
        } else {
            video_layout.setBackgroundColor(getResources().getColor(R.color.black, getTheme()));
            (mStreamView1).setBackground(null);
            (mStreamView1).setAspectRatio(3);
            (mStreamView1).invalidate();
            hd_ac.setImageResource(R.color.black);
            videoAngle = 0;
            if (isShowPtz)
                showPtz();
            resetRS();
            (mStreamView1).setScreenMode(1);
        }
        mRectView.setVR(isVr, MainApplication.screenWidth, MainApplication.screenHeight);
    }

    /**
     * The centre roll button does the same as the roll button.
     */
    void roll_center(View v) {
        roll(v);
    }

    void roll(View view) {
        // Turns the roll check on and shows the pressed icons; holdRunnable turns it off 4 s
        // later.
        if (!mApplication.getConncetion())
            return;
        mProtocolBase.setRollCheckEnabled(true);
        rollView.setImageResource(R.drawable.bg_roll_press);
        con_roll_center.setImageResource(R.drawable.bg_roll_press);
        mHandler.postDelayed(holdRunnable, 4000);
    }

    void retrun(View view) {
        // Sends return home and shows its icon; holdRunnable clears the flags 1 s later.
        if (!mApplication.getConncetion())
            return;
        mProtocolBase.rth();

        con_return.setImageResource(R.drawable.btn_return_home);
        mHandler.removeCallbacks(holdRunnable);
        mHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * 选择模式
     */
    void chooseMode(View view) {
        // Toggles face (1) and body (2) follow. A running body detector only switches mode;
        // otherwise setDetector starts detection, or stops it when it is already running in
        // another state.
        if (!isPlayingAll())
            return;
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        followFaceMode = !followFaceMode;
        if (followFaceMode) {
            con_face.setImageResource(R.drawable.bg_face);
            followMode = 1;
        } else {
            con_face.setImageResource(R.drawable.bg_body);
            followMode = 2;
        }
        if (detectorThread != null && detectorThread.isRunning() && detectorThread.isBody()) {
            detectorThread.init(followMode);
            return;
        }
        setDetector(followMode, true);
    }

    /**
     * Refused without playback, with the fixed stream or on camera 1. Turning on ends palm follow
     * and starts gesture photos; turning off stops detection.
     */
    void openPalmVideo(View view) {
        if (!isPlayingAll())
            return;
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        setRectView();
        palmVideo = !palmVideo;
        palm_follow.setImageResource(R.drawable.bg_palm);
        followPalm = false;
        if (palmVideo) {
            mFuncNUm = 2;
            mRectView.setLines(true);
            open_palmVideo.setImageResource(R.drawable.bg_palm1_press);
            mRectView.setVisibility(View.VISIBLE);
            startPalmVideo();

        } else {
            mFuncNUm = -1;
            mRectView.setVisibility(View.GONE);
            open_palmVideo.setImageResource(R.drawable.bg_palm1);
            stopDeteThread();
        }
    }

    /**
     * Also refused while drawing and in VR. Turning on tells the protocol to follow, resets the
     * view and closes PTZ; turning off stops detection.
     */
    void setPalmFollow(View view) {
        if (!isPlayingAll()) {
            return;
        }
        if (drawline) {
            ToastUtils.show(R.string.huaxian);
            return;
        }
        if (isFix) {
            ToastUtils.show(R.string.pipNotHbf);
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        setRectView();
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        palmVideo = false;
        followPalm = !followPalm;
        if (!followPalm) {
            mFuncNUm = -1;
            mProtocolBase.setPalmFollow(false);
            mRectView.setVisibility(View.GONE);
            palm_follow.setImageResource(R.drawable.bg_palm);
            stopDeteThread();
        } else {
            mProtocolBase.setPalmFollow(true);
            mRectView.setLines(false);
            palm_follow.setImageResource(R.drawable.bg_palm_pre);
            mFuncNUm = 6;
            mRectView.setVisibility(View.VISIBLE);
            startPalmFollow();
            resetRS();
            if (isShowPtz)
                showPtz();
        }
    }

    /**
     * Connects a media scanner once so both scans of the camera folder run, then opens the album.
     */
    private void openAlbum(View view) {
        if (mMediaScannerConnection == null) {
            mMediaScannerConnection = new MediaScannerConnection(HDManualCtrlActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    FileUtil.scanFile(mMediaScannerConnection, AppUtils.getCameraPath(), false);
                    FileUtil.scanFile(mMediaScannerConnection, AppUtils.getCameraPath(), true);
                }

                @Override
                public void onScanCompleted(String s, Uri uri) { }
            });
        }
        if (!mMediaScannerConnection.isConnected())
            mMediaScannerConnection.connect();

        AlbumListActivity.start(this, true);
    }

    /**
     * Swaps the flight controls for the MV controls and sets RenderImageThread's static flags.
     * Leaving restores them, and the PTZ button too unless the menu is open.
     */
    private void visibleMusic(boolean ischecked) {
        if (ischecked) {
            if (mApplication.getConncetion())
                hd_ac.setImageResource(R.color.black);
            if (isRoker) {
                con_hide.setImageResource(R.drawable.mv_game_pre);
            } else {
                con_hide.setImageResource(R.drawable.mv_game);
            }

            RenderImageThread.iSMVmode = true;
            RenderImageThread.isRev = true;
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.INVISIBLE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.INVISIBLE);
            switchCamera2.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.INVISIBLE);
            con_music.setVisibility(View.INVISIBLE);
            con_backc.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);

            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            bat_warnning.setVisibility(View.INVISIBLE);
        } else {
            RenderImageThread.iSMVmode = false;
            RenderImageThread.isRev = false;
            hd_ac.setImageResource(R.color.black);
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);

            con_rockercon.setVisibility(View.VISIBLE);

            con_music.setVisibility(View.VISIBLE);
            con_backc.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);

            con_music_select.setVisibility(View.INVISIBLE);
            tvMusicName.setVisibility(View.INVISIBLE);
            con_rotate.setVisibility(View.GONE);
            if (!menuShow) {
                if (!isMVMode)
                    ptz_layout.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Refused on the rear camera without flip support and with the fixed stream. PLANE_TYPE 2 and
	 * 3 flip at once; others request the flip and wait for FLIGHT_FLIP.
	 */
	void hdRev(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		if (isVga && !isFix && !mApplication.getDeviceDesc().isRear_flip_state()) {
			ToastUtils.show(R.string.rear_cmarea);
			return;
		}
		if (isFix) {
			ToastUtils.show(R.string.pipNotHbf);
			return;
		}
		if (MainApplication.PLANE_TYPE == 2) {
			if (clientGPS != null) {
				clientGPS.revRts();
			}
			return;
		}
		if (MainApplication.PLANE_TYPE == 3) {
			StreamingCtrlManager.getInstance().sendCustomCommand(ProtocolOfQZ.getInstance().revRts(), false);
			return;
		}
		clickButton = true;
		DeviceClientCmd.getInstance().requstFlip();
	}

	/**
	 * Toggles headless mode; devices whose Headness_Cmd_10 is 0 also get the old command.
	 */
	void onHead(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		nohead = !nohead;
		mProtocolBase.noHead(nohead);
		if (mApplication.getDeviceDesc().getHeadness_Cmd_10() == 0) {
			mProtocolBase.noHead_old(nohead);
		}
		if (nohead) {
			onhead.setImageResource(R.drawable.btn_headless_mode_pre);
		} else {
			onhead.setImageResource(R.drawable.btn_headless_mode);
		}
	}

	/**
	 * The menu cannot open in body follow.
	 */
	void setMenu(View v) {
		Dbug.i("连接test", "isConnected - " + ClientManager.getClient().isConnected());
		if (followFBMode) {
			menuShow = false;
			return;
		}
		menuShow = !menuShow;
		if (menuShow) {
			showMenu();
		} else {
			hideMenu();
		}
	}

	/**
	 * Requests one-key takeoff and swaps the takeoff and land buttons; holdRunnable clears the
	 * flags 1 s later.
	 */
	void takeoff(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		SoundPoolHelper.getInstance().playVoice(5);
		if (!isRoker) {
			ToastUtils.show(R.string.cali_msg);
		}
		canLand = true;
		mProtocolBase.setOneKeyFly(true);
		con_takeoff.setVisibility(View.GONE);
		con_land.setVisibility(View.VISIBLE);
		mHandler.removeCallbacks(holdRunnable);
		mHandler.postDelayed(holdRunnable, 1000);
	}

	/**
	 * Requests one-key landing and swaps the buttons back; holdRunnable clears the flags 1 s
	 * later.
	 */
	void land(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		SoundPoolHelper.getInstance().playVoice(4);
		if (!isRoker) {
			ToastUtils.show(R.string.cali_msg);
		}
		canLand = false;
		mProtocolBase.setOneKeyDown(true);
		con_takeoff.setVisibility(View.VISIBLE);
		con_land.setVisibility(View.GONE);
		mHandler.removeCallbacks(holdRunnable);
		mHandler.postDelayed(holdRunnable, 1000);
	}

	// 飞行模式改变
	void setMode(View v) {
		// Refused without playback, with the fixed stream, in VR, on camera 1 or while drawing.
		// Palm modes are turned off first, and a 1000 ms double-click guard protects the toggle.
		// Leaving plain flight asks through MasterHelpDialog; body follow starts only if it is
		// confirmed, and cancelling restores plain flight.
		if (!isPlayingAll()) {
			return;
		}
		if (isFix) {
			ToastUtils.show(R.string.pipNotHbf);
			return;
		}
		if (isVr) {
			ToastUtils.show(R.string.VRMode);
			return;
		}
		if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
			ToastUtils.show(R.string.isrear);
			return;
		}
		if (drawline) {
			ToastUtils.show(R.string.huaxian);
			return;
		}
		setRectView();
		if (followPalm) {
			setPalmFollow(null);
		}
		if (palmVideo) {
			openPalmVideo(null);
		}
		if (!AppUtils.isFastDoubleClick(1000)) {
			flyMode = !flyMode;
			if (flyMode) {
				followFBMode = false;
				mRectView.setVisibility(View.GONE);
				btn_speed.setVisibility(View.VISIBLE);
				con_stop.setVisibility(View.VISIBLE);
				con_music.setVisibility(View.VISIBLE);
				con_face.setVisibility(View.GONE);
				mProtocolBase.setFollow(false);
				followPalm = false;
				palmVideo = false;
				rokerOn();
				mFuncNUm = -1;
				stopDeteThread();
			} else {
				new MasterHelpDialog(this, new MasterHelpDialog.DeleteDialogListener() {
					@Override
					public void on_delete_dialog_listener(boolean state) {
						if (state) {
							if (isShowPtz) {
								showPtz();
							}
							btn_speed.setVisibility(View.INVISIBLE);
							mRectView.setLines(false);
							con_music.setVisibility(View.GONE);
							btn_speed.setVisibility(View.INVISIBLE);
							con_face.setVisibility(View.VISIBLE);
							rokerOff();
							hideMenu();
							menuShow = false;
							followFaceMode = false;
							palmVideo = false;
							con_menu.setVisibility(View.INVISIBLE);
							return_control.setVisibility(View.VISIBLE);
							con_music.setVisibility(View.GONE);
							followMode = 2;
							startVisionFollow(followMode);
							resetRS();
							mFuncNUm = 4;
							followFBMode = true;
						} else {
							flyMode = true;
							followFBMode = false;
						}
					}
				}).show();
			}
		}

	}

	/**
	 * Sends calibration and keeps commands sending until holdRunnable runs 900 ms later.
	 */
	void calibration(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		calibration.setImageResource(R.drawable.calibra_nomall_pre);
		mProtocolBase.calibration();
		mProtocolBase.setSendCmd(true);
		mHandler.postDelayed(holdRunnable, 900);

	}

	/**
	 * Only with the fixed stream: swaps the shown camera at 1280 x 720 and sets the camera type to
	 * match.
	 */
	void changeFix(View v) {
		if (isFix) {
			isFrontCamera = !isFrontCamera;
			DeviceClientCmd.getInstance().changeFixRTS(getRtsFormat(), 1280,
					720, getVideoRate(0), getSampleRate(0), new SendResponse() {
						@Override
						public void onResponse(Integer integer) {
						}
					});
			if (isFrontCamera) {
				mApplication.getDeviceSettingInfo().setCameraType(0);
			} else {
				mApplication.getDeviceSettingInfo().setCameraType(1);
			}
		}
	}

	/**
	 * Refused in portrait and within the 800 ms guard. Palm modes are turned off, while body
	 * follow and VR refuse. When not playing the close acts as a switch; when playing chooseFix
	 * flips, and the close reply reopens with or without the fixed stream.
	 */
	void openFix(View v) {
		if (isPortrait) {
			ToastUtils.show(R.string.func_msg_warn);
			return;
		}
		if (!AppUtils.isFastDoubleClick(800)) {
			if (palmVideo) {
				openPalmVideo(null);
			}
			if (followPalm) {
				setPalmFollow(null);
			}
			if (followFBMode) {
				ToastUtils.show(R.string.ismastermode);
				return;
			}
			if (isVr) {
				ToastUtils.show(R.string.VRMode);
				return;
			}
			if (!isPlaying()) {
				isSwitchCamera = true;
				closeRTS(7);
				isFrontCamera = true;
			} else {
				chooseFix = !chooseFix;
				closeRTS(7);
				isFrontCamera = true;
			}
		}
	}

	// 摇杆开关
	void rockercon(View v) {
		// Refused in portrait or while drawing; leaving palm follow also restores the menu and
		// music buttons. Turning the sticks on restarts the control loop 200 ms later.
		if (isPortrait) {
			ToastUtils.show(R.string.func_msg_warn);
			return;
		}
		if (drawline) {
			ToastUtils.show(R.string.lineMode);
			return;
		}
		if (followPalm) {
			setPalmFollow(null);
			return_control.setVisibility(View.GONE);
			con_menu.setVisibility(View.VISIBLE);
			con_music.setVisibility(View.VISIBLE);
		}
		isRoker = !isRoker;
		if (isRoker) {
			sendHandler.postDelayed(rcRunnable, 200);
			rokerOn();
		} else {
			rokerOff();
		}
	}

	/**
	 * Trim buttons appear only with a connection: for PLANE_TYPE 2 with fewer than two cameras,
	 * otherwise without a rear view or without rear switching.
	 */
	public void rokerOn() {
		mProtocolBase.setRockerSend(true);
		con_stop.setVisibility(View.VISIBLE);
		if (MainApplication.PLANE_TYPE == 2) {
			if (mApplication.getDeviceDesc().getCamera_num() < 2
					&& mApplication.getConncetion()) {
				ll_trim.setVisibility(View.VISIBLE);
				trim1.setVisibility(View.VISIBLE);
				trim2.setVisibility(View.VISIBLE);
				trim3.setVisibility(View.VISIBLE);
			}
		} else if (!mApplication.getDeviceSettingInfo().isExistRearView()
				|| !mApplication.getDeviceDesc().isSwitch_rear_state()) {
			if (mApplication.getConncetion()) {
				ll_trim.setVisibility(View.VISIBLE);
				trim1.setVisibility(View.VISIBLE);
				trim2.setVisibility(View.VISIBLE);
				trim3.setVisibility(View.VISIBLE);
			}
		}
		showFlyMode();
		con_rockercon.setImageResource(R.drawable.off);
		con_hide.setImageResource(R.drawable.mv_game_pre);
		manualView.setHold(!isHold);
		if (!isHold) {// 飞机一直不回中
			mProtocolBase.setChannel3(0);
		} else {
			mProtocolBase.setChannel3(128);
		}
	}

	/**
	 * Stops stick sending and hides the stick, trim and stop controls.
	 */
	public void rokerOff() {
		mProtocolBase.setRockerSend(false);
		sendNull = 0;
		con_stop.setVisibility(View.INVISIBLE);
		con_roll_center.setVisibility(View.INVISIBLE);
		trim3.setVisibility(View.INVISIBLE);
		trim4.setVisibility(View.INVISIBLE);
		ll_trim.setVisibility(View.INVISIBLE);
		hideFlyMode();
		con_rockercon.setImageResource(R.drawable.on);
		con_hide.setImageResource(R.drawable.mv_game);
	}

	// 画线模式
	void drawline(View v) {
		// Refused in portrait or while detection runs. On: speed level 2, sticks on, motion off,
		// control loop 500 ms later, and the stick view accepts drawn paths. Off: the saved speed
		// and sticks come back and all channels are recentred through workHandler.
		if (isPortrait) {
			ToastUtils.show(R.string.func_msg_warn);
			return;
		}
		if (detectorThread != null && detectorThread.isRunning()) {
			ToastUtils.show(R.string.func_msg_warn);
			return;
		}
		drawline = !drawline;
		if (drawline) {
			mProtocolBase.setLocalSpeed(2);
			if (!isRoker) {
				isRoker = true;
			}
			if (isMotion) {
				manualView.setMotionPress(false);
			}
			sendHandler.removeCallbacks(rcRunnable);
			sendHandler.postDelayed(rcRunnable, 500);
			hideFlyMode();
			manualView.setRight(rightmode);
			manualViewInit();
			manualView.setVisibility(View.VISIBLE);
			manualView.setDrawLineEnable(drawline);
			con_drawline.setImageResource(R.drawable.bg_trail_pre);
			mFuncNUm = 10;
			manualView.setPosi();
			mProtocolBase.setRockerSend(true);
			zhongliBtn.setImageResource(R.drawable.bg_motion);
			isMotion = false;
			isMotionEnable = false;
		} else {
			mProtocolBase.setLocalSpeed(mSpeed);
			if (isRoker) {
				rokerOn();
			}
			manualView.setDrawLineEnable(drawline);
			con_drawline.setImageResource(R.drawable.bg_trail);
			mFuncNUm = -1;
			Message message = new Message();
			message.what = 1;
			message.arg1 = 0;
			workHandler.sendMessage(message);
		}

	}

	/**
	 * While recording it stops the recording, closes the stream and finishes 1 s later through
	 * message 11. While the waiting label shows, leaving is refused.
	 */
	void back(View v) {
		if (isRecordPrepared) {
			takeVideo(takevideo);
			closeRTS(8);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mHandler.obtainMessage(11).sendToTarget();
				}
			}, 1000);
			return;
		}
		if (waitting.getVisibility() == View.VISIBLE) {
			ToastUtils.show(R.string.wait_process);
			return;
		}
		finish();
	}

	/**
	 * Sends stop, shows takeoff again and lets holdRunnable clear the flags 1 s later.
	 */
	void stop(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		mProtocolBase.stop();
		con_takeoff.setVisibility(View.VISIBLE);
		con_land.setVisibility(View.GONE);
		mHandler.postDelayed(holdRunnable, 1000);
	}

	/**
	 * Sends the packaged channels as hex in a FLIGHT_CONTROL PUT command over the command client.
	 */
	private void sendControlCmd() {
		SettingCmd cmd = new SettingCmd();
		cmd.setTopic("FLIGHT_CONTROL");
		cmd.setOperation("PUT");
		cmd.setParams("DRONE_DATA", BufChangeHex.toHex(mProtocolBase.packaging()));
		ClientManager.getClient().tryToPut(cmd, sendResponse);
	}

	void takeVideo(View v) {
		// Needs a connection; presses within 800 ms of the last one are dropped.
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		if (!AppUtils.isFastDoubleClick(800)) {
			if (mHandler != null) {
				// Removing pending MSG_TAKE_VIDEO first leaves at most one queued record request.
				mHandler.removeMessages(MSG_TAKE_VIDEO);
				mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
			}
		}
	}

	void takePhoto(View v) {
		// The local save runs 500 ms after the press through MSG_TAKE_PHOTO. The device is asked
		// for its own photo only while the live stream is receiving, and its PHOTO_CTRL reply
		// starts the download.
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		if (!AppUtils.isFastDoubleClick(800) && isPlayingAll()) {
			takeTestPhoto = true;
			if (mHandler != null) {
				mHandler.removeMessages(MSG_TAKE_PHOTO);
				mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO, 500);
			}
			if (isPlaying()) {
				ClientManager.getClient().tryToTakePhoto(new SendResponse() {
					@Override
					public void onResponse(Integer integer) {
						if (integer != 1) {
							Dbug.i(TAG, "ConnectionMSG:tryToTakePhoto - failed");
							return;
						}
						Dbug.i(TAG,
								"ConnectionMSG:tryToTakePhoto - success :" + ClientManager.getClient().isConnected());
					}
				});
			}
		}
	}

	/**
	 * Cycles the level 1, 2, 0 and back, and mSpeed always equals the level last sent; e.g. from 1
	 * a press sends 2 and shows btn_speed_100.
	 */
	void speed(View v) {
		if (mSpeed == 0) {
			btn_speed.setImageResource(R.drawable.btn_speed_60);
			setSpeed(1);
			mSpeed++;
		}else if (mSpeed == 1) {
			btn_speed.setImageResource(R.drawable.btn_speed_100);
			setSpeed(2);
			mSpeed++;
		}else if (mSpeed == 2) {
			btn_speed.setImageResource(R.drawable.btn_speed_30);
			setSpeed(0);
			mSpeed = 0;
		}
	}

	/**
	 * The stick view and the protocol get the same level.
	 */
	private void setSpeed(int i) {
		manualView.setSpeed(i);
		mProtocolBase.setLocalSpeed(i);
	}

	/**
	 * Refused in portrait or while drawing. Turning motion on with operationgMode other than 1
	 * puts ManualView in mode 1 and turns the sticks on by hand, while mode 1 uses rokerOn.
	 * Turning off restores the saved mode.
	 */
	void motionBtnClick(View view) {
		if (isPortrait) {
			ToastUtils.show(R.string.func_msg_warn);
			return;
		}
		if (drawline) {
			ToastUtils.show(R.string.huaxian);
			return;
		}
		// 重力控制时把对应一侧的摇杆回中
		if (rightmode) {
			manualView.setLeftRudderPoint(new Point(128, 128));
		} else {
			manualView.setRightRudderPoint(new Point(128, 128));
		}
		screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		isMotion = !isMotion;
		if (isMotion) {
			zhongliBtn.setImageResource(R.drawable.bg_motion_press);
			mFuncNUm = 0;
			if (operationgMode != 1) {
				manualView.setRight(rightmode);
				manualView.setMode(1);
				manualView.setVisibility(View.VISIBLE);
				con_stop.setVisibility(View.VISIBLE);
				if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
					ll_trim.setVisibility(View.VISIBLE);
					trim1.setVisibility(View.VISIBLE);
					trim2.setVisibility(View.VISIBLE);
					trim3.setVisibility(View.VISIBLE);
				}
				isRoker = true;
				mProtocolBase.setRockerSend(true);
				con_rockercon.setImageResource(R.drawable.off);
				con_hide.setImageResource(R.drawable.mv_game_pre);
			} else {
				rokerOn();
			}
		} else {
			zhongliBtn.setImageResource(R.drawable.bg_motion);
			mFuncNUm = -1;
			manualView.setMode(operationgMode);
			rokerOn();
		}
		manualView.setMotionPress(!isMotion);
	}

	/**
	 * Keeps the editor for later trim writes. Defaults are plain flight, the left layout, mode 2,
	 * hold on, no saving and no flip.
	 */
	private void getEditor() {
		SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		flightMode = sharedPreferences.getBoolean("flight", true);
		flyMode = flightMode;
		rightmode = sharedPreferences.getBoolean("right", false);
		operationgMode = sharedPreferences.getInt("operateMode", 2);
		isHold = sharedPreferences.getBoolean("hold_mode", true);
		issave = sharedPreferences.getBoolean("saveparam", false);
		isRev = sharedPreferences.getBoolean("save_rev", false);
	}

	/**
	 * Shows the tip that fits the stick mode; message 29 hides it 3 s later.
	 */
	private void visibleTip() {
		con_tips.setVisibility(View.VISIBLE);
		if (operationgMode == 0) {
			tip_image1.setImageResource(R.mipmap.tips_top);
			tip_text1.setText(R.string.tips1);
		} else if (operationgMode == 1) {
			tip_image1.setImageResource(R.mipmap.tips_top);
			tip_text1.setText(R.string.tips1);
			tip_text3.setVisibility(View.VISIBLE);
		} else if (operationgMode == 2) {
			tip_text1.setVisibility(View.GONE);
			tip_image1.setVisibility(View.GONE);
		} else if (operationgMode == 3) {
			tip_image1.setImageResource(R.mipmap.tips_top3);
			tip_text1.setText(R.string.tips4);
		}
		mHandler.sendEmptyMessageDelayed(29, 3000);
	}

    /**
     * Attaches the trim callbacks, restores saved positions (128 by default) when saving is on,
     * and applies the right-hand layout. Views 3 and 4 both read "trim4".
     */
    private void setTrim() {
        this.trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);


        SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        if (issave) {
            if (this.trim1 != null) {
                this.trim1.setPosition(sharedPreferences.getInt("trim1", 128));
                this.trim2.setPosition(sharedPreferences.getInt("trim2", 128));
                this.trim3.setPosition(sharedPreferences.getInt("trim4", 128));
                this.trim4.setPosition(sharedPreferences.getInt("trim4", 128));
            }
        }
        if (this.rightmode) {
            this.manualView.setRight(true);
        }
    }

    /**
     * Lays out the video for the current rotation. In portrait the menu is the GpsFuncDialog; in
     * landscape the buttons allowed by the device and app flags are shown.
     */
    private void showMenu() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenRotation = display.getRotation();
        if (screenRotation == 0) {
            isPortrait = true;
            if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1) {
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {
                if (mApplication.getDeviceDesc().getPortrait_camera_state() != 1) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(0);
                    mStreamView1.setScreenMode(0);
                }
            }
        } else {
            isPortrait = false;
            if (mApplication.getDeviceDesc().getForward_rotation() == 90) {
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
            } else {
                if (dataWidth == dataHeight) {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(3);
                } else {
                    mStreamView1.setAspectRatio(3);
                    mStreamView1.setScreenMode(0);
                }
            }
        }
        if (isPortrait) {
            showFuncDialog();
        } else {
            if (mApplication.getDeviceDesc().isHeadness_state()) {
                onhead.setVisibility(View.VISIBLE);
            }
            con_drawline.setVisibility(View.VISIBLE);
            if (mApplication.isBodyFollowShow) {
                con_body.setVisibility(View.VISIBLE);
            }
            if (mApplication.isPalmFollowShow) {
                palm_follow.setVisibility(View.VISIBLE);
            }
            if (mApplication.isPanoShow) {
                con_panorama.setVisibility(View.VISIBLE);
            }
            if (mApplication.isGestureShow) {
                open_palmVideo.setVisibility(View.VISIBLE);
            }
            if (mApplication.isBzShow) {
                con_bizhang.setVisibility(View.VISIBLE);
            }
            con_rotation.setVisibility(View.VISIBLE);
            zhongliBtn.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            hd_con_rev.setVisibility(View.VISIBLE);
            if (mApplication.getDeviceDesc().isVr_state()) {
                vr.setVisibility(View.VISIBLE);
            }
            if (mApplication.isLightShow)
                con_light.setVisibility(View.VISIBLE);
            else
                con_light.setVisibility(View.INVISIBLE);

            // The rear-camera buttons depend on camera_num for PLANE_TYPE 2 and on the rear view
            // for other types.
            if (MainApplication.PLANE_TYPE == 2 ?
                    mApplication.getDeviceDesc().getCamera_num() > 1 : mApplication.getDeviceSettingInfo().isExistRearView()) {
                if (mApplication.getDeviceDesc().isSwitch_rear_state()) {
                    switchCamera.setVisibility(View.VISIBLE);
                }
                if (hasFix && mApplication.isPipShow) {
                    con_fix.setVisibility(View.VISIBLE);
                }
                if (MainApplication.getApplication().isRollShow)
                    rollView.setVisibility(View.VISIBLE);
                else
                    rollView.setVisibility(View.GONE);
            } else {
                if (MainApplication.getApplication().isRollShow)
                    rollView.setVisibility(View.VISIBLE);
            }
            bat_warnning.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Dismisses the dialog, hides every menu button and shows PTZ again outside MV mode.
     */
    private void hideMenu() {
        if (gpsFuncDialog != null && gpsFuncDialog.isShowing()) {
            gpsFuncDialog.dismiss();
        }
        menuShow = false;
        con_panorama.setVisibility(View.GONE);
        open_palmVideo.setVisibility(View.GONE);
        con_fix.setVisibility(View.GONE);
        con_body.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        rollView.setVisibility(View.GONE);
        zhongliBtn.setVisibility(View.GONE);
        vr.setVisibility(View.GONE);
        onhead.setVisibility(View.GONE);
        con_return.setVisibility(View.GONE);
        palm_follow.setVisibility(View.GONE);
        hd_con_rev.setVisibility(View.GONE);
        con_drawline.setVisibility(View.GONE);
        if (!isMVMode)
            ptz_layout.setVisibility(View.VISIBLE);
        con_bizhang.setVisibility(View.GONE);
        con_light.setVisibility(View.GONE);
        con_rotation.setVisibility(View.GONE);
    }

    /**
     * 初始化飞行手势操作
     */
    private void initFlyMode() {
        // Sets up the stick view callbacks.
        manualViewInit();
    }

    /**
     * Shows the stick view in the stored mode and starts stick sending; the face button stays
     * visible in body follow.
     */
    private void showFlyMode() {
        if (!followFBMode)
            con_face.setVisibility(View.GONE);
        manualView.setRight(rightmode);
        manualView.setMode(this.operationgMode);
        manualView.setVisibility(View.VISIBLE);
        mProtocolBase.setRockerSend(true);
    }

    /**
     * Hides the stick view and resets the vision and motion icons and mFuncNUm.
     */
    private void hideFlyMode() {
        con_face.setImageResource(R.drawable.bg_body);
        palm_follow.setImageResource(R.drawable.bg_palm);
        mFuncNUm = -1;
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        manualView.setVisibility(View.INVISIBLE);
        zhongliBtn.setImageResource(R.drawable.bg_motion);
        isMotion = false;
        manualView.setMotionPress(true);
    }

    /**
     * Motion control uses the stick opposite the layout: the left one in right mode, the right one
     * otherwise.
     */
    public boolean getMotionReady() {
        if (this.rightmode) {
            return manualView.getLeftMotionReady();
        } else {
            return manualView.getRightMotionReady();
        }
    }

    /**
     * 某些型号的机才有后摄.防止新机型没有后摄的时候显示遥控转换镜头按钮
     */
    private void syncRearCamera() {
        // Runs on the UI thread because updateModeUI and a workHandler task call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean back = mApplication.getDeviceSettingInfo().isExistRearView();
                if (back)
                    return;
                switchCamera.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the library only with permission; the result returns to onActivityResult with request
     * code 10086.
     */
    private void selsectMusic(View view) {//选择音乐
        if (requestPermissionsMusic()) {
            MusicLibraryActivity.startForResult(this, 10086);
        }
    }

    /**
     * 添加新视频到媒体库
     *
     * @param isVideo  是否为视频
     * @param savePath 文件路径
     */
    private void pushData(boolean isVideo, String savePath) {
        // Duration is the reported length in ms divided by 1000. Videos go to record_list and
        // photos to snapshot_list.
        if (savePath != null) {
            File file = new File(savePath);
            if (file.isFile()) {
                String createTime = TimeFormater.formatYMD_HMS(file.lastModified());
                FileInfo info = new FileInfo();
                info.setName(file.getName());
                info.setPath(savePath);
                info.setVideo(isVideo);
                info.setSize(file.length());
                info.setCreateTime(createTime);
                info.setSource(1);
                info.setSelected(false);
                info.setType(1);
                if (isVideo) {
                    info.setDuration((int) (VideoUitls.getDuration(info.getPath())) / 1000);
                    MainApplication.getApplication().record_list.add(info);
                } else {
                    MainApplication.getApplication().snapshot_list.add(info);
                }
                FileUtil.notifyUpdate(this, new File(savePath), "video/mp4");
            }
        }
    }

    /**
     * Ignored while recording. Selecting sets MAX_VID_DURATION from the song, e.g. 185000 ms gives
     * 185 s, and shows the name; clearing resets it to 0.
     */
    private void showOrHideSelectedMuisc(boolean isSelected) {
        if (!isRecordPrepared) {
            if (isSelected) {
                if (song != null) {
                    selectedMusic = true;
                    MAX_VID_DURATION = (song.duration / 1000);
                    tvMusicName.setText(TextUtils.isEmpty(song.songName) ? "" : song.songName);
                    tvMusicName.setSelected(true);
                    tvMusicName.setFocusable(true);
                    if (Build.VERSION.SDK_INT >= 26)
                        tvMusicName.setFocusable(View.FOCUSABLE);
                    ivAddMusic.setVisibility(View.GONE);
                    con_music_select.setVisibility(View.GONE);
                    if (tvMusicName.getVisibility() == View.VISIBLE)
                        ivMusicDel.setVisibility(View.VISIBLE);
                }
            } else {
                selectedMusic = false;
                tvMusicName.setText(R.string.select_music);
                tvMusicName.setFocusable(false);
                MAX_VID_DURATION = 0;
                if (tvMusicName.getVisibility() == View.VISIBLE)
                    con_music_select.setVisibility(View.VISIBLE);
                ivMusicDel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A connection on the first device subnet refreshes the controls. On the second, message 42
     * connects 500 ms later, replacing any pending one.
     */
    @Override
    public void onConnected(WifiInfo connectionInfo) {
        super.onConnected(connectionInfo);
        String deviceIP = mWifiHelper.getConnectedWifiIp();
        if (deviceIP == null || TextUtils.isEmpty(deviceIP))
            return;
        if (deviceIP.contains("192.168.80.")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    visibleView(true);
                }
            });
        } else if (deviceIP.contains("192.168.28.")) {
            mHandler.removeMessages(42);
            mHandler.sendEmptyMessageDelayed(42, 500);
        }
    }

    /**
     * A Wi-Fi error closes the command client and UDP video.
     */
    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        ClientManager.getClient().close();
        closeUdpVideo();

    }

    /**
     * The progress bar counts seconds up to MAX_VID_DURATION, starting from 00:00.
     */
    private void startMusicProcess() {
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        musicProgress.setMax(MAX_VID_DURATION);
        String totalTime = Common.intToTime2(MAX_VID_DURATION);
        total_time.setText("" + totalTime);
        current_time.setText("00:00");
        musicProgress.setProgress(0);
        secondCount = 0;
        frameTotal = 0;
    }

    private void cancelMusicProcess() {
        musicProgress.setVisibility(View.GONE);
        total_time.setVisibility(View.GONE);
        current_time.setVisibility(View.GONE);
    }

    /**
     * Only a song returned for request 10086 is used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 10086) {
                if (data != null) {
                    Parcelable parcelable = data.getParcelableExtra("data");
                    if (parcelable != null) {
                        song = (Song) parcelable;
                        showOrHideSelectedMuisc(true);
                    }
                }
            }
        }
    }

    /**
     * Builds a photo path and queues the download only when no file by that name exists.
     */
    private void download(FileInfo fileInfo) {
        if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
            downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH, AppUtils.checkCameraDir(fileInfo), "Download", null);
        }
        String SDCardPath = PathUtil.VERSION_PATH + File.separator + AppUtils.getLocalPhotoName("te");
        boolean exist = AppUtils.checkFileExist(SDCardPath);
        if (!exist) {
            downloadFileInfo = fileInfo;
            fileOp = 163;
            handlerTaskList(false, SDCardPath);
        }
    }

    /**
     * Restarts the task thread if it is missing or interrupted, then queues the file with its op
     * code and save path.
     */
    private void handlerTaskList(boolean result, String path) {
        if (photoTask == null || photoTask.isInterrupted()) {
            Dbug.i("handlerTask", "handlerTaskList-null: ");
            photoTask = new MediaTask(this, "photo_task");
            photoTask.setUIHandler(mHandler);
            photoTask.start();
        }
        if (downloadFileInfo != null) {
            if (photoTask != null) {
                MediaTaskInfo info = new MediaTaskInfo();
                info.setInfo(downloadFileInfo);
                info.setOp(fileOp);
                photoTask.setSavePath(path);
                photoTask.tryToStartTask(info);
            }
        }
    }

    /**
     * Deletes a partly downloaded copy of the first selected file.
     */
    private void cancelLoading() {
        if (selectedList != null && selectedList.size() > 0) {
            FileInfo fileInfo = selectedList.get(0);
            if (mApplication.getUUID() != null && TextUtils.isEmpty(downloadDir)) {
                downloadDir = AppUtils.splicingFilePath(PathUtil.VERSION_PATH,
                        AppUtils.checkCameraDir(fileInfo), "Download", null);
            }
            String path = downloadDir + File.separator + AppUtils.getDownloadFilename(fileInfo);
            if (AppUtils.checkFileExist(path)) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Dispatches by view id; the music, rotate, filter and PTZ buttons carry their own checks
     * here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.con_backc) {
            back(v);
        } else if (id == R.id.con_stop) {
            stop(v);
        } else if (id == R.id.con_takephoto) {
            takePhoto(v);
        } else if (id == R.id.con_video) {
            takeVideo(v);
        } else if (id == R.id.con_speed) {
            speed(v);
        } else if (id == R.id.con_zhongli) {
            motionBtnClick(v);
        } else if (id == R.id.con_drawline) {
            drawline(v);
        } else if (id == R.id.con_rockercon) {
            rockercon(v);
        } else if (id == R.id.con_fix) {
            openFix(v);
        } else if (id == R.id.change_fix) {
            changeFix(v);
        } else if (id == R.id.con_calibration) {
            calibration(v);
        } else if (id == R.id.con_land) {
            land(v);
        } else if (id == R.id.con_takeoff) {
            takeoff(v);
        } else if (id == R.id.con_menu) {
            setMenu(v);
        } else if (id == R.id.con_nohead) {
            onHead(v);
        } else if (id == R.id.hd_con_rev) {
            hdRev(v);
        } else if (id == R.id.con_palm_follow) {
            setPalmFollow(v);
        } else if (id == R.id.con_palm) {
            openPalmVideo(v);
        } else if (id == R.id.con_face) {
            chooseMode(v);
        } else if (id == R.id.con_return) {
            retrun(v);
        } else if (id == R.id.con_roll) {
            roll(v);
        } else if (id == R.id.con_roll_center) {
            roll_center(v);
        } else if (id == R.id.con_vr) {
            vr(v);
        } else if (id == R.id.con_rotation) {
            rotationBtnClick(v);
        } else if (id == R.id.hd_con_vga || id == R.id.hd_con_vga2) {
            switchCamera(v);
        } else if (id == R.id.con_panorama) {
            pano();
        } else if (id == R.id.ptz || id == R.id.ptz_picture) {
            if (isVr) {
                ToastUtils.show(R.string.VRMode);
                return;
            }
            showPtz();
        } else if (id == R.id.con_music) {
            // Music mode is refused at the 1920 stream size, while drawing, in VR and while
            // recording.
            if (MainApplication.STREAM_SIZE == 1920) {
                ToastUtils.show(R.string.nosupport);
                return;
            }
            if (drawline) {
                ToastUtils.show(R.string.lineMode);
                return;
            }
            if (isVr) {
                ToastUtils.show(R.string.VRMode);
                return;
            }
            if (!isRecordPrepared) {
                isMVMode = true;
                visibleMusic(true);
            }
        } else if (id == R.id.con_return_control) {
            isMVMode = false;
            returnCtrl();
        } else if (id == R.id.con_rotate) {
            // Rotation and filters need hasReadPixel.
            if (!MainApplication.hasReadPixel) {
                ToastUtils.show(R.string.recordtip);
                return;
            }
            if (isPortrait) {
                ToastUtils.show(R.string.func_msg_warn);
                return;
            }
            if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                ToastUtils.show(R.string.isrear);
                return;
            }
            setRotate();
        } else if (id == R.id.con_filter) {
            if (!MainApplication.hasReadPixel) {
                ToastUtils.show(R.string.recordtip);
                return;
            }
            new RenderDialog(this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
                @Override
                public void onFilteSuccess(int filterNum) {
                    filterNumber = filterNum;
                    if (filterNumber != 0) {
                        con_filter.setImageResource(R.drawable.bg_filter_select_press);
                    } else {
                        con_filter.setImageResource(R.drawable.bg_filter_select);
                    }
                    mStreamView1.setFilter(filterNumber);
                }

                @Override
                public void onSplitSuccess(int splitNum) {
                    splitNumber = splitNum;
                }
            }).show();
        } else if (id == R.id.con_hide) {
            rockercon(null);
        } else if (id == R.id.con_body) {
            setMode(null);
        } else if (id == R.id.con_file1 || id == R.id.con_file) {
            openAlbum(v);
        } else if (id == R.id.tv_music_name || id == R.id.iv_add_music) {
            selsectMusic(null);
        } else if (id == R.id.con_music_select) {
            if (selectedMusic) {
                showOrHideSelectedMuisc(false);
            }
        } else if (id == R.id.iv_music_del) {
            showOrHideSelectedMuisc(false);
        } else if (id == R.id.know1 || id == R.id.know) {
            mHandler.removeMessages(29);
            mHandler.sendEmptyMessage(29);
        } else if (id == R.id.con_bizhang) {
            bizhang();
        } else if (id == R.id.con_light) {
            ToastUtils.show(R.string.func_mode_light_tip);
            isLightOn = !isLightOn;
            if (isLightOn) {
                con_light.setImageResource(R.drawable.btn_light_on);
            } else {
                con_light.setImageResource(R.drawable.btn_light_off);
            }
            mProtocolBase.setLightState(isLightOn);
        } else if (id == R.id.video_stab_enable) {
            if (stabThread != null) {
                stabThread.setStabEnable(!stabThread.getStabEnable());
                if (stabThread.getStabEnable()) {
                    video_stab_enable.setText("\u9632\u6296\u5f00\u542f");
                } else {
                    video_stab_enable.setText("\u9632\u6296\u5173\u95ed");
                }
            }
        } else if (id == R.id.video_test_update) {
            // Starts the local download service and sends the device a download URL on this
            // phone's Wi-Fi address.
            startService(new Intent(this, HttpDownloadService.class));
            if (clientGPS != null) {
                String url = "http://" + mWifiHelper.getWifiIP() + ":8080/download";
                clientGPS.updateDev(url);
            }
        }
    }

    private void pano() {
        // Refused without a connection, with the fixed stream, in VR, on the rear stream, while a
        // panorama runs or within 1 s of a click. The dialog takes 0..50, and empty means 25.
        // Confirming starts the control loop, arms capture, sets panoSpeed and starts the first
        // step through message 35 with a 12-tick bar.
        if (!mApplication.getConncetion() || isFix) {
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (isVga) {
            ToastUtils.show(R.string.rear_cmarea);
            return;
        }
        if (panoN > 0 || AppUtils.isFastDoubleClick(1000))
            return;
        EditDialog dialog = new EditDialog(this);
        dialog.setOnclickListener(getString(R.string.cancel), getString(R.string.submit), new EditDialog.OnclickListener() {
            @Override
            public void onNoClick() {
                isPanorama = false;
            }

            @Override
            public void onYesClick(String msg) {
                sendHandler.post(rcRunnable);
                isPanorama = true;
                if (isPanorama) {
                    initVideoC();
                    mVideoCapture.setPano(isPanorama);
                    if (msg.isEmpty()) {
                        msg = "25";
                    }
                    panoSpeed = Integer.parseInt(msg) + 150;
                    mHandler.sendEmptyMessage(35);
                    ToastUtils.show(R.string.pano_tip);
                    showDownload(12);
                } else {
                    if (mVideoCapture != null) {
                        mVideoCapture.setPano(false);
                    }
                    CyvoRo.stitchImageRelease();
                }
                Dbug.i("ggppptime", "onYesClick" + msg + " , " + panoSpeed);
            }
        });
        dialog.setTitle(getString(R.string.pano_camera));
        dialog.setMessage("0 - 50");
        dialog.setDefaultNum("25");
        dialog.setRange(0, 50);
        dialog.show();
    }

    /**
     * Refused on camera 1. Turning on asks for confirmation, then starts the control loop if the
     * sticks are off, runs the detector in mode 3 and turns on OV. Turning off clears all obstacle
     * state and releases the detector.
     */
    private void bizhang() {
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        if (!mBiZhang) {
            NotifyDialog.newInstance(R.string.dialog_warning, R.string.bz_msg, R.string.cancel, R.string.Setting, new NotifyDialog.OnNegativeClickListener() {
                @Override
                public void onClick() {

                }
            }, new NotifyDialog.OnPositiveClickListener() {
                @Override
                public void onClick() {
                    if (!isRoker) {
                        sendHandler.postDelayed(rcRunnable, 200);
                    }
                    mBiZhang = true;
                    followFaceMode = false;
                    palmVideo = false;
                    startDetectionBiZhang();
                    con_bizhang.setImageResource(R.drawable.bizhang_pre);
                    mFuncNUm = 12;
                    mProtocolBase.setOV(true);

                }
            }).show(getSupportFragmentManager(), "switchBz");
        } else {
            mFuncNUm = -1;
            followPalm = false;
            palmVideo = false;
            mBiZhang = false;
            mIsBiZhang = false;
            con_bizhang.setImageResource(R.drawable.bizhang);
            tip_bizhang.setVisibility(View.GONE);
            mProtocolBase.setOV(false);
            startDetectionBiZhang();
        }
    }

    /**
     * Leaves body and palm follow, stops recording and, unless MV mode is still set, also leaves
     * music mode.
     */
    private void returnCtrl() {
        if (followFBMode) {
            setMode(null);
        }
        if (followPalm) {
            setPalmFollow(null);
        }
        if (isRecording || isRecordPrepared) {
            stopLocalRecording();
        }
        if (!isMVMode) {
            cancelMusicFun();
            visibleMusic(false);
        }
    }

    /**
     * Ends the spin, clears MV mode, the song and the filter, and restores the filter icon.
     */
    private void cancelMusicFun() {
        if (isRotate) {
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);
            resetRS();
        }
        isMVMode = false;
        showOrHideSelectedMuisc(false);
        filterNumber = 0;
        splitNumber = 0;
        mStreamView1.setFilter(filterNumber);
        con_filter.setImageResource(R.drawable.bg_filter_select);
    }

    /**
     * Toggles the PTZ view: on zooms to 3x from a zero pan position and shows the pan stick, off
     * clears the renderer transform.
     */
    private void showPtz() {
        IMediaGles mediaGles = mStreamView1.getVideoTextureRenderer();
        isShowPtz = !isShowPtz;
        if (isShowPtz) {
            rudderLessX = 0;
            rudderLessY = 0;
            if (mediaGles instanceof VideoTextureRenderer) {
                ((VideoTextureRenderer) mediaGles).getTouchRenderHelper().setScale(3f, !isRotate);
            } else if (mediaGles instanceof BitmapSurfaceTexture) {
                ((BitmapSurfaceTexture) mediaGles).getTouchRenderHelper().setScale(3f, !isRotate);
            }
            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        } else {
            if (mediaGles instanceof VideoTextureRenderer) {
                ((VideoTextureRenderer) mediaGles).getTouchRenderHelper().reset();
            } else if (mediaGles instanceof BitmapSurfaceTexture) {
                ((BitmapSurfaceTexture) mediaGles).getTouchRenderHelper().reset();
            }
            ptz_picture.setVisibility(View.GONE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Captures the surface size for the angle maths, turns the sticks off, shows the tip once
     * (hidden 3 s later) and resets the transform. Leaving stops the spin.
     */
    private void setRotate() {
        mWidthBase = mStreamView1.getSurfaceWidth();
        mHeightBase = mStreamView1.getSurfaceHeight();
        isRotate = !isRotate;
        if (isRotate) {
            if (isRoker) {

                isRoker = false;
                rokerOff();
                con_hide.setImageResource(R.drawable.mv_game);

            }
            con_rotate.setBackgroundResource(R.drawable.btn_rotate_press);
            if (firstRotate) {
                firstRotate = false;
                mHandler.sendEmptyMessageDelayed(29, 3000);
            }
            resetRS();
        } else {
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);
            resetRS();
        }
    }

    /**
     * Creates the UDP client once with this listener, then starts it toward the device on
     * whichever device subnet this phone is on, and restarts the control loop 200 ms later.
     */
    private void startGpsUdp() {
        String localIp;
        if (clientGPS == null) {
            clientGPS = UDPClientGPS.getInstance();
            clientGPS.registerGpsUdpListener(iGpsListener);
            clientGPS.setUpdate(false);
        }

        localIp = WifiHelper.getLocalIpAddress();

        if (localIp.contains("192.168.80.")) {
            try {

                clientGPS.startGpsUdp(50, "192.168.80.1");
                clientGPS.resume();
                sendHandler.postDelayed(rcRunnable, 200);

            } catch (Exception e) {

            }
        } else if (localIp.contains("192.168.28.")) {
            try {

                clientGPS.startGpsUdp(50, "192.168.28.1");
                clientGPS.resume();
                sendHandler.postDelayed(rcRunnable, 200);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Pauses the UDP client and removes this activity's listener.
     */
    private void closeGpsUdp() {
        if (clientGPS != null) {

            clientGPS.setUpdate(false);
            clientGPS.pause();
            clientGPS.unregisterGpsUdpListener(iGpsListener);
            clientGPS.releaseListener();


        }
    }

    /**
     * Parses RX protocol packets and recurses into any packet that follows in the same buffer.
     */
    private void unpackRXData(byte[] data) {
        if (data == null) {
            return;
        }
        if (data != null && data.length >= 4) {
            int cmdId = BufChangeHex.byteToInt(data[3]);
            switch (cmdId) {
                // Command A0: byte 6 value 1 takes a photo, 2 starts recording and 4 stops it,
                // each only in the matching state.
                case 0xA0:
                    if (data.length < 7) {
                        return;
                    }
                    switch (BufChangeHex.byteToInt(data[6])) {
                        case 1:
                            takePhoto(null);
                            break;
                        case 2:
                            if (!isRecordPrepared) {
                                takeVideo(null);
                            }
                            break;
                        case 4:
                            if (isRecordPrepared) {
                                takeVideo(null);
                            }
                            break;
                    }
                    break;
                case 0x64:
                    // 100
                    if (data.length < 18) {
                        return;
                    }
                    // Byte 4 equal to 0x10 marks the link verified and stores ID bytes 14 to 17.
                    if (0x10 == data[4]) {
                        protocolGPS.verify = true;
                        protocolGPS.rxID0 = data[14];
                        protocolGPS.rxID1 = data[15];
                        protocolGPS.rxID2 = data[16];
                        protocolGPS.rxID3 = data[17];
                        Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  true");
                    } else {
                        protocolGPS.verify = false;
                        Dbug.i("ReceiveDataGps0", "onGpsResult:0x64 100  false");
                    }
                    int hw_Version = BufChangeHex.byteToInt(data[7], data[6]);
                    int checkSum_Version = BufChangeHex.byteToInt(data[9], data[8]);
                    int sw_devVersion = BufChangeHex.byteToInt(data[11], data[10]);
                    String sw = BufChangeHex.toHex(new byte[]{data[13], data[12], data[11], data[10]});
                    Dbug.i("ReceiveDataGps0", "hw_Version= " + hw_Version
                            + ",checkSum_Version= " + checkSum_Version
                            + ",sw_devVersion= " + sw_devVersion
                            + " ,sw= " + sw);
                    protocolGPS.needInitialized = false;
                    protocolGPS.needNormalCmd = false;

                    break;
                case 0x65:
                    //  101
                    protocolGPS.needInitialized = false;
                    protocolGPS.setPlaneData(data);

                    break;
                case 0x66:
                    // 102
                    if (data.length < 7) {
                        return;
                    }
                    switch (BufChangeHex.byteToInt(data[6])) {
                        case 0x10:
                            ToastUtils.show(getString(R.string.calibration));
                            break;
                        case 0x11:
                            ToastUtils.show(getString(R.string.calibration_success));
                            break;
                        case 0x12:
                            ToastUtils.show(getString(R.string.calibration_fail));
                            break;
                    }
                    Dbug.i("ReceiveDataGps0", "onGpsResult:0x66 ");
                    break;
            }
            // Byte 5 is placed before byte 4 for bytesToInt. A packet with payload length n ends
            // at index n + 7, e.g. n 10 gives a header check at indexes 17 and 18.
            if (data.length >= 6) {
                byte dLe_low = data[5];
                byte dLe_hig = data[4];
                byte[] data_LEN = new byte[2];
                data_LEN[0] = dLe_low;
                data_LEN[1] = dLe_hig;
                int dataLength = BufChangeHex.bytesToInt(data_LEN);
                // a following packet starts with the 'F','H' marker right after this one
                int checkIndex = 8 + dataLength - 1;
                if (checkIndex + 1 < data.length
                        && data[checkIndex] == 0x46
                        && data[checkIndex + 1] == 0x48) {
                    Dbug.i(TAG, "unpack data RX dataLength = " + checkIndex);
                    int len = data.length - checkIndex;
                    byte[] realData = new byte[len];
                    System.arraycopy(data, checkIndex, realData, 0, len);
                    unpackRXData(realData);
                }
            }
        }
    }

    /**
     * Attaches the callback that turns rendered output into photos and recordings; the destination
     * size is the saved video size.
     */
    private void initVideoViewRecord(){
        mStreamView1.setVideoDstSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
        mStreamView1.setRecordCallback(new RecordingCallback() {
            @Override

            public void onBuffer(final IntBuffer buffer) {
                // A photo request is served from the next buffer only: the flag is cleared at
                // once, and a worker copies the buffer into a surface-sized bitmap, makes a
                // thumbnail and crops it to the photo size.
                if (isTakeOnMediaPhoto) {
                    isTakeOnMediaPhoto = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Dbug.i(TAG, " 拍照 onBuffer");
                            String pictureName = AppUtils.getLocalPhotoName();
                            String path = AppUtils.getCameraPath() + File.separator + pictureName;
                            Bitmap bitmap = Bitmap.createBitmap(mStreamView1.getSurfaceWidth(), mStreamView1.getSurfaceHeight(), Bitmap.Config.ARGB_8888);
                            IntBuffer mBuffer = buffer.duplicate();
                            mBuffer.rewind();
                            bitmap.copyPixelsFromBuffer(mBuffer);
                            Dbug.i(TAG, "isTakeOnMediaPhoto w=" + bitmap.getWidth() + " ,h=" + bitmap.getHeight());
                            Bitmap temPBitmap;
                            if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state() == 1 || screenRotation == 0) {
                                // 对于后置或者第二个相机是旋转了90度的。
                                // 缩略图按 9:16 比例缩放后旋转 -90 度，得到 16:9
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 144, 256, true);
                                bmpThumb = BitmapUtil.setRotationByC(bmpThumb, -90);
                                temPBitmap = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureHeight, pictureWidth, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, true);
                                pictureName = AppUtils.getLocalPhotoPName();
                                path = AppUtils.getCameraPath() + File.separator + pictureName;
                            } else {
                                bmpThumb = BitmapUtil.getBitmapSizeByC(bitmap, 256, 144, true);
                                temPBitmap = BitmapUtil.adjustBitmapSizeByC(bitmap, pictureWidth, pictureHeight, -pivotoldX, -pivotoldY, (int) videoAngle, videoScale, null, true);
                            }
                            mHandler.sendEmptyMessage(38);
                            boolean savePicture = AppUtils.bitmapToFile(mApplication.getApplicationContext(), temPBitmap, path, pictureName, 99);
                            if (savePicture && !temPBitmap.isRecycled()) {
                                temPBitmap.recycle();
                            }
                            System.gc();
                            FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(path), "image/jpeg");

                        }
                    }).start();
                }
            }

            @Override
            public void onTextureID(int textureId) {
                // While recording, state 0 starts the recorder on the renderer's EGL context with
                // this texture, sized from rVideoWidth and rVideoHeight and swapped for portrait.
                // State 1 passes each new frame with the expected count from frameTotal.
                if (isRecordPrepared) {
                    if (mGlTextureRecorder.getState() == 0) {

                        String filename = REC_PREFIX + "_" + System.currentTimeMillis() + ".mp4";
                        String videoType = PathUtil.DCIM_PATH;
                        IMediaGles mediaGles = mStreamView1.getVideoTextureRenderer();
                        if (isSecondCamera || isPortrait) {
                            //竖屏相机或 竖屏
                            mGlTextureRecorder.setVideoSize(rVideoHeight, rVideoWidth);
                        } else {
                            //横屏
                            mGlTextureRecorder.setVideoSize(rVideoWidth, rVideoHeight);
                        }
                        if (mediaGles != null) {
                            Dbug.i(TAG, "onSizeChange-videoWidthSave= " + mApplication.videoWidthSave + " ,videoHeightSave= " + mApplication.videoHeightSave);

                            try {
                                if (mediaGles instanceof VideoTextureRenderer) {
                                    mGlTextureRecorder.start(((VideoTextureRenderer) mediaGles).getEglContext(), textureId, filename, "DCIM/Camera");
                                } else if (mediaGles instanceof BitmapSurfaceTexture) {
                                    mGlTextureRecorder.start(((BitmapSurfaceTexture) mediaGles).getEglContext(), textureId, filename, "DCIM/Camera");
                                }
                            } catch (Exception e) {
                                Dbug.e(TAG, "Recorder start failed: " + e.getMessage());
                                isRecordPrepared = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(R.string.recordtip);
                                        stopLocalRecording();
                                    }
                                });
                                return;
                            }
                            // The timer starts only when a renderer exists and the recorder
                            // started without an error.
                            startTimer();
                        }
                        frameTotal = 0;
                    } else if (mGlTextureRecorder.getState() == 1) {
                        mGlTextureRecorder.setTextureId(textureId);
                        mGlTextureRecorder.notifyNewFrame();
                        mGlTextureRecorder.updateExpectedFrames(frameTotal);
                    }
                }
            }

            @Override
            public void onError(String Message) {
                // An error containing "failed" shows the record tip; any error stops recording on
                // the UI thread and closes VideoRecord through message 25.
                if (Message.contains("failed")) {
                    ToastUtils.show(R.string.recordtip);
                    waitting.setVisibility(View.GONE);
                }
                if (isRecordPrepared) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopLocalRecording();
                        }
                    });
                }
                if (mHandler != null) mHandler.sendEmptyMessage(25);
            }
        }, false);
    }

    /**
     * Builds the portrait function dialog once. Its types call the same handlers as the landscape
     * buttons, and any type other than -1 clears mFuncNUm first. The availability flags are
     * refreshed on every show, and mFuncNUm is passed to show.
     */
    private void showFuncDialog() {

        if (gpsFuncDialog == null) {
            gpsFuncDialog = new GpsFuncDialog(this, new GpsDialogListener() {
                @Override
                public void on_gps_dialog_listener(int type, int subType) {

                    Dbug.i(TAG, "gpsFuncDialog return= " + type);
                    if (type != -1){
                        mFuncNUm = -1;
                    }
                    switch (type) {
                        case 5:
                            openFix(null);
                            break;
                        case 13://补光
                            ToastUtils.show(R.string.func_mode_light_tip);
                            isLightOn = !isLightOn;
                            if (isLightOn){
                                con_light.setImageResource(R.drawable.btn_light_on);
                            }else {
                                con_light.setImageResource(R.drawable.btn_light_off);
                            }

                            mProtocolBase.setLightState(isLightOn);
                            break;
                        case 3://  主副摄像头
                            if (isSecondCamera && mApplication.getDeviceDesc().getPortrait_camera_state()==1){
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                            switchCamera(null);
                            break;
                        case 7://全景
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            pano();
                            break;
                        case 9://无头模式
                            onHead(null);
                            break;
                        case 4://模式切换
                            setMode(null);
                            break;
                        case 8://VR模式
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            vr(null);
                            break;
                        case 12://避障模式
                            bizhang();
                            break;
                        case 10://视觉巡线
                            drawline(null);
                            break;
                        case 11:
                            hdRev(null);
                            break;
                        case 2:
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            openPalmVideo(null);
                            break;
                        case 6:
                            if (isPortrait){
                                ToastUtils.show(R.string.func_msg_warn);
                                return;
                            }
                            setPalmFollow(null);
                            break;
                        case 14:
                            rotationBtnClick(null);
                            break;
                        case 0:
                            motionBtnClick(null);
                            break;
                    }
                    menuShow = false;

                }
            },1);
        }
        boolean exist;
        if (MainApplication.PLANE_TYPE == 2) {
            exist = mApplication.getDeviceDesc().getCamera_num() > 1;
        } else {
            exist = mApplication.getDeviceSettingInfo().isExistRearView();
        }
        gpsFuncDialog.setRearExit(exist && mApplication.getDeviceDesc().isSwitch_rear_state());
        gpsFuncDialog.setPIPExit(hasFix && mApplication.isPipShow );
        gpsFuncDialog.setPanoExit(mApplication.isPanoShow );
        gpsFuncDialog.setBodyFollowMode(mApplication.isBodyFollowShow );
        gpsFuncDialog.setPalmFollowMode(mApplication.isPalmFollowShow );
        gpsFuncDialog.setPalmMode(mApplication.isGestureShow );
        gpsFuncDialog.setBizhangMode(mApplication .isBzShow );
        gpsFuncDialog.setNoHeadMode(mApplication.getDeviceDesc().isHeadness_state());
        gpsFuncDialog.setVRMode(mApplication.getDeviceDesc().isVr_state());
        gpsFuncDialog.setRotationMode(true);
        gpsFuncDialog.show(mFuncNUm);
    }

    /**
     * Closes and drops the UDP video client, stops view rendering and closes the UDP server.
     */
    private void closeUdpVideo() {
        if (udpClientVideo != null) {
            udpClientVideo.closeUdp();
            udpClientVideo.releaseListener();
            udpClientVideo = null;
        }
        mStreamView1.stopRunning(false);
        closeUdpServer();
    }

    @Override
    protected IGpsListener getGpsListener() {
        return iGpsListener;
    }

    /**
     * The first call creates the client and starts it on port 7070. Later calls restart it on the
     * given port if its socket is up, or drop it so the next call builds a new one. The view is
     * then set to 640 x 480, and for PLANE_TYPE 2 the stream is opened.
     */
    @Override
    protected void initUdpVideo(final String ip, final int port) {
        if (udpClientVideo == null) {
            Dbug.i(TAG, "initUdpVideo null");
            if (udpClientVideo == null) {
                udpClientVideo = UDPClientVideo.getInstance();
                udpClientVideo.registerListener(iGpsListenerFrame);
            }
            udpClientVideo.startUdp(ip,7070);
        } else {
            Dbug.i(TAG, "initUdpVideo");
            if (!udpClientVideo.getSocketState()) {
                udpClientVideo = null;
            } else {
                udpClientVideo.startUdp(ip,port);
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStreamView1.initGLSize((int) MainApplication.screenWidth, (int) MainApplication.screenHeight);
                mStreamView1.setGLSize(640 ,480);
                mStreamView1.setAspectRatio(3);
                mStreamView1.setScreenMode(0);
                mStreamView1.setMode(0);
                mStreamView1.setFilter(filterNumber);
                mStreamView1.setFrameRate(getVideoRate(mApplication.getDeviceSettingInfo().getCameraType()));
                if (clientGPS==null) return;
                if (MainApplication.PLANE_TYPE == 2) {
                    clientGPS.openRts();
                }
            }
        });
    }

    /**
     * firstFrame makes the next BLE frame set up the view.
     */
    private void openBleRts(){
        if (BluetoothHelper.getInstance().isConnectedDevice()) {
            firstFrame = true;
            StreamingCtrlManager.getInstance().openRts();
        }
    }

    private void closeBleRts(){
        StreamingCtrlManager.getInstance().closeRts();
    }

    /************************************************************
     *  BLE 相关操作
     ************************************************************/
    private void startScan() {
        // Skips while a scan runs; otherwise scans BLE for 3000 ms.
        if (WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().isScanning()) {
            return;
        }
        boolean isScanning = WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().startBLEScan(3000L);
        Dbug.i(TAG, "Bluetooth startScan >> " + isScanning);
    }

    private void stopScan() {
        WatchManager.getInstance().getBluetoothHelper().getBluetoothOp().stopBLEScan();
    }

    /**
     * Stops scanning before connecting.
     */
    private void connectBleDevice(ScanDevice scanDevice) {
        stopScan();
        WatchManager.getInstance().getBluetoothHelper().connectDevice(scanDevice.getDevice(), scanDevice.getBleScanMessage());

    }

    private void disconnectDevice(BluetoothDevice device) {
        WatchManager.getInstance().getBluetoothHelper().disconnectDevice(device);
    }

    /**
     * Confirming starts the update, with mHandler receiving its progress messages.
     */
    private void showCheckVersionDialog() {
        checkVersionNotifyDialog = NotifyDialog.newInstance(R.string.update_tip_m, R.string.update_version_download,
                R.string.dialog_cancel, R.string.dialog_ok, new NotifyDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick() {
                    }
                }, new NotifyDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick() {
                        OtaService.getInstance().confirmUpdate(mHandler);
                    }
                });
        checkVersionNotifyDialog.show(getSupportFragmentManager(), "checkversionDialog");
    }

    private void showDownloadDialog() {
        downloadNotifyDialog = NotifyDialog.newInstance(R.string.update_tip_m, 2, R.string.downloading_tip);
        downloadNotifyDialog.show(getSupportFragmentManager(), "downloadDialog");
    }

    //OTA 固件升级对话框
    private void showUploadDialog(final String path){
        // Closes the BLE video stream while the upgrade dialog runs, and reopens it if the upgrade
        // is cancelled.
        File file = new File(path);

        if (file.exists()) {
            closeBleRts();
            FirmwareUpgradeBleDialog upgradeDialog = new FirmwareUpgradeBleDialog(this, path, new OperationListener() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(String error) {

                }

                @Override
                public void onCancelled() {
                    openBleRts();
                }
            });
            upgradeDialog.show();
        }
    }

    private void initPlayer(String videoPath) {
    }
}
