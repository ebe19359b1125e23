package com.alrenia.rxdrone;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.Util.protocol.ProtocolBase;
import com.fh.beans.StreamInfo;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.FlyCommand;
import com.fh.util.ProtocolCallback;
import com.fh.util.ToastUtils;
import com.fh.util.ZoomImageThread;
import com.alrenia.widget.AvcEncoder;
import com.alrenia.widget.LeftRockerBgView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.MotionView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.PathView;
import com.alrenia.widget.RectView;
import com.alrenia.widget.RockerBgView;
import com.alrenia.widget.TranRockerBgView;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.CommandManager;
import com.cyvoro.CyvoRo;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
	private static final String TAG = "PreviewActivityTAG";
	private SharedPreferences.Editor editor;
	/**
	 * Zoom scale range is SCALE_MIN (0.2) to SCALE_MAX (4.0), a 20× span.
	 */
	public static final float SCALE_MAX = 4.0f;
	/**
	 * These four message codes are consecutive and must stay distinct from every other what value
	 * handled by the same Handler.
	 */
	private static final int MSG_TAKE_VIDEO = 43968;
	private static final int MSG_TAKE_PHOTO = 43969;
	private static final int MSG_BROWSE_FILE = 43970;
	private static final int MSG_UPDATE_RECORDING_UI = 43971;
	public static long PBStartTime;
	public static long PBStopTime;
	Song song;

	private float pScreenWidth;


	private MotionView motionView;

	private boolean grayFlag;




	public MainApplication mApplication;

	private boolean booleanConnect;



	private static final int DEFAULT_INTERVAL_TIME = 600;

	int time;

	private Bitmap mBitmap;
	private LayoutInflater inflater;
	private AVIStreamer mAVIStreamer;
	private BitmapFactory.Options mOptions;

	private PathView pathview;

	private ManualView manualView;

	TextView current_time, total_time;

	String oldVideoUrl;
	private CommandHub mCommandHub;
	private static final float SCALE_MIN = 0.2f;
	boolean stop;

	private int mState;
	private Handler workHandler;
	private MjpegView mjpegView;
	private MjpegView mjpegView1;
	private boolean nohead;
	private boolean issave;

	private boolean online;// 是否联网
	private boolean isMVMode;
	private boolean palmVideo;
	private boolean isRotate;
	boolean firstRotate;

	private CommandManager mCommandManager;
	private ProtocolBase mProtocolBase;
	private ImageView vr;
	private ImageView con_file;
	private ImageView con_file1;
	private ImageView con_return;
	private ImageView con_menu;

	private RelativeLayout rocker_hide;
	private LinearLayout ll_trim;
	private ImageView calibration;

	private AVPlayer mAVPlayer;

	private boolean drawline;
	private boolean isPanorama;
	private boolean isPanoramaA;
	private float scaleSelf;// 缩放系数
	float maxW, maxH;

	private LinearLayout hide_layout;
	private View ptz;
	private RelativeLayout ptz_layout;
	private ImageView ptz_picture;
	private boolean menuShow;
	private boolean resetRotaton;


	private float initHeight;
	private float initWidth;

	private int degreeSelf;
	boolean shace;
	private long mCurTime;
    private boolean cameraType=true;
	private long mLastTime;
	/**
	 * Index equals the nibble value, so 0xA maps to 'A'. Output is always uppercase.
	 */
	private static final String HEX = "0123456789ABCDEF";
	private int panoSpeed;
	private int panoN;

	private ExecutorService mExecutorService;

	private Handler sendHandler;
	private HandlerThread sendThread;



	private ImageView onhead;

	private Bitmap bmp;


	ImageView tip_image1, tip_image2;
	TextView tip_text1, tip_text2, tip_text3;
	RelativeLayout con_tips, con_tips1;
	private ImageView leftUp, leftDown, rightUp, rightDown;
	private ImageView rightLUp, rightLDown, rightLLeft, rightLRight;
	private ImageView leftRUp, leftRDown, leftRLeft, leftRRight;
	private ImageView con_takeoff;
	private ImageView con_land;
	private ImageView takephoto;
	private ImageView takevideo;
	private Button con_fix;
	private ImageView switchCamera;
	private ImageView switchCamera2;
	private String lastFileName;
	String recordDir;
	private ImageView record_flag;
	private Button leftmotion;
	private Button rightmotion;
	private ImageView motionBtn;
	private ImageView con_filter;
	private ImageView con_drawline;
	ImageView con_panorama;
	private ImageView con_hide;
	private ImageView con_music;
	private boolean arm;
	private ImageView con_arm;
	private RelativeLayout classicRight;
	private RelativeLayout classicLeft;
	private RelativeLayout rightClassicLeft;
	private RelativeLayout rightClassicRight;
	private RockerBgView rightRudder_hide;
	private RockerBgView leftRudder_hide;
	private View left_layout_hide;
	private View right_layout_hide;
	private ImageView mode_layout;
	private ImageView rollView;
	private TranRockerBgView tranRudder;
	private LeftRockerBgView topRudder;
	private int mTransMode = 1;
	private ImageView con_rockercon;
	private boolean isManual = true;
	private View view;
	private float rudderLessX;
	private float rudderLessY;

	private ZoomImageThread mZoomImageThread;
	ProtocolCallback pcb = new ProtocolCallback();

	private RelativeLayout con_stop;

	int mStep;

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB). This is computed in int arithmetic, which
	 * fits below 2^31, so no overflow happens before widening to long.
	 */
	private static final long DEFAULT_VIDEO_SIZE = 100 * 1024 * 1024;
	private boolean isVr;// 虚拟现实

	private double twoPointDistance;
	private double move2CenterDistance;
	private double down2CenterDistance;

	private TextView tvFPS;
	private TextView modeText;
	private PackageInfo info;
	private boolean zoomRecording;
	private boolean flightMode = true;

	private AvcEncoder avcCodec;
	private boolean candete;


	private float xRightEvent;
	private float yRightEvent;
	private float xLeftEvent;
	private float yLeftEvent;

	private SharedPreferences sp;
	/**
	 * The stream, video-save and photo-save sizes all default to 1280×720 until replaced.
	 */
	private int dataWidth = 1280;
	private int dataHeight = 720;
	private int videoSaveWidth = 1280;// 设置的视频保存分辨率
	private int videoSaveHeight = 720;
	private int photoSaveWidth = 1280;// 设置照片保存分辨率
	private int photoSaveHeight = 720;
	private int light = 0;
	private int frameRate = 15;// 视频帧率
	private int noCardRecordMax = 30;// 无卡录像最大录像时间
	private int deviceVideoTime = 0;
	private boolean isVga;// 是否为VGA

	private boolean isViewMode = false;
	private DeviceBroadcastReceiver mReceiver;
	private boolean noCardRecording = false;// 无卡
	private boolean noCardTaking = false;// 无卡下拍照
	private boolean isOpenFlash = false;// 打开关闭闪光灯
	private boolean isCmdSend = false;// 指令是否已发
	private boolean isSelectRTSLevel;// 是否选择码流质量
	private boolean isRTSVoiceOpen = false;// 是否打开rts音频
	private boolean isPhotoStyle = false;// 是否photo风格
	private boolean isVideoTask = false;// 是否为录像任务
	private boolean isPhotoTask = false;// 是否为拍照任务
	private boolean isInitData = false;// 是否初始化
	private boolean is720PFirst = false;// 是否第一次720P码率
	private boolean is25RFirst = false;
	private String deviceRTSize = "0";// 设备RTSize
	private String deviceDefinition = "5";// 设备码率大小
	private int currentSizePosition = 1;// RTSize 选中Position
	private boolean isFill = true;
	private boolean sendData=true;
	private boolean isRecOn = false;
	private int secondCount = 0;

	// Sends the packed control frame every 50 ms while connected
	Runnable rcRunnable = new Runnable() {
		@Override
		public void run() {
			if (online) {
				mCommandHub.sendCommand("3", "0139",toHex(mProtocolBase.packaging()));
			}

			// Reposting from inside run() makes this a fixed-delay loop: the 50 ms starts after
			// the send returns, so a slow send stretches the period.
			sendHandler.postDelayed(rcRunnable, 50);
		}
	};

	/**
	 * Blocks whichever thread runs it for one second before setting shace; on the UI handler that
	 * would freeze the screen for that second. An interrupt is only logged, and shace is still
	 * set.
	 */
	Runnable followRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			shace = true;

		}
	};


	private boolean isFlagShow;
	private boolean mRefreshData;

	View.OnTouchListener viewTouch;

	boolean canLand;

	int downTIme = 0;
	int totalTimeD = 10;
	private int downloadSpeed = 750;

	/**
	 * Each run advances the bar one step. With totalTimeD = 10 and downloadSpeed = 750, it
	 * finishes nine delays (6750 ms) after the first run. downTIme is never reset here, so a
	 * caller must zero it before starting again.
	 */
	Runnable downloadRunnable = new Runnable() {

		@Override
		public void run() {
			downTIme++;
			// Uses >= rather than ==, so a counter that is already past the limit still finishes
			// instead of ticking forever.
			if (downTIme >= totalTimeD) {
				mHandler.removeCallbacks(downloadRunnable);
				download_progress.setVisibility(View.GONE);
				ToastUtils.show(R.string.savesuccess);

				// Removing before posting ensures thumRunnable runs once even if an earlier post
				// is still queued.
				mHandler.removeCallbacks(thumRunnable);
				mHandler.post(thumRunnable);
			} else {
				download_progress.setProgress(downTIme);
				// In panorama mode the loop does not repost, so progress stalls at the current
				// step until something posts downloadRunnable again.
				if (!isPanorama) {
					mHandler.postDelayed(downloadRunnable, downloadSpeed);
				}
			}
		}
	};

	private ImageView gesture_thum;
	private boolean rotationSense = true;
	private boolean scaleSense = false;
	private CyvoRo cyvoRo;
	private boolean yuvtest;

	private double rotationSpeed;
	// Spins and pulses the preview until two full turns are done, then resets it
	private Runnable xuanRunnable = new Runnable() {

		@Override
		public void run() {
			if (rotationSense) {
				// degreeSelf is an int, so the compound assignment truncates. With rotationSpeed
				// 0.5 and degreeSelf 10, the step is 3.5 and the result is (int)13.5 = 13. At
				// rotationSpeed 0, each 60 ms tick turns 2°, so two turns take 360 ticks, about
				// 21.6 s.
				degreeSelf += 2 + rotationSpeed * 3;
			} else {
				degreeSelf -= 2 + rotationSpeed * 3;
			}
			// The animation runs only while the angle is within two full turns either way.
			// Reaching ±720 ends it.
			if (-720 < degreeSelf && degreeSelf < 720) {

				// The scale bounces between about 0.1 and 1.3 in 0.07 steps. It can pass either
				// bound by up to one step before the direction flips, so values near 0.03 or 1.37
				// are possible.
				if (scaleSelf < 0.1) {
					scaleSense = true;
				} else if (scaleSelf > 1.3) {
					scaleSense = false;
				}
				if (scaleSense) {
					scaleSelf += 0.07;
				} else {
					scaleSelf -= 0.07;
				}
				setScaleOfIjk(scaleSelf);
				mjpegView.setRotation(degreeSelf);
				mHandler.postDelayed(xuanRunnable, 60);
			} else if (degreeSelf >= 720) {
				// Clears any duplicate queued tick, then restores the unrotated, unscaled preview
				// so the next run starts from 0°.
				mHandler.removeCallbacks(xuanRunnable);
				degreeSelf = 0;
				mjpegView.setRotation(degreeSelf);
				setScaleOfIjk(1);
			} else if (degreeSelf <= -720) {
				mHandler.removeCallbacks(xuanRunnable);
				degreeSelf = 0;
				mjpegView.setRotation(degreeSelf);
				setScaleOfIjk(1);
			}
		}
	};

	private int isTracker;
	private Handler holdHandler;
	private boolean isHold;

	/**
	 * Drops both protocol flags and puts the calibration, roll and return buttons back to their
	 * normal images, undoing whatever hold state set them.
	 */
	Runnable holdRunnable = new Runnable() {

		@Override
		public void run() {
			mProtocolBase.clearFlag1();
			mProtocolBase.clearFlag2();
			calibration.setImageResource(R.drawable.calibra_nomall);
			rollView.setImageResource(R.drawable.bg_roll_nomall);
			con_return.setImageResource(R.drawable.btn_return_nomall);

		}
	};
	/**
	 * Sets colorG before initOpencvMode(2) and then shows the rectangle overlay and face button.
	 * Keep this order if initOpencvMode comes to depend on the colour.
	 */
	private Runnable masterRunnable = new Runnable() {

		@Override
		public void run() {
			colorG = "R";
			initOpencvMode(2);
			mRectView.setVisibility(View.VISIBLE);
			con_face.setVisibility(View.VISIBLE);

		}
	};
	private boolean hasFix = false;
	/**
	 * The view is detached from the bitmap before recycle(), so it never draws a recycled bitmap.
	 * The null check makes repeated runs harmless.
	 */
	private Runnable thumRunnable = new Runnable() {

		@Override
		public void run() {
			gesture_thum.setImageBitmap(null);
			gesture_thum.setVisibility(View.GONE);
			if (bmp != null) {
				bmp.recycle();
				bmp = null;
			}
		}
	};
	Runnable recFlagThread;

	private RelativeLayout rl_manual;
	private RelativeLayout rl_rec_time;
	private ImageView btn_speed;

	private long aa;
	private long bb;
	private float cBodyWidth;
	private float cPalmWidth;
	private ImageView con_back;
	private ImageView con_body;
	private ImageView con_face;
	private ImageView con_music_select;
	private ImageView con_rev;
	private ImageView con_rotate;
	private DisplayMetrics dm;
	private MyProgressBar download_progress;
	private Handler hRecFlag;
	private Handler hRecTime;
	RelativeLayout h_ac;
	private boolean isRev;
	private ImageView ivMusicDel;
	private View know;
	private View know1;
	private Countdown mCountdown;
	private long mExitTime;
	private ZHThinkjoyGesture mGesture;
	private float mHeightRatio;
	private Mat mMat;
	private Mat mMatGray;
	private MatOfRect mObject;
	private RectView mRectView;
	private float mWidthRatio;
	private SeekBar musicProgress;
	int mvalue;
	private ImageView open_palmVideo;
	private int operationgMode;
	private ImageView palm_follow;
	private ImageView return_control;
	private boolean rightmode;
	private String savePhotoName;
	private String savePhotoPath;
	TextView scale_num;
	private boolean sendFlag;
	private int serialHandle;
	private int speed;
	private MicroTrimView trim1;
	private MicroTrimView trim2;
	private MicroTrimView trim3;
	private MicroTrimView trim4;
	private TextView tvMusicName;
	private TextView tvRecTime;
	private ImageView tv_time;
	TextView waitting;

	private final int MSG_NET_RECONNECT;
	private Handler.Callback handlerCallback;
	private Handler mHandler;
	private int mCount;
	private boolean isNeedZoomImg;
	private int frameCount;
	private int addFrameCount;
	private IActionListener<StreamInfo> mIActionListener;
	private boolean Recording;
	private final LinkedBlockingQueue<byte[]> mBufList;
	private Runnable runnable_save_video;
	private final OnRTStreamListener onRTStreamListener;
	private boolean bFirstFrame_video;
	Lock lock_Gesture;
	List<GestureInfo> mGestureInfos;
	List<Rect> mRects;
	Rect mRect;
	Rect palmRect;
	private boolean mDetectionHand;
	private boolean mDetectionFace;
	private boolean mFirst;
	String color;
	String colorG;
	View.OnTouchListener onRectTouch;
	View.OnTouchListener onRudderLTouch;
	View.OnTouchListener onRudderRTouch;
	private int point_num;
	private float downX;
	private float downY;
	private int mWheelRadius;
	private Handler timeHandler;
	Runnable timerunnable;
	Runnable recTimeThread;
	private final int face_model;
	private final int body_model;
	private final int unknow_model;
	private final int plam_model;
	private final int v_plam_model;
	private boolean flyMode;
	private boolean followPalm;
	private boolean isRoker;
	private int isSpeed;
	boolean isfull;
	private boolean followFaceMode;
	private boolean isRecording;
	private boolean canRecord;
	private MicroTrimView.ICallBack trim1CB;
	private MicroTrimView.ICallBack trim2CB;
	private MicroTrimView.ICallBack trim3CB;
	private MicroTrimView.ICallBack trim4CB;
	private boolean longPress;
	private boolean motionPress;
	private int channel1;
	private int channel2;
	private boolean classicalSend;
	public int MAX_VID_DURATION;
	boolean selectedMusic;
	float scaleWidth;
	float oldScaleWidth;
	float oldAngleWidth;
	private int filterNumber;
	private int splitNumber;
	private boolean isFilter;
	private boolean isShowPtz;
	private float pivotX;
	private float pivotY;
	private float pivotoldX;
	private float pivotoldY;
}
