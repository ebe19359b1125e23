/*
 * Runs a full-screen control screen for a flying camera. It shows the live camera stream and turns
 * on-screen sticks, classic buttons, phone tilt and vision tracking into four control channel
 * values kept in mProtocolBase. A loop on sendThread hex-encodes the packed frame and sends it
 * through the command hub every 50 ms. Camera frames start arriving through onRTStreamListener
 * once DeviceBroadcastReceiver gets a stream-open reply; they are drawn to the preview, copied for
 * phone-side recording, and decoded into mBitmap for the hand and face detector threads, whose
 * results feed sendFollowData. Channels are written from the UI thread, detector threads, sensor
 * callbacks and per-press threads, while workHandler messages set them back to 128 after short
 * delays. onCreate must build sendThread and the views before onResume creates sendHandler on that
 * thread; onDestroy clears the loop flags, empties the handlers and quits the thread.
 */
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
import android.graphics.Point;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.libyuv.util.YuvUtil;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.core.CvType;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.util.MyApplication;
import com.fh.util.ZoomJpgThread;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.service.CommunicationService;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.nortavel.openCVJni;
import java.io.File;
import java.util.concurrent.Executors;
import org.opencv.android.Utils;
import org.opencv.imgproc.Imgproc;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import com.fh.listener.RudderListener;
import com.fh.util.MsgCallback;
import android.content.res.Configuration;
import android.view.KeyEvent;
import com.fh.util.ActivtyUtil;
import com.alrenia.dialog.MasterHelpDialog;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.os.Environment;
import com.Util.SoundPoolHelper;
import com.fh.hdutil.BitmapUtil;
import com.fh.util.StorageUtil;
import com.fh.util.TimeFormater;
import com.alrenia.dialog.EditDialog;
import com.daldanex.activity.AlbumListActivity;
import android.app.Activity;
import java.util.Timer;
import java.util.TimerTask;
import com.daldanex.utils.MusicControlUtils;
import android.net.Uri;
import com.fh.hdutil.PathUtil;
import com.fh.util.TimeFormater;
import com.alrenia.bean.FileInfo;
import com.alrenia.dialog.RenderDialog;
import com.daldanex.activity.MusicLibraryActivity;
import io.microshow.rxffmpeg.VideoUitls;
import android.content.BroadcastReceiver;
import android.os.CountDownTimer;
import com.alrenia.widget.MyCountTimer;
import com.jieli.lib.stream.beans.StateInfo;
import com.Util.PreferencesHelper;
import com.daldanex.utils.DateUtil;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
	private static final String TAG = "PreviewActivityTAG";
	private SharedPreferences.Editor editor;
	public static final float SCALE_MAX = 4.0f;
	/**
	 * Message codes handled by mHandler; MSG_TAKE_VIDEO and MSG_TAKE_PHOTO run the device-side
	 * capture sequences and are posted from takePhoto and from the 0001 status reply in the
	 * broadcast receiver.
	 */
	private static final int MSG_TAKE_VIDEO = 43968;
	private static final int MSG_TAKE_PHOTO = 43969;
	private static final int MSG_BROWSE_FILE = 43970;
	private static final int MSG_UPDATE_RECORDING_UI = 43971;
	public static long PBStartTime;
	public static long PBStopTime;
	Song song;

	/**
	 * Half the screen width in pixels, set from the first decoded frame; sendFollowData treats it
	 * as the horizontal centre of its dead band.
	 */
	private float pScreenWidth;


	private MotionView motionView;

	/**
	 * Set while tilt control is engaged by setZhongli; the motion callback only drives channels 1
	 * and 2 from the sensor when this flag and the manual view's motion-press are both true.
	 */
	private boolean grayFlag;




    //gesture

	public MainApplication mApplication;

    private boolean booleanConnect = false;



	private static final int DEFAULT_INTERVAL_TIME = 600;

	int time;

	/**
	 * Latest decoded frame. onVideo replaces it while either detector runs, the detector threads
	 * read it under lock_Gesture, and onDestroy recycles it under the same lock.
	 */
	private Bitmap mBitmap;
	private LayoutInflater inflater;
	/**
	 * Built once in initComm with this activity as its record listener; the phone-side recording
	 * paths add video data with type 2 and onAudio adds audio with type 1.
	 */
	private AVIStreamer mAVIStreamer;
	/**
	 * Decode options set to ARGB_8888 in onCreate and passed to every frame decode, so bitmapToMat
	 * can fill the four-channel CV_8UC4 matrix.
	 */
	private BitmapFactory.Options mOptions;

	private PathView pathview;

	private ManualView manualView;

	TextView current_time, total_time;

	/**
	 * Path of the last file written by AvcEncoder; the music merge reads it as its source, the
	 * merge success callback deletes it once a merged copy exists, and the failure callback lists
	 * it instead.
	 */
	String oldVideoUrl;
	private CommandHub mCommandHub;
	private static final float SCALE_MIN = 0.2f;
	boolean stop;

	/**
	 * Last value reported for command 3100 in a generic-data broadcast; rev sends "1" when it is 0
	 * and "0" for anything else.
	 */
	private int mState;
	/**
	 * Handler on sendThread driven by handlerCallback; its delayed messages put channels back to
	 * 128 after stick and follow input. onDestroy sets it to null, which sendFollowData checks.
	 */
	private Handler workHandler;
	/**
	 * Primary preview surface; mjpegView1 is the second picture shown only in VR mode, and it
	 * receives most of the same frames.
	 */
	private MjpegView mjpegView;
	private MjpegView mjpegView1;
	private boolean nohead;
    private boolean issave = false;

	/**
	 * Taken from the launching intent; most flight and capture actions return at once when it is
	 * false, and mProtocolBase is only created when it is true.
	 */
	private boolean online;// 是否联网
    private boolean isMVMode = false;
    private boolean palmVideo = false;
    /**
     * Rotate mode: one-finger drags in viewTouch rotate and scale the preview, and a fast long
     * vertical flick starts xuanRunnable.
     */
    private boolean isRotate = false;
    /**
     * Only the first entry into rotate mode shows the con_tips1 hint, which message 29 hides 3 s
     * later.
     */
    boolean firstRotate = true;

	/**
	 * Cache of device status values keyed by four-digit command codes; callers treat an empty or
	 * "-1" entry as unknown and request it again.
	 */
	private CommandManager mCommandManager;
	/**
	 * Holds the four control channels, trims and one-shot flags; packaging() turns it into the
	 * byte frame that rcRunnable and other senders hex-encode.
	 */
	private ProtocolBase mProtocolBase;
	private ImageView vr;
	private ImageView con_file;
	private ImageView con_file1;
	private ImageView con_return;
	private ImageView con_menu;

	private RelativeLayout rocker_hide;
	private LinearLayout ll_trim;
	private ImageView calibration;

    //播放视频
	private AVPlayer mAVPlayer;

	private boolean drawline;
	/**
	 * Set when the panorama dialog is confirmed; while it is true downloadRunnable stops
	 * rescheduling itself, so the bar only moves when saveMergePicture posts a step per captured
	 * frame.
	 */
	private boolean isPanorama;
	/**
	 * Arms the next panorama capture: onVideo consumes it on the following frame, and message 35
	 * sets it again after each one-second turn.
	 */
	private boolean isPanoramaA;
	/**
	 * Pulse scale used by xuanRunnable; it swings between about 0.1 and 1.3 in 0.07 steps.
	 */
	private float scaleSelf;// 缩放系数
	/**
	 * Half of the extra width and height the zoomed picture gains over the stream size, used as
	 * the pan limit for the PTZ rudder and setSelfPivot.
	 */
	float maxW, maxH;

	private LinearLayout hide_layout;
	private View ptz;
	private RelativeLayout ptz_layout;
	private ImageView ptz_picture;
	private boolean menuShow;
    /**
     * Set by a double tap (two downs less than 300 ms apart) so the following ACTION_UP snaps the
     * preview to 0 or 180 degrees and scale 1.
     */
    private boolean resetRotaton = false;


	/**
	 * Half the screen height, the vertical centre that sendFollowData compares the tracked target
	 * against.
	 */
	private float initHeight;
	private float initWidth;

	/**
	 * Preview rotation in degrees advanced by xuanRunnable; reaching 720 in either direction ends
	 * the spin.
	 */
	private int degreeSelf;
    boolean shace = true;
	/**
	 * Time of the latest touch-down; with mLastTime it detects a double tap in viewTouch and
	 * measures flick duration on release.
	 */
	private long mCurTime;
    private boolean cameraType=true;
	private long mLastTime;
	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Channel 4 value sent during each panorama turn: 150 plus the dialog's 0–100 entry, so the
	 * default 30 gives 180.
	 */
	private int panoSpeed;
	/**
	 * Panorama frames captured so far; panoImage refuses to start while it is above zero, and
	 * saveMergePicture stitches when it reaches 10 and then sets it back to 0.
	 */
	private int panoN;

	/**
	 * Pool of five threads for JPEG saves, created on the first startZoomJpegThread call.
	 */
	private ExecutorService mExecutorService;

	/**
	 * Handler on sendThread that runs rcRunnable; it is created in onResume, so the send loop can
	 * only be posted after the first resume.
	 */
	private Handler sendHandler;
	private HandlerThread sendThread;



	private ImageView onhead;

	/**
	 * Bitmap shared between the photo-save thread, the panorama path in onVideo and the UI;
	 * thumRunnable and onDestroy recycle it.
	 */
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
	/**
	 * Name of the last JPEG queued; startZoomJpegThread drops a request whose name matches it.
	 */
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
	/**
	 * True while the on-screen stick drives the channels; setZhongli flips it so channels 1 and 2
	 * follow the tilt sensor instead.
	 */
	private boolean isManual = true;
	private View view;
    /**
     * Accumulated PTZ pan offset, clamped to ±maxW and ±maxH and reset to 0 each time the PTZ view
     * opens.
     */
    private float rudderLessX = 0f;
    private float rudderLessY = 0f;

    //@画面缩放
	private ZoomImageThread mZoomImageThread;
	ProtocolCallback pcb = new ProtocolCallback();

	private RelativeLayout con_stop;

	int mStep;

	private static final long DEFAULT_VIDEO_SIZE = 100 * 1024 * 1024;
	private boolean isVr;// 虚拟现实

	/**
	 * Spacing between the two fingers at the second touch-down; pinch zoom measures against it.
	 */
	private double twoPointDistance;
	private double move2CenterDistance;
	/**
	 * Distance of the first touch from the screen centre, the baseline for rotate-mode scaling.
	 */
	private double down2CenterDistance;

	private TextView tvFPS;
	private TextView modeText;
	private PackageInfo info;
    private boolean zoomRecording = false;
	private boolean flightMode = true;

	private AvcEncoder avcCodec;
    private boolean candete = true;


	private float xRightEvent;
	private float yRightEvent;
	private float xLeftEvent;
	private float yLeftEvent;

	private SharedPreferences sp;
	/**
	 * The stream, video-save and photo-save sizes all default to 1280×720 until replaced.
	 */
	// *功能变量段-值型*
	private int dataWidth = 1280;
	private int dataHeight = 720;
	private int videoSaveWidth = 1280;// 设置的视频保存分辨率
	private int videoSaveHeight = 720;
	private int photoSaveWidth = 1280;// 设置照片保存分辨率
	private int photoSaveHeight = 720;
	/**
	 * Brightness level passed with width and height to the preview views; 0057 replies only
	 * replace it with values from 0 to 16.
	 */
	private int light = 0;
	/**
	 * Frame rate for recording; a 0050 reply with a seventh parameter sets it to 1000000 divided
	 * by that value, so 40000 gives 25.
	 */
	private int frameRate = 15;// 视频帧率
	/**
	 * Cap on phone-side recording size in 100 MiB units; startNoCardRecording lowers it when free
	 * space is short.
	 */
	private int noCardRecordMax = 30;// 无卡录像最大录像时间
	private int deviceVideoTime = 0;
	private boolean isVga;// 是否为VGA

	private boolean isViewMode = false;
	private DeviceBroadcastReceiver mReceiver;
	/**
	 * True while the phone records the stream itself through mAVIStreamer; onVideo and onAudio
	 * copy every frame into it.
	 */
	private boolean noCardRecording = false;// 无卡
	private boolean noCardTaking = false;// 无卡下拍照
	private boolean isOpenFlash = false;// 打开关闭闪光灯
	/**
	 * Keeps the stream-open command 0050 from being sent twice before a reply; the stream replies
	 * clear it again.
	 */
	private boolean isCmdSend = false;// 指令是否已发
	// *功能变量段-标志位*
	private boolean isSelectRTSLevel;// 是否选择码流质量
	private boolean isRTSVoiceOpen = false;// 是否打开rts音频
	/**
	 * Set by onPhoto; the next video frame then reapplies the stream size on the UI thread and is
	 * not drawn.
	 */
	private boolean isPhotoStyle = false;// 是否photo风格
	/**
	 * Set when a capture first had to switch the device mode; the 0001 reply re-posts the capture
	 * message once the mode matches, and clears the flag.
	 */
	private boolean isVideoTask = false;// 是否为录像任务
	private boolean isPhotoTask = false;// 是否为拍照任务
	private boolean isInitData = false;// 是否初始化
	/**
	 * Once a 1280×720 stream has been seen, a later 640×480 stream leaves deviceRTSize at "1".
	 */
	private boolean is720PFirst = false;// 是否第一次720P码率
	private boolean is25RFirst = false;
	// *功能变量段-字符型*
	private String deviceRTSize = "0";// 设备RTSize
	private String deviceDefinition = "5";// 设备码率大小
	/**
	 * 0 when VGA is selected and 1 otherwise; sent when the stream is reopened and used to pick
	 * the 720p save size.
	 */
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

			// Reschedules itself forever, sending nothing while offline; setMode and rockercon
			// remove it before posting again so only one copy runs, and onDestroy empties
			// sendHandler.
			sendHandler.postDelayed(rcRunnable, 50);
		}
	};

	/**
	 * Blocks whichever thread runs it for one second and then sets shace back to true.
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
    private boolean mRefreshData = false;

    /**
     * Attached to mjpegView in initView; it always consumes the event so the view receives the
     * whole gesture.
     */
    View.OnTouchListener viewTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ManualCtrlActivity.this.viewTouch(v, event);
            return true;
        }
    };

    /**
     * True between takeoff and land; visibleMusic uses it to decide whether the takeoff or the
     * land button reappears.
     */
    private boolean canLand = false;

	/**
	 * Step counter for the save progress bar; totalTimeD (10) steps fill it.
	 */
	int downTIme = 0;
	int totalTimeD = 10;
    //下载部分common
	private int downloadSpeed = 750;

	/**
	 * Advances the save progress bar one step; at totalTimeD it hides the bar, toasts success and
	 * clears any thumbnail.
	 */
	Runnable downloadRunnable = new Runnable() {

		@Override
		public void run() {
			downTIme++;
			if (downTIme >= totalTimeD) {
				mHandler.removeCallbacks(downloadRunnable);
				download_progress.setVisibility(View.GONE);
				ToastUtils.show(R.string.savesuccess);

				// Runs thumRunnable now so a thumbnail still on screen is hidden and its bitmap
				// recycled.
				mHandler.removeCallbacks(thumRunnable);
				mHandler.post(thumRunnable);
			} else {
				download_progress.setProgress(downTIme);
				// In panorama mode saveMergePicture posts this once per frame, so it must not also
				// tick on a timer.
				if (!isPanorama) {
					mHandler.postDelayed(downloadRunnable, downloadSpeed);
				}
			}
		}
	};

	private ImageView gesture_thum;
    /**
     * 控制左右旋转方向
     */
	private boolean rotationSense = true;
	/**
	 * Direction of xuanRunnable's pulse: true grows the scale, false shrinks it.
	 */
	private boolean scaleSense = false;
	/**
	 * Stitcher created on the first panorama frame and reused; calls 1 to 9 add a frame with
	 * setImage, and the tenth call runs finishStitcher without adding its own frame.
	 */
	private CyvoRo cyvoRo;
	private boolean yuvtest;

	/**
	 * Flick speed in pixels per ms from viewTouch; each xuanRunnable step turns 2 + 3 × speed
	 * degrees, so 0.5 gives 3.5 degrees.
	 */
	private double rotationSpeed;
	// Spins and pulses the preview until two full turns are done, then resets it
	private Runnable xuanRunnable = new Runnable() {

		@Override
		public void run() {
			if (rotationSense) {
				// With rotationSpeed 1 each tick adds 5 degrees, so 720 degrees take 144 ticks of
				// 60 ms, about 8.6 s.
				degreeSelf += 2 + rotationSpeed * 3;
			} else {
				degreeSelf -= 2 + rotationSpeed * 3;
			}
			if (-720 < degreeSelf && degreeSelf < 720) {

				// The pulse reverses below 0.1 and above 1.3, overshooting each bound by at most
				// one 0.07 step; setScaleOfIjk still clamps what is shown to at least 0.2.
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

    private int isTracker = 0;
	/**
	 * Main-thread handler created in onResume; flight buttons post holdRunnable on it one second
	 * after setting a one-shot flag.
	 */
	private Handler holdHandler;
    /**
     * From the launching intent, default true. While true, onResume and rokerOn set channel 3 to
     * 0, and handlerCallback's reset messages leave every channel as it is.
     */
    private boolean isHold = false;

	/**
	 * Clears both flag bytes one second after a one-shot command and restores the pressed button
	 * images, so while rcRunnable runs each command rides in about 20 frames of 50 ms.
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
	 * Posted 1.5 s after entering master mode; switches the native detector to model 2, resets
	 * colorG and shows the tracking overlay and face button.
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
	 * Hides the photo thumbnail and recycles bmp; takePhoto posts it 1.8 s after showing a
	 * thumbnail.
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
    // Blinks the recording indicator
    Runnable recFlagThread = new Runnable() {
        @Override
        public void run() {
            if (isFlagShow) {
                record_flag.setBackgroundResource(0);
            } else {
                record_flag.setBackgroundResource(R.mipmap.time_stamp);
            }
            isFlagShow = !isFlagShow;
            // 300 ms per toggle, so one on/off blink takes 600 ms; hideVideoUI removes it.
            hRecFlag.postDelayed(recFlagThread, 300);
        }
    };

	private RelativeLayout rl_manual;
	private RelativeLayout rl_rec_time;
	private ImageView btn_speed;

	/**
	 * Time of the previous sendFollowData call, kept only for the interval log.
	 */
	private long lastFollowSendTime;
	private long bb;
	/**
	 * Target body box width, 4/13 of the screen width; when following a body, sendFollowData
	 * drives channel 2 to keep the box near this width.
	 */
	private float cBodyWidth;
	/**
	 * Reference width for palm and face tracking, a tenth of the screen width.
	 */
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
	/**
	 * Screen-to-stream scale factors from the first frame; a 1920×1080 screen over a 640×480
	 * stream gives 3.0 wide and 2.25 high.
	 */
	private float mHeightRatio;
	/**
	 * RGBA and gray OpenCV buffers sized from the first frame; the face thread fills them on each
	 * pass and waits while they are null.
	 */
	private Mat mMat;
	private Mat mMatGray;
	private MatOfRect mObject;
	private RectView mRectView;
	private float mWidthRatio;
	private SeekBar musicProgress;
	int mvalue;
	private ImageView open_palmVideo;
	/**
	 * Control layout from preferences, default 2. Layout 0 uses classic buttons and the top
	 * rudder, 1 adds tilt control, 2 uses only the on-screen stick, and 3 uses wheels placed under
	 * the finger; the init, show and hide methods switch on it.
	 */
	private int operationgMode;
	private ImageView palm_follow;
	private ImageView return_control;
	private boolean rightmode;
	private String savePhotoName;
	private String savePhotoPath;
	TextView scale_num;
	private boolean sendFlag;
	private int serialHandle;
	/**
	 * Counter behind the speed button: it is incremented before the checks and set to −1 after
	 * level 2, so from the start value 0 clicks give levels 1, 2, 0, 1 and so on.
	 */
	private int speed;
	private MicroTrimView trim1;
	private MicroTrimView trim2;
	private MicroTrimView trim3;
	private MicroTrimView trim4;
	private TextView tvMusicName;
	private TextView tvRecTime;
	private ImageView tv_time;
	TextView waitting;

    private final int MSG_NET_RECONNECT = 241;
    /**
     * Runs on sendThread. Message 1 centres all four channels, and 20 to 23 centre channel 1 to 4
     * one at a time; each of these is skipped in hold mode. Touch-up handlers, detectors and
     * sendFollowData schedule them to bring sticks back to neutral.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case 1:
                        if (!isHold) {
                            mProtocolBase.setChannel1(128);
                            mProtocolBase.setChannel2(128);
                            mProtocolBase.setChannel3(128);
                            mProtocolBase.setChannel4(128);
                        }
                        break;
                    case 2:
                        Dbug.i("PreviewActivityTAG", "ConnectionMSG:SERVICE_CMD_DISCONNECT_CTP-HD");
                        if (null != mApplication) {
                            mApplication.CloseSocket();
                        }
                        break;
                    case 9:
                        ClientManager.getClient().isConnected();
                        break;
                    case 11:
                        finish();
                        break;
                    case 20:
                        if (!isHold) {
                            mProtocolBase.setChannel1(128);
                        }
                        break;
                    case 21:
                        if (!isHold) {
                            mProtocolBase.setChannel2(128);
                        }
                        break;
                    case 22:
                        if (!isHold) {
                            mProtocolBase.setChannel3(128);
                        }
                        break;
                    case 23:
                        if (!isHold) {
                            mProtocolBase.setChannel4(128);
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    };
    /**
     * Main-thread handler for UI steps and the device capture sequences; it fetches the CommandHub
     * singleton again if the field is null.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                if (mCommandHub == null) {
                    mCommandHub = CommandHub.getInstance();
                }
                switch (msg.what) {
                    // Message 17 hides the processing text, 28 starts the music merge, 29 hides
                    // the tips, and 35 ends one panorama turn.
                    case 17:
                        waitting.setVisibility(View.GONE);
                        break;
                    case 28:
                        mergeLocationVideo(song);
                        break;
                    case 29:
                        con_tips.setVisibility(View.GONE);
                        con_tips1.setVisibility(View.GONE);
                        tip_text3.setVisibility(View.GONE);
                        break;
                    // Ends one panorama turn: yaw goes back to 128, the main thread waits 300 ms,
                    // and then the next capture is armed for onVideo. panoImage also sends this
                    // once to arm the first capture.
                    case 35:
                        mProtocolBase.setChannel4(128);
                        mHandler.removeMessages(35);
                        SystemClock.sleep(300);
                        isPanoramaA = true;
                        break;
                    // Device-side record toggle from cached status: with mode 0001 at "0", state
                    // 0027 "0" sends 0014, any other known state sends 0015, and an unknown one is
                    // requested again. In another mode it asks for mode "0" and sets isVideoTask
                    // so the mode reply re-posts this message.
                    case MSG_TAKE_VIDEO: {
                        String devMode = mCommandManager.getDeviceStatus("0001");
                        Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devMode = " + devMode);
                        if ("0".equals(devMode)) {
                            String devState = mCommandManager.getDeviceStatus("0027");
                            Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devState = " + devState);
                            if ("0".equals(devState)) {
                                mCommandHub.sendCommand("1", "0014", "1");
                            } else if (!TextUtils.isEmpty(devState) && !"-1".equals(devState)) {
                                mCommandHub.sendCommand("1", "0015", "1");
                            } else {
                                mCommandHub.requestStatus("1", "0027");
                            }
                        } else {
                            mCommandHub.sendCommand("1", "0001", "0");
                            isVideoTask = true;
                        }
                        break;
                    }
                    // With mode 0001 at "1", state 0009 "0" sends 0013, "1" does nothing, and
                    // other values are requested again. Otherwise it asks for mode "1" and sets
                    // isPhotoTask, except in mode 0 with 0027 at "1", where it returns without
                    // acting.
                    case MSG_TAKE_PHOTO: {
                        String devMode = mCommandManager.getDeviceStatus("0001");
                        Dbug.w("PreviewActivityTAG", "TEST :MSG_TAKE_PHOTO >> devMode = " + devMode);
                        if ("1".equals(devMode)) {
                            String devState = mCommandManager.getDeviceStatus("0009");
                            Dbug.w("PreviewActivityTAG", "TEST :MSG_TAKE_PHOTO >> devState = " + devState);
                            if ("0".equals(devState)) {
                                mCommandHub.sendCommand("1", "0013", "1");
                            } else if (!"1".equals(devState)) {
                                mCommandHub.requestStatus("1", "0009");
                            }
                        } else {
                            if ("0".equals(devMode) && "1".equals(mCommandManager.getDeviceStatus("0027"))) {
                                return false;
                            }
                            mCommandHub.sendCommand("1", "0001", "1");
                            isPhotoTask = true;
                        }
                        break;
                    }
                    case MSG_UPDATE_RECORDING_UI:
                        ((Integer) msg.obj).intValue();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });
    private int mCount = 0;
    private boolean isNeedZoomImg = false;
    private int frameCount = 0;
    private int addFrameCount = 0;
    /**
     * Receives scaled frames from ZoomImageThread and writes them into mAVIStreamer;
     * NO_ERROR_END_FLAG stops an active recording.
     */
    private IActionListener<StreamInfo> mIActionListener = new IActionListener<StreamInfo>() {
        @Override
        public void onSuccess(StreamInfo result) {
            if (result != null) {
                if (null != mAVIStreamer) {
                    boolean ret = mAVIStreamer.addData(2, result.getData(), result.getData().length);
                    if (ret) {
                        frameCount++;
                        ToastUtils.show(R.string.wait);
                        zoomRecording = true;
                    } else {
                        Dbug.i("PreviewActivityTAG", "zoom add data failed : " + frameCount
                                + ", type : " + result.getType() + ", data size : " + result.getData().length);
                        return;
                    }
                }
                Dbug.i("PreviewActivityTAG", "zoom image success." +
                        "seq : " + frameCount
                        + ", type : " + result.getType() + ", data size : " + result.getData().length);
            } else {
                Dbug.i("52gggg", "stopRecording: ");
            }
        }

        @Override
        public void onError(int errCode, String errMsg) {
            Dbug.e("PreviewActivityTAG", "zoom image failed. code : " + errCode + ", message : " + errMsg);
            // Only NO_ERROR_END_FLAG ends the zoom recording, and only if one is running. Other codes are
            // just logged.
            if (errCode == ZoomImageThread.NO_ERROR_END_FLAG) {
                if (null != mAVIStreamer) {
                    if (mAVIStreamer.isRecording()) {
                        ToastUtils.show(R.string.savesuccess);
                        Dbug.e("PreviewActivityTAG", "停止录像");
                        zoomRecording = false;
                        mAVIStreamer.stopRecording();
                    }
                }
            }
        }
    };
    /**
     * True while runnable_save_video's loop runs; saveVideo only starts a thread when it is false,
     * and onDestroy clears it to end the loop.
     */
    private boolean Recording = false;
    /**
     * Frame queue holding at most 1000 entries, drained by runnable_save_video.
     */
    private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(1000);
    // Drains the buffered frames into the AVI streamer while recording
    private Runnable runnable_save_video = new Runnable() {
        @Override
        public void run() {
            Recording = true;
            while (Recording) {
                if (!noCardRecording) {
                    while (!mBufList.isEmpty()) {
                        if (mAVIStreamer == null) {
                            mBufList.clear();
                            break;
                        }
                        Recording = false;
                        if (isNeedZoomImg) {
                            StreamInfo info = new StreamInfo();
                            info.setData(mBufList.poll());
                            info.setType(2);
                            addZoomData(info);
                            continue;
                        }
                        byte[] frame = mBufList.poll();
                        if (!mAVIStreamer.addData(2, frame, frame.length)) {
                            com.fh.util.Dbug.e("PreviewActivityTAG", "Write video failed");
                        }
                    }
                    if (mAVIStreamer != null) {
                        mAVIStreamer.stopRecording();
                    }
                } else if (!mBufList.isEmpty() && mBufList.size() >= 30) {
                    for (int i = 0; i < 30; i++) {
                        if (isNeedZoomImg) {
                            StreamInfo info = new StreamInfo();
                            info.setData(mBufList.poll());
                            info.setType(2);
                            addZoomData(info);
                        } else if (mAVIStreamer != null) {
                            byte[] frame = mBufList.poll();
                            mAVIStreamer.addData(2, frame, frame.length);
                        }
                    }
                }
                // Sleeps 450 ms whenever fewer than 30 frames wait, so the loop polls instead of
                // spinning.
                if (mBufList.size() < 30) {
                    try {
                        SystemClock.sleep(450);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * Stream callbacks attached when a 0050 or 0061 reply reports an open stream, and detached on
     * a plain close or in onDestroy; visibility changes inside onVideo are posted to mHandler.
     */
    private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
        @Override
        public void onVideo(final byte[] videoData, int streamType, int rtsChannel) {
            // The first frame after creation or a camera switch sets the scale ratios, the
            // tracking reference sizes and the OpenCV buffers; vga sets mFirst again so these
            // follow a new stream size.
            if (mFirst) {
                mFirst = false;
                mBitmap = BitmapFactory.decodeByteArray(videoData, 0, videoData.length, mOptions);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // If this first frame cannot be decoded, mFirst is already false, so the setup
                // below is skipped for this stream.
                if (mBitmap == null) return;
                int width = mBitmap.getWidth();
                int height = mBitmap.getHeight();
                MainApplication.screenHeight = size.y;
                MainApplication.screenWidth = size.x; // 获取屏幕的宽
                mWidthRatio = size.x / (width + 0.0f);
                mHeightRatio = size.y / (height + 0.0f);
                initHeight = MainApplication.screenHeight / 2.0f;
                cBodyWidth = (float) (size.x * 4 / 13);
                cPalmWidth = (float) (size.x / 10);
                pScreenWidth = size.x / 2;
                mMat = new Mat(height, width, CvType.CV_8UC4);
                mMatGray = new Mat(height, width, CvType.CV_8UC1);
                mjpegView.setJpegWidthAndHeightAndLevel(width, height, light);
            }

            if (yuvtest) {
                yuvtest = false;
                long startTime = System.currentTimeMillis();
                byte[] outNV12 = new byte[dataWidth * dataWidth * 3 / 2];
                YuvUtil.ARGBToNV12(videoData, outNV12, dataWidth, dataWidth, dataHeight);
                Dbug.i("yuv耗时测试", "onVideo: " + (System.currentTimeMillis() - startTime));
            }
            // One panorama frame per arm: the drone turns for a second, then message 35 sets
            // channel 4 back to 128 and arms the next capture.
            if (isPanoramaA) {
                isPanoramaA = false;
                mHandler.sendEmptyMessageDelayed(35, 1000);
                mProtocolBase.setChannel4(panoSpeed);
                byte[] buff = new byte[videoData.length];
                System.arraycopy(videoData, 0, buff, 0, videoData.length);
                bmp = BitmapFactory.decodeByteArray(buff, 0, buff.length, mOptions);
                saveMergePicture(bmp);
            }
            // Frames are only decoded into mBitmap while a detector runs, since nothing else reads
            // it.
            if (mDetectionHand || mDetectionFace) {
                mBitmap = BitmapFactory.decodeByteArray(videoData, 0, videoData.length, mOptions);
            }
            // After a photo event this frame reapplies the stream size on the UI thread and is not
            // drawn.
            if (isPhotoStyle) {
                isPhotoStyle = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.GONE);
                        mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                        mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                        mjpegView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }
            // Phone-side recording copies each frame, sending it to the zoom thread when scaling
            // is on and straight to the AVI file otherwise.
            if (noCardRecording) {
                byte[] buf = new byte[videoData.length];
                System.arraycopy(videoData, 0, buf, 0, videoData.length);
                if (isNeedZoomImg) {
                    StreamInfo streamInfo = new StreamInfo(2, dataWidth, dataHeight, buf);
                    addZoomData(streamInfo);
                } else {
                    if (null != mAVIStreamer && videoData != null) {
                        mAVIStreamer.addData(2, buf, buf.length);
                    }
                }
            }
            // Only frames from the playing camera are drawn: channel 1 with the front stream
            // accepts types 2, 4 and 5, and channel 2 with the rear stream accepts 6 and 7.
            if ((mAVPlayer.isFrontStreamPlaying()) && (1 == rtsChannel)) {
                switch (streamType) {
                    case 2:
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                            mjpegView1.drawBitmap(videoData, true);
                        }
                        break;
                    // Types 5 and 4 flip cameraType; the first frame after a flip hides and shows
                    // the preview to re-lay it out. Type 4 frames are not drawn to the VR view.
                    case 5:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraType) {
                                    cameraType = false;
                                    mjpegView.setVisibility(View.GONE);
                                    mjpegView.setVisibility(View.VISIBLE);

                                }
                            }
                        });
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                            mjpegView1.drawBitmap(videoData, true);
                        }
                        break;
                    case 4:
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cameraType) {
                                    cameraType = true;
                                    mjpegView.setVisibility(View.GONE);
                                    mjpegView.setVisibility(View.VISIBLE);

                                }
                            }
                        });
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                        }
                        break;
                    default:
                        break;
                }
            } else if ((2 == rtsChannel) && (mAVPlayer.isRearStreamPlaying())) {
                switch (streamType) {
                    case 6:
                    case 7:
                        if (mjpegView != null) {
                            mjpegView.drawBitmap(videoData, true);
                            mjpegView1.drawBitmap(videoData, true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onAudio(byte[] data) {
            if (noCardRecording) {
                if (null != mAVIStreamer) {
                    mAVIStreamer.addData(1, data, data.length);
                }
            }
            if (isRTSVoiceOpen) {
                if (mjpegView != null) {
                    mjpegView.writeAudioData(data);
                }
            }
        }

        @Override
        public void onPhoto(byte[] data) {
            if (!isPhotoStyle) {
                isPhotoStyle = true;
            }
            if (mjpegView != null) {
                mjpegView.drawThumbnail(data);
            }
        }
    };
    private boolean bFirstFrame_video = true;
    /**
     * Guards mBitmap between the two detector threads and the recycle in onDestroy.
     */
    Lock lock_Gesture = new ReentrantLock();
    /**
     * Gesture results filled by the detector on the hand thread and cleared before each pass.
     */
    List<GestureInfo> mGestureInfos = new ArrayList<GestureInfo>();
    List<Rect> mRects = new ArrayList<Rect>();
    Rect mRect = new Rect();
    Rect palmRect = new Rect(0, 0, 0, 0);
    /**
     * Run flag for the hand thread; clearing it ends the loop, which then blanks the overlay.
     */
    private boolean mDetectionHand = false;
    private boolean mDetectionFace = false;
    private boolean mFirst = true;
    /**
     * Colour tag of the last rect from the native detector. colorG latches "G" once a green rect
     * is seen, so later non-green rects are not drawn and schedule a stick reset instead.
     */
    String color = "";
    String colorG = "R";
    View.OnTouchListener onRectTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rectTouch(v, event);
            return true;
        }
    };
    View.OnTouchListener onRudderLTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rudderLTouch(v, event);
            return true;
        }
    };
    View.OnTouchListener onRudderRTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rudderRTouch(v, event);
            return true;
        }
    };
    /**
     * Fingers down as tracked by viewTouch: 1 on ACTION_DOWN, plus one per pointer down, minus one
     * per pointer up, 0 on ACTION_UP.
     */
    private int point_num = 0;
    private float downX = 0, downY = 0;
    /**
     * Half the floating wheel width; 636 until onWindowFocusChanged measures the views.
     */
    private int mWheelRadius = 636;
    private Handler timeHandler = new Handler();
    Runnable timerunnable = new Runnable() {
        @Override
        public void run() {
            time++;
            timeHandler.postDelayed(timerunnable, 1);
        }
    };
    /**
     * Shows the elapsed recording seconds, updated once per second; hideVideoUI removes it and
     * resets secondCount.
     */
    Runnable recTimeThread = new Runnable() {
        @Override
        public void run() {
            String s = Common.intToTime(secondCount++);
            tvRecTime.setText(s);
            hRecTime.postDelayed(recTimeThread, 1000);
        }
    };
    private final int face_model = 1;
    private final int body_model = 2;
    private final int unknow_model = -1;
    private final int plam_model = 4;
    private final int v_plam_model = 5;
    private boolean flyMode = false;
    private boolean followPalm = false;
    private boolean isRoker = false;
    /**
     * Speed level 0–2 chosen with speed(); the tilt callback passes it to AppUtils.changeXonSpeed.
     */
    private int isSpeed = 0;
    boolean isfull = true;
    private boolean followFaceMode = false;
    private boolean isRecording = false;
    /**
     * False while an encode or music merge is in progress; recording, the album and music changes
     * wait until it is true again.
     */
    private boolean canRecord = true;
    /**
     * Hand side swaps which stored key and which protocol trim this view drives: in right mode key
     * trim2 and setTrim1, otherwise key trim1 and setTrim4. Values are saved only when the
     * saveparam preference is on.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                if (rightmode) {
                    editor.putInt("trim2", value);
                } else {
                    editor.putInt("trim1", value);
                }
                editor.commit();
            }
            if (rightmode) {
                mProtocolBase.setTrim1(value);
            } else {
                mProtocolBase.setTrim4(value);
            }
        }
    };
    /**
     * Mirror of trim1CB: in right mode key trim1 and setTrim4, otherwise key trim2 and setTrim1.
     */
    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                if (rightmode) {
                    editor.putInt("trim1", value);
                } else {
                    editor.putInt("trim2", value);
                }
                editor.commit();
            }
            if (rightmode) {
                mProtocolBase.setTrim4(value);
            } else {
                mProtocolBase.setTrim1(value);
            }
        }
    };
    /**
     * trim3 and trim4 both store under key trim4 and set trim 2, so they act as one value.
     */
    private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                editor.putInt("trim4", value);
                editor.commit();
            }
            Dbug.i("trimT", "trim3CB == " + issave + ", pos = " + value);
            mProtocolBase.setTrim2(value);
        }
    };
    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            if (issave) {
                editor.putInt("trim4", value);
                editor.commit();
            }
            mProtocolBase.setTrim2(value);
        }
    };
    private boolean longPress = false;
    private boolean motionPress = false;
    /**
     * Fixed stick values the classic buttons send: 0xA5 (165) is 37 above the 128 centre and 0x55
     * (85) is 43 below it.
     */
    private int channel1 = 0xA5, channel2 = 0x55;
    /**
     * Keeps the classic-button sender threads looping; hideFlyMode and onDestroy clear it and each
     * ACTION_DOWN sets it again.
     */
    private boolean classicalSend = true;
    /**
     * Song length in ms, the countdown length for a music recording; 0 when no song is selected.
     */
    public int MAX_VID_DURATION = 0;
    /*合成音乐---------------------------------------*/
    boolean selectedMusic = false;
    /**
     * Zoom at the start of the current gesture; oldScaleWidth is the last clamped scale that
     * setScaleOfIjk applied.
     */
    float scaleWidth = 1f, oldScaleWidth = 1f;
    float oldAngleWidth = 0f;
    private int filterNumber = 0;
    private int splitNumber = 0;
    private boolean isFilter = false;
    private boolean isShowPtz = false;
	/**
	 * Base offset that setSelfPivot adds to the PTZ pan before clamping.
	 */
	private float pivotX;
	private float pivotY;
	private float pivotoldX;
	private float pivotoldY;

    /**
     * Starts the save bar at 0 of 10 steps, 750 ms apart.
     */
    private void showDownload() {
        downTIme = 0;
        download_progress.setVisibility(View.VISIBLE);
        download_progress.setMax(totalTimeD); //设置进度条比例
        download_progress.setProgress(0);
        downloadSpeed = 750;
        mHandler.postDelayed(downloadRunnable, downloadSpeed); //延时更新进度
    }

    /**
     * Applies an SD card state from a sdcard_state broadcast: "1" marks the card present and
     * toasts, "0" marks it absent, and other values change nothing.
     */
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
        // Remembers which camera streams were playing so syncDeviceStatus can query the same ones
        // next time.
        if (mAVPlayer != null) {
            mApplication.setFrontLastState(mAVPlayer.isFrontStreamPlaying());
            mApplication.setRearLastState(mAVPlayer.isRearStreamPlaying());
        }
    }

    /**
     * 保存图片线程
     */
    private void startZoomJpegThread(byte[] data, String path, String name, int width, int height) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(5);
        }
        // Empty names and a repeat of the previous name are dropped, so the same capture is not
        // saved twice; after the pool is shut down requests are dropped too.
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
        // Any running scaler is stopped and set to null first, so the check below always creates a
        // fresh thread with its counters reset.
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
            // addFrameCount only counts frames the thread accepted.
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

    /**
     * Starts the drain loop once; a call while Recording is true does nothing.
     */
    public void saveVideo() {
        if (!Recording) {
            new Thread(runnable_save_video).start();
        }
    }

    /**
     * Hand-gesture loop on its own thread: each pass runs the detector on mBitmap, maps the first
     * result's corners from stream to screen pixels and updates the overlay on the UI thread.
     * Types 1 and 3 can start a timed video or photo by broadcast when palmVideo is on; types 1
     * and 2 steer when followPalm is on.
     */
    private void startDetection() {
        // A second call while the loop runs does not start another thread.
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
                        lock_Gesture.lock();
                        try {
                            Bitmap frame = mBitmap;
                            if (frame != null) {
                                mGesture.gestureDetect(frame, mGestureInfos);
                            }
                        } finally {
                            lock_Gesture.unlock();
                        }
                        // Only the first result steers or triggers; the loop over all results only
                        // logs.
                        if (mGestureInfos.size() > 0) {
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
                                    // Corners are scaled by the screen/stream ratios, so stream x
                                    // 100 with ratio 3.0 lands at screen x 300.
                                    mRect.set((int) (main.gestureRectangle[0].x * mWidthRatio), (int) (main.gestureRectangle[0].y * mHeightRatio), (int) (main.gestureRectangle[1].x * mWidthRatio), (int) (main.gestureRectangle[1].y * mHeightRatio));
                                    // candete blocks further triggers until the time_finish
                                    // broadcasts set it true again, and isFastDoubleClick(1000)
                                    // drops a second trigger within a second.
                                    if (palmVideo && candete) {
                                        if (!AppUtils.isFastDoubleClick(1000)) {
                                            candete = false;
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction("gesture_takevideo");
                                            sendBroadcast(sendIntent);
                                        }
                                    }
                                    if (followPalm) {
                                        // Removing the pending centre message keeps the sticks
                                        // from snapping to 128 between follow updates.
                                        workHandler.removeMessages(1);
                                        palmRect.set(mRect);
                                        sendFollowData(palmRect);
                                    }
                                    break;
                                case 2:
                                    if (followPalm) {
                                        mRect.set((int) (main.gestureRectangle[0].x * mWidthRatio), (int) (main.gestureRectangle[0].y * mHeightRatio), (int) (main.gestureRectangle[1].x * mWidthRatio), (int) (main.gestureRectangle[1].y * mHeightRatio));
                                        palmRect.set(mRect);
                                        sendFollowData(palmRect);
                                    }
                                    break;
                                case 3:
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
                // When the loop ends the overlay is cleared.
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

    /**
     * Face and body loop: it waits while the camera type is not 0 (2 s sleep) or the buffers are
     * missing, converts mBitmap to gray under the lock, and asks the native detector for rects. An
     * empty reply schedules a stick reset 180 ms later.
     */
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
                        if (mApplication.getDeviceSettingInfo().getCameraType() != 0) {
                            SystemClock.sleep(2000);
                            continue;
                        }
                        if (mMat == null) {
                            SystemClock.sleep(10);
                            continue;
                        }
                        lock_Gesture.lock();
                        try {
                            Bitmap frame = mBitmap;
                            // A continue inside the try still runs the finally, so the lock is
                            // released.
                            if (frame == null) {
                                continue;
                            }
                            Utils.bitmapToMat(frame, mMat);
                        } finally {
                            lock_Gesture.unlock();
                        }
                        Imgproc.cvtColor(mMat, mMatGray, Imgproc.COLOR_RGBA2GRAY);
                        String string = openCVJni.DeteFaceAndPlam(mMatGray.nativeObj);
                        // A null reply skips the pass without touching the overlay.
                        if (string == null) {
                            continue;
                        }
                        mRects.clear();
                        if (string.isEmpty()) {
                            workHandler.sendEmptyMessageDelayed(1, 180);
                            mRects.add(new Rect(0, 0, 0, 0));
                        } else {
                            Dbug.i("Rects", "Rects-" + string);
                            // The reply holds rects separated by "---", each as "x:y:w:h:colour";
                            // "10:20:30:40:G" with ratios 3.0 and 2.25 becomes left 30, top 45,
                            // right 120, bottom 135.
                            String[] split = string.split("---");
                            for (int i = 0; i < split.length; i++) {
                                String[] split1 = split[i].split(":");
                                Rect rect = new Rect();
                                rect.set((int) (Integer.parseInt(split1[0]) * mWidthRatio), (int) (Integer.parseInt(split1[1]) * mHeightRatio), (int) ((Integer.parseInt(split1[0]) + Integer.parseInt(split1[2])) * mWidthRatio), (int) ((Integer.parseInt(split1[1]) + Integer.parseInt(split1[3])) * mHeightRatio));
                                Dbug.i("Rects", "Rects--" + rect.toString());
                                color = split1[4];
                                if (color.equals("G")) {
                                    colorG = "G";
                                    mRects.add(rect);
                                    sendFollowData(rect);
                                } else {
                                    // Once a green rect has been seen, non-green rects schedule a
                                    // stick reset instead of being drawn; chooseMode, setMode and
                                    // masterRunnable set colorG back to "R".
                                    if (!colorG.equals("G")) {
                                        //非绿框不需要跟随
                                        mRects.add(rect);
                                    } else {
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

    /**
     * Asks the service to open the command connection only when the hub is not already active.
     */
    public void initSocket() {
        if (!CommandHub.getInstance().isActive()) {
            sendCommandToService(1);
        }
    }

    /**
     * Does nothing while the app is in the background; otherwise the command number travels as the
     * service_command extra.
     */
    public void sendCommandToService(int commandFlag) {
        if (mApplication.isBackground()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", commandFlag);
        MainApplication.sendToService(this, intent);
    }

    /**
     * onCreate needs this order: preferences before the views that read rightmode and
     * operationgMode, views before setTrim, visibleTip and the fly-mode setup, and sendThread
     * before workHandler, whose looper onResume also uses for sendHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_ctrl);
        MyApplication.getInstance().addActivity(this);
        getEditor();
        online = getIntent().getBooleanExtra("online", false);
        // Hold mode defaults to true when the extra is missing.
        isHold = getIntent().getBooleanExtra("hold_mode", true);
        if (online) {
            // The protocol object and the connection exist only when started online; its photo and
            // video callbacks do nothing.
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
        // shown and the player never listens. If startListening throws, the error is printed, the
        // same toast is shown, and onCreate carries on.
        if (mAVPlayer.createSocket(2224, -1, "", 2)) {
            mAVPlayer.setQueueMax(1, 30, 256);
            try {
                mAVPlayer.startListening();
            } catch (AVPlayerException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "初始化play失败", Toast.LENGTH_LONG).show();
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
        // Sender thread shared by workHandler here and sendHandler in onResume; onDestroy quits
        // its looper.
        sendThread = new HandlerThread("sendData");
        sendThread.start();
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

    /**
     * Selects the native detector model; this screen uses 1, 2 and −1.
     */
    public void initOpencvMode(int mode) {
        openCVJni.SetModel(mode);
    }

    /**
     * Outside fly mode a tap on the overlay sends the point to the native tracker in stream
     * pixels, dividing by the ratios: screen x 300 with ratio 3.0 becomes 100.
     */
    public boolean rectTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!flyMode) {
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
        return true;
    }

    /**
     * Left wheel for layout 3: a down inside the allowed band moves the wheel under the finger,
     * moves drive it relative to that spot, and up schedules centre messages for this stick's two
     * channels and hides the wheel.
     */
    public boolean rudderLTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + event.getX() + ",y:" + event.getY());
                if (flyMode) {
                    if (operationgMode == 3) {
                        Dbug.i("PreviewActivityTAG", "rudderLTouch_D11: x:" + event.getX() + ",y:" + event.getY());
                        // The 2/3-radius margin keeps the wheel on screen; with the default radius
                        // 636 that margin is 424 px.
                        if (event.getY() > mWheelRadius * 2 / 3 && event.getY() < MainApplication.screenHeight - mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3) {
                            Dbug.i("PreviewActivityTAG", "rudderLTouch_D111: x:" + event.getX() + ",y:" + event.getY());
                            setLeftWheelPosition(event.getX(), event.getY());
                            // Stores the finger position minus the radius so the down point maps
                            // to the wheel centre in later moves.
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
                // rightmode decides which channels the left stick owns: 1 and 2 in right mode,
                // otherwise 3 and 4, matching hideRockerInit.
                if (rightmode) {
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

    /**
     * 右轮盘触摸时：坐标为轮盘中心位置
     */
    public boolean rudderRTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Dbug.i("PreviewActivityTAG", "rudderRTouch_D: x:" + event.getX() + ",y:" + event.getY());
                if (flyMode && operationgMode == 3) {
                    if (event.getY() > mWheelRadius * 2 / 3 && event.getY() < MainApplication.screenHeight - mWheelRadius * 2 / 3
                            && event.getX() < MainApplication.screenWidth - mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3) {
                        xRightEvent = event.getX() - mWheelRadius;
                        yRightEvent = event.getY() - mWheelRadius;
                        // The right touch area starts at mid-screen, so x is shifted by half the
                        // screen width to place the wheel in screen coordinates.
                        setRightWheelPosition(event.getX() + MainApplication.screenWidth / 2f, event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置R：(" + event.getX() + "," + event.getY());
                rightRudder_hide.onTouchHide(event.getX() - xRightEvent, event.getY() - yRightEvent);
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "rudderRTouch_U：(" + event.getX() + "," + event.getY());
                // Message 1 centres all four channels before the stick's own pair is centred
                // again.
                workHandler.sendEmptyMessage(1);
                if (rightmode) {
                    workHandler.sendEmptyMessage(22);
                    workHandler.sendEmptyMessage(23);
                } else {
                    workHandler.sendEmptyMessage(20);
                    workHandler.sendEmptyMessage(21);
                }
                /* 手指离开屏幕，盖住轮盘的view不再显示以便接受触摸 */
                rightRudder_hide.setVisibility(View.INVISIBLE);
                break;
        }
        return true;
    }

    /**
     * Preview gestures: a two-finger pinch zooms from 1× to 4× unless in VR, rotate or stick mode;
     * in rotate mode one finger sets angle and scale from its position around the centre; a double
     * tap resets; a fast long vertical flick spins the picture with xuanRunnable.
     */
    public boolean viewTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Falls through into ACTION_MOVE so the new finger count applies at once.
            case MotionEvent.ACTION_POINTER_DOWN:
                twoPointDistance = AppUtils.spacing(event);
                scaleWidth = oldScaleWidth;
                point_num++;
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置L：(" + event.getX() + "," + event.getY());

                if (point_num == 1)//一个手指划动
                {
                    if (isRotate) {
                        double spacingCenter = AppUtils.spacingCenter(event);

                        // Scale changes by 6 times the change in distance from the centre over the
                        // screen width, so moving 200 px outward on a 1200 px screen adds 1.0.
                        setScaleOfIjk((float) (scaleWidth + 6 * (spacingCenter - down2CenterDistance) / MainApplication.screenWidth));

                        oldAngleWidth = AppUtils.computeCurrentAngle(event.getX(), event.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                        mjpegView.setRotation(oldAngleWidth);
                    }
                } else if (point_num == 2) {
                    if (isVr) return false;
                    if (isRotate || isRoker) return true;

                    scale_num.setVisibility(View.VISIBLE);
                    // Pinch factor is 3 times the spacing change over the screen width, so
                    // spreading 400 px on a 1200 px screen adds 1.0 to the starting zoom.
                    double distance = (AppUtils.spacing(event) - twoPointDistance) * 3 / MainApplication.screenWidth;
                    float distance1 = (float) (scaleWidth + distance);
                    // Pinching below 1× is ignored and the last scale stays.
                    if (distance1 < 1) {
                        return true;
                    }
                    // The label shows the scale truncated to one decimal and capped at 4.0, so
                    // 2.37 reads "2.3x".
                    float f = (int) (distance1 * 10) < 40 ? (int) (distance1 * 10) : 40;

                    scale_num.setText(f / (float) 10 + "x");
                    setScaleOfIjk(distance1);
                    mjpegView.setTranslate(0, 0);
                }

                break;
            case MotionEvent.ACTION_DOWN:

                mHandler.removeCallbacks(xuanRunnable);

                point_num = 1;
                downX = event.getX();
                downY = event.getY();
                mLastTime = mCurTime;
                down2CenterDistance = AppUtils.spacingCenter(event);


                mCurTime = System.currentTimeMillis();
                resetRotaton = false;
                // Two downs within 300 ms count as a double tap: size and rotation reset and the
                // rest of the down handling is skipped.
                if (mCurTime - mLastTime < 300 && point_num == 1) {
                    resetRotaton = true;
                    mjpegView.setSize(1, 1);
                    mjpegView.setRotation(0f);
                    mHandler.removeCallbacks(xuanRunnable);
                    return true;
                }
                Dbug.i("PreviewActivityTAG", "rudderLTouch_D: x:" + event.getX() + ",y:" + event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                point_num--;
                scale_num.setVisibility(View.GONE);
                break;
            case MotionEvent.ACTION_UP:
                long intervalTime = System.currentTimeMillis() - mCurTime;
                double intervalDistance = AppUtils.getDistance(event.getY(), downY);

                // A release within 200 ms of the down that covers over a third of the screen
                // height starts a spin; the right half moving down or the left half moving up sets
                // rotationSense true.
                if (isRotate && intervalTime < 200 && intervalDistance > MainApplication.screenHeight / 3.0f) {
                    if (downX > MainApplication.screenWidth / 2.0f) {
                        if (event.getY() > downY) {
                            rotationSense = true;
                        } else {
                            rotationSense = false;
                        }
                    } else {
                        if (event.getY() > downY) {
                            rotationSense = false;
                        } else {
                            rotationSense = true;
                        }
                    }
                    scaleWidth = oldScaleWidth;
                    // Speed in px per ms, so 600 px in 150 ms gives 4 and each spin step turns 14
                    // degrees.
                    rotationSpeed = intervalDistance / intervalTime;
                    Dbug.i("rrrrr", "viewTouch: " + rotationSpeed);
                    degreeSelf = AppUtils.computeCurrentAngle(event.getX(), event.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                    mHandler.removeCallbacks(xuanRunnable);
                    mHandler.post(xuanRunnable);

                } else {
                    // After a double tap the side of that tap picks the final angle: right half 0
                    // degrees, left half 180.
                    if (resetRotaton) {
                        if (this.downX >= MainApplication.screenWidth / 2f) {
                            mjpegView.setRotation(0);
                        } else {
                            mjpegView.setRotation(180);
                        }
                        mjpegView.setSize(1, 1);
                        scaleWidth = 1;
                        mHandler.removeCallbacks(xuanRunnable);
                    }
                }
                point_num = 0;
                downX = 0;
                downY = 0;
                break;
        }
        return true;
    }

    /**
     * 缩放画面，倍数限制在 0.2 到 4 之间
     */
    private void setScaleOfIjk(float distance1) {
        if (distance1 >= 0.2f && distance1 <= 4f) {
            mjpegView.setSize(distance1, distance1);
        } else if (distance1 < 0.2f) {
            distance1 = 0.2f;
            mjpegView.setSize(distance1, distance1);
        } else if (distance1 > 4f) {
            distance1 = 4f;
            mjpegView.setSize(distance1, distance1);
        } else {
            mjpegView.setSize(1, 1);
        }
        // The stored scale is the clamped value, and the next pinch starts from it.
        this.oldScaleWidth = distance1;

    }

    /**
     * Shows the wheel and lays it out directly with the radius on each side of the point, so the
     * wheel centre sits on the finger.
     */
    public void setLeftWheelPosition(float x, float y) {
        int newX = (int) x;
        int newY = (int) y;
        leftRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + leftRudder_hide.isShown());
        leftRudder_hide.layout(newX - mWheelRadius, newY - mWheelRadius, newX + mWheelRadius, newY + mWheelRadius);
        rocker_hide.invalidate();

    }

    public void setRightWheelPosition(float x, float y) {
        int newX = (int) x;
        int newY = (int) y;
        rightRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + rightRudder_hide.isShown());
        rightRudder_hide.layout(newX - mWheelRadius, newY - mWheelRadius, newX + mWheelRadius, newY + mWheelRadius);
        rocker_hide.invalidate();
    }

    /**
     * Distance between the first two pointers; the event must hold at least two.
     */
    private double distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Creates the main-thread handlers and sendHandler once, resyncs device state, restores the
     * current mode's UI and sets channel 3 for hold mode: 0 when holding, 0x80 (128) otherwise.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hRecTime == null) hRecTime = new Handler();
        if (hRecFlag == null) hRecFlag = new Handler();
        if (holdHandler == null) holdHandler = new Handler();
        if (sendHandler == null) sendHandler = new Handler(sendThread.getLooper(), null);
        syncDeviceStatus();

        if (isMVMode) {
            showMode();
            visibleMusic(true);
        } else {
            showMode();
        }
        manualView.setHold(isHold);
        // Offline there is no protocol object, so channel setup is skipped.
        if (mProtocolBase == null) return;
        if (isHold) {
            mProtocolBase.setChannel3(0x00);
        } else {
            mProtocolBase.setChannel3(0x80);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The wheel radius comes from measured view width, which is only known after layout.
        mWheelRadius = rightRudder_hide.getWidth() / 2;
        mWheelRadius = leftRudder_hide.getWidth() / 2;
        Dbug.i("PreviewActivityTAG", "showFlyMode: " + rightRudder_hide.getWidth() + " " + leftRudder_hide.getWidth());
    }

    /**
     * Requests a batch of device statuses by code and creates the AVI streamer before registering
     * for device broadcasts.
     */
    private void initComm() {
        mCommandManager = CommandManager.getInstance();
        //请求设备其他状态
        mCommandHub.requestStatus("1", "0056");
        mCommandHub.requestStatus("1", "0057");
        mCommandHub.requestStatus("1", "0052");
        mCommandHub.requestStatus("1", "0027");
        mCommandHub.requestStatus("1", "0009");
        mCommandHub.requestStatus("3", "0136");
        mCommandHub.requestStatus("1", "3100");
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(this);
        }

        registerBroadcastReceiver();
    }

    /**
     * Registered on the application context so it outlives view changes; onDestroy unregisters it.
     * On SDK O and later it registers with RECEIVER_NOT_EXPORTED.
     */
    private void registerBroadcastReceiver() {
        if (mReceiver == null) {
            mReceiver = new DeviceBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter("com.jieli.dv.running2_special_data");
        filter.addAction("com.jieli.dv.running2_device_language_changed");
        filter.addAction("com.jieli.dv.running2_init_ctp_socket_success");
        filter.addAction("com.jieli.dv.running2_sdcard_online");
        filter.addAction("com.jieli.dv.running2_sdcard_state");
        filter.addAction("com.jieli.dv.running2_generic_data");
        filter.addAction("com.jieli.dv.running2_modify_flash_setting");
        filter.addAction("com.jieli.dv.running2_device_connection_error");
        filter.addAction("com.jieli.dv.running2_flying_data");
        filter.addAction("gesture_take");
        filter.addAction("gesture_takevideo");
        filter.addAction("time_finish");
        filter.addAction("time_finish_video");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplication().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(mReceiver, filter);
        }

    }

    /**
     * 与设备同步状态
     */
    private void syncDeviceStatus() {
        // For each status it depends on, an empty value becomes "-403", and "-403" or "-1" is
        // requested again; mode 0 and mode 1 each check their own sub-state. It always asks for
        // 0031, then for the camera streams that were playing last time, or for both when neither
        // was.
        Dbug.i("PreviewActivityTAG", "syncDeviceStatus is start!");
        String str = mCommandManager.getDeviceStatus("0001");
        if (TextUtils.isEmpty(str)) {
            str = "-403";
        }
        switch (str) {
            case "0": {
                String pvStatus = mCommandManager.getDeviceStatus("0027");
                if (TextUtils.isEmpty(pvStatus)) {
                    pvStatus = "-403";
                }
                if (pvStatus.equals("-403")) {
                    mCommandHub.requestStatus("1", "0027");
                }
                break;
            }
            case "1": {
                String flashSetting = mCommandManager.getDeviceStatus("0009");
                if (TextUtils.isEmpty(flashSetting)) {
                    flashSetting = "-403";
                }
                if (flashSetting.equals("-403")) {
                    mCommandHub.requestStatus("1", "0009");
                }
                break;
            }
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0001");
                break;
        }
        String ringPwm = mCommandManager.getDeviceStatus("0012");
        if (TextUtils.isEmpty(ringPwm)) {
            ringPwm = "-403";
        }
        switch (ringPwm) {
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0012");
                break;
        }
        String ev = mCommandManager.getDeviceStatus("0054");
        if (TextUtils.isEmpty(ev)) {
            ev = "-403";
        }
        switch (ev) {
            case "-1":
            case "-403":
                mCommandHub.requestStatus("1", "0054");
                break;
        }
        mCommandHub.requestStatus("1", "0031");
        /*获取当前前/后置开启与否*/
        final boolean isFront = mApplication.getFrontLastState();
        final boolean isRear = mApplication.getRearLastState();
        Dbug.w("PreviewActivityTAG", "-syncDeviceStatus- isFront : " + isFront + " , isRear : " + isRear);

        /* 获取后摄像头预览状态 */
        if (isRear) {
            mCommandHub.requestStatus("1", "0061");
        }
        /* 获取前摄像头预览状态 */
        if (isFront) {
            mCommandHub.requestStatus("1", "0050");
        }

        /* 若上次退出前前后置摄像头均为关闭状态则默认同步前后置摄像头状态 */
        if (!isFront && !isRear) {
            /* 获取后摄像头预览状态 */
            mCommandHub.requestStatus("1", "0061");
            /* 获取前摄像头预览状态 */
            mCommandHub.requestStatus("1", "0050");
        }

    }

    public void playInit() {
        setVideoShowRect(isFill);
    }

    public void viewInit() {
        rl_rec_time.setVisibility(View.GONE);
        manualViewInit();
    }

    /**
     * Hands the channels to the on-screen stick: callback 131078 copies four bundle values,
     * crossing Channel4 into protocol channel 3 and Channel3 into channel 4.
     */
    public void manualViewInit() {
        isManual = true;
        manualView.setVisibility(View.VISIBLE);
        motionView.setVisibility(View.GONE);
        manualView.setRightRudderPoint(new Point(128, 128));
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                switch (msg.what) {
                    case 131078:
                        Bundle bundle = msg.getData();
                        mProtocolBase.setChannel1(bundle.getInt("Channel1"));
                        mProtocolBase.setChannel2(bundle.getInt("Channel2"));
                        mProtocolBase.setChannel3(bundle.getInt("Channel4"));
                        mProtocolBase.setChannel4(bundle.getInt("Channel3"));
                        break;
                }
            }

            @Override
            public void onReset(Message msg) {

            }
        });
    }

    /**
     * Layout 3 wiring: the touch areas place the wheels, and each wheel writes its channel pair
     * only while visible, so a hidden wheel cannot move the sticks.
     */
    public void hideRockerInit() {
        left_layout_hide.setOnTouchListener(onRudderLTouch);
        right_layout_hide.setOnTouchListener(onRudderRTouch);
        leftRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                Dbug.i("ddggpp", "thread28:" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + ","
                        + "main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
                if (leftRudder_hide.getVisibility() == View.VISIBLE) {
                    if (rightmode) {
                        mProtocolBase.setChannel2(rockerPosition.y);
                        mProtocolBase.setChannel1(rockerPosition.x);
                    } else {
                        mProtocolBase.setChannel3(rockerPosition.y);
                        mProtocolBase.setChannel4(rockerPosition.x);
                    }
                }
            }
        });
        rightRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                Dbug.i("ddggpp", "thread29:" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + ","
                        + "main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
                if (rightRudder_hide.getVisibility() == View.VISIBLE) {
                    if (rightmode) {
                        mProtocolBase.setChannel3(rockerPosition.y);
                        mProtocolBase.setChannel4(rockerPosition.x);
                    } else {
                        mProtocolBase.setChannel2(rockerPosition.y);
                        mProtocolBase.setChannel1(rockerPosition.x);
                    }
                }
            }
        });
    }

    /**
     * 只初始化左摇杆
     */
    private void topRudderInit() {

        topRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                System.out.println("toproker的位置" + rockerPosition.x + "y的值" + rockerPosition.y);
                Dbug.i("ddggpp", "thread30:" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + ","
                        + "main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
                // Only the x axis is used, as channel 4; the y value is ignored.
                if (topRudder.getVisibility() == View.VISIBLE) {
                    mProtocolBase.setChannel4(rockerPosition.x);
                }
            }
        });
    }

    /**
     * Tilt control: callback 131077 gives x and y (y inverted as 255 − y), a heading and a step
     * flag. While tilt is engaged and the motion button held, speed-scaled x and y go to channels
     * 1 and 2 and the stick graphic follows; step events map y to fixed values and send the frame
     * in a burst.
     */
    public void motionViewInit() {
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        motionView.startSensor();
        motionView.setMsgCallback(new MsgCallback() {        //===-----姿体感界面监听事件---------===
            @Override
            public void onReset(Message msg) {

            }

            @Override
            public void onCallback(Message msg) {
                if (msg.what == 131077) {
                    Bundle b = msg.getData();
                    int x = b.getInt("Channel1") & 0xFF;
                    int y = b.getInt("Channel2") & 0xFF;
                    // Inverting y turns a sensor value of 200 into 55.
                    y = 0xFF - y;
                    y = y & 0xFF;
                    int degreeCurrent = b.getInt("degree");
                    boolean isStepStart = b.getBoolean("step");

                    mProtocolBase.setData(degreeCurrent);
                    int vx = 128;
                    int vy = 128;
                    if (manualView.getMotionPress() && grayFlag) {
                        vx = AppUtils.changeXonSpeed(x, isSpeed);
                        vy = AppUtils.changeXonSpeed(y, isSpeed);
                        if (rightmode) {

                            if (motionPress) {
                                mProtocolBase.setChannel1(vx);
                                mProtocolBase.setChannel2(vy);
                                manualView.setLeftRudderPoint(new Point(x, 255 - y));    //===-----左摇杆的点
                            }
                        } else {
                            if (motionPress) {
                                mProtocolBase.setChannel1(vx);
                                mProtocolBase.setChannel2(vy);
                                manualView.setRightRudderPoint(new Point(x, 255 - y));    //===-----右摇杆的点
                            }
                        }
                    }
                    Dbug.i("PreviewActivityTAG","motionView,x: " + x + ",y:" + y+",vx:" + vx +",vy:"+ vy);

                    if (!isStepStart) {
                        if (manualView.getMotionPress()) {

                            mProtocolBase.setChannel1(128);            // 左右不动
                            // Without step events channel 1 is centred on every callback and
                            // channel 2 on every 70th.
                            mStep++;
                            if (mStep == 70) {
                                mStep = 0;
                                mProtocolBase.setChannel2(128);
                                System.out.println("跟随中值");
                            }
                        }
                    }
                    if (isStepStart) {
                        mStep = 0;
                        System.out.println("跟随的值===================" + y);

                            // Bands: y from 191 to 255 sends 200, 171 to 190 sends 170, 0 to 50
                            // sends 80, and anything else 128.
                            if (y > 190 && y <= 255) {  //-===向前====----
                                mProtocolBase.setChannel2(200);
                            } else if (y > 170 && y <= 190) {
                                mProtocolBase.setChannel2(170);
                            } else if (y >= 0 && y <= 50) { //-===向后=----
                                mProtocolBase.setChannel2(80);
                            } else {
                                mProtocolBase.setChannel2(128);
                            }

                         // The frame goes out 140 times in a row here, on top of rcRunnable's 50
                         // ms stream.
                         for (int i=0;i<140;i++){
                             mCommandHub.sendCommand("3", "0139",
                                     toHex(mProtocolBase.packaging()));
                         }
                    }
                }
            }
        });
    }

    public void setVideoShowRect(boolean isFull) {
        Rect r = new Rect();
        r.left = 0;
        r.right = getWindowManager().getDefaultDisplay().getWidth();
        r.top = 0;
        r.bottom = getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setVideoShowRect(isFill);
    }

    /**
     * Local time formatted as yyyyMMdd_HHmmss.
     */
    public String getCurSysDate() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Back needs two presses within 2 s: the first only toasts and records the time.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(getApplicationContext(), (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops a running recording, since takeVideo toggles it off, and drops filter and rotate state
     * so the preview is plain when shown again.
     */
    @Override
    protected void onPause() {
        if (noCardRecording || isRecording) {
            takeVideo(null);
        }
        con_filter.setBackgroundResource(R.drawable.bg_filter_select);
        mjpegView.setFilterMode(false);
        mjpegView.setFilter(0);
        filterNumber = 0;
        mHandler.removeCallbacks(xuanRunnable);
        mjpegView.setRotation(0);
        mjpegView.setRotateMode(false);
        con_rotate.setBackgroundResource(R.drawable.btn_rotate);
        isRotate = false;
        super.onPause();
    }

    /**
     * Centres the sticks through workHandler and switches off palm detection, stick mode and path
     * drawing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        workHandler.sendEmptyMessage(1);
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        mDetectionHand = false;
        followPalm = false;
        palmVideo = false;
        palm_follow.setImageResource(R.drawable.bg_palm);
        modeText.setText(R.string.flight_mode);
        rokerOff();
        isRoker = false;
        drawline = false;
        manualView.setDrawLineEnable(drawline);
        con_drawline.setImageResource(R.drawable.bg_trail);
    }

    /**
     * Clears every loop flag so worker threads leave their loops, empties each handler, recycles
     * the bitmaps (mBitmap under lock_Gesture so a detector is not reading it), then quits
     * sendThread.
     */
    @Override
    protected void onDestroy() {

        if (!isManual) {
            motionView.finishSensor();
        }
        // Closes any open camera stream on the device before detaching the listener.
        tryToStop();
        // The player outlives the screen until the next one takes its port, so it stops handing
        // frames to this screen.
        mAVPlayer.setOnRTStreamListener(null);

        Recording = false;
        sendFlag = false;
        sendData = false;
        mDetectionHand = false;
        mDetectionFace = false;
        classicalSend = false;
        getApplication().unregisterReceiver(mReceiver);
        if (sendHandler != null) {
            sendHandler.removeCallbacksAndMessages(null);
        }
        if (holdHandler != null) {
            holdHandler.removeCallbacksAndMessages(null);
        }
        if (workHandler != null) {
            workHandler.removeCallbacksAndMessages(null);
            workHandler = null;
        }
        if (timeHandler != null) {
            timeHandler.removeCallbacksAndMessages(null);
            timeHandler = null;
        }
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        lock_Gesture.lock();
        try {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        } finally {
            lock_Gesture.unlock();
        }
        sendThread.getLooper().quit();
        sendThread.quit();
        super.onDestroy();
    }

    private void manualBtnClick(View view) {
        setZhongli();
    }

    // 中立按钮方法， 初始化操作----------==============
    private void setZhongli() {
        // Toggles stick and tilt control: leaving manual sets grayFlag so tilt drives channels 1
        // and 2; returning recentres the stick graphic on the hand's side and attaches the stick
        // callback again.
        if (isManual) {
            motionBtn.setImageResource(R.drawable.bg_motion_press);
            grayFlag = true;
            motionView.setGrayFlagr(isManual);
            isManual = false;
        } else {
            grayFlag = false;
            motionView.setGrayFlagr(isManual);
            isManual = true;
            if (rightmode) {
                manualView.setLeftRudderPoint(new Point(128, 128));  // 摇杆中立需要
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            motionBtn.setImageResource(R.drawable.bg_motion_press);
            manualViewInit();
        }
    }

    /**
     * One-shot lock command: the flag is set now and holdRunnable clears it a second later.
     */
    private void setArm(View v) {
        mProtocolBase.setLock(arm);
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    /**
     * Stop also swaps the land button back to takeoff before the flags are cleared a second later.
     */
    private void stop(View v) {
        mProtocolBase.stop();
        con_takeoff.setVisibility(View.VISIBLE);
        con_land.setVisibility(View.GONE);
        holdHandler.postDelayed(holdRunnable, 1000L);

    }

    /**
     * Roll flag, shown by the pressed image until holdRunnable restores it.
     */
    private void roll(View v) {
        if (online) {
            mProtocolBase.roll();
        }else {
            return;
        }
        rollView.setImageResource(R.drawable.bg_roll_press);
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    /**
     * Sets the one-key descent flag and swaps the land button back to takeoff.
     */
    private void land(View v) {
        if (online) {
            canLand = false;
            mProtocolBase.setOneKeyDown(true);        //==========发送数据位
            con_takeoff.setVisibility(View.VISIBLE);
            con_land.setVisibility(View.GONE);
        }else {
            return;
        }
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    /**
     * Toggles flight and master (tracking) mode. Refused in VGA, VR or drawing, offline, or on a
     * repeat within 1 s, though the 0129 command is sent before these checks. Flight mode stops
     * both detectors and shows the flight layout; master mode asks for confirmation first, and a
     * cancel sets flyMode back to true.
     */
    private void setMode(View v) {
        Dbug.i("PreviewActivityTAG","setLeftWheelPosition: "+ mode_layout.isShown());
        mCommandHub.sendCommand("3", "0129", "1");
        if (isVga) {
            ToastUtils.show(R.string.isrear);
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (drawline) {     // 画线之后就不让切换模式了
            ToastUtils.show(R.string.huaxian);
            return;
        }
        if (online) {
            if (AppUtils.isFastDoubleClick(1000))
                return;
        } else {
            return;
        }
        flyMode = !flyMode;

        // Restarts the 50 ms send loop after 1 s so only one copy runs.
        sendHandler.removeCallbacks(rcRunnable);
        sendHandler.postDelayed(rcRunnable, 1000);

        colorG="R";
        // flyMode=true 航拍模式
        // flyMode=false 大师模式
        if (flyMode) {
            mRectView.setVisibility(View.GONE); /** ---人脸显示界面隐藏 -----------*/
            btn_speed.setVisibility(View.VISIBLE); /**  ----显示调节速度按钮...---------*/
            con_music.setVisibility(View.VISIBLE); /**  ----显示语音按钮...---------*/
            initOpencvMode(-1);
            mDetectionFace = false;   /** --关闭人脸识别-----*/
            mDetectionHand = false;
            followPalm = false;
            palmVideo = false;
            showFlyMode();
            mRectView.setLines(true);
            mode_layout.setImageResource(R.mipmap.btn_flight_mode);
            modeText.setText(R.string.flight_mode);
            colorG="R";
            mHandler.removeCallbacks(masterRunnable);

        } else {
            /**
             * 侦听进入大师模式或者航拍模式
             */
            new MasterHelpDialog(ManualCtrlActivity.this,
                    new MasterHelpDialog.DeleteDialogListener() {
                        @Override
                        public void on_delete_dialog_listener(boolean isok) {
                            if (isok) {
                                if (isShowPtz) {
                                    showPtz();
                                }
                                btn_speed.setVisibility(View.INVISIBLE); /** ----按钮隐藏 -------*/
                                initOpencvMode(2);
                                mRectView.setLines(false);
                                hideFlyMode();
                                if (isRoker) {
                                    rockercon(null);
                                }
                                if (followPalm) {
                                    setPalmFollow(null);
                                }
                                if (palmVideo){
                                    openPalmVideo(null);
                                }
                                hideMenu();
                                menuShow = false;
                                mDetectionHand = false;
                                followFaceMode = false;
                                palmVideo = false;
                                startDetectionFace();
                                mode_layout.setImageResource(R.mipmap.btn_master_mode);
                                modeText.setText(R.string.master_mode);
                                con_menu.setVisibility(View.INVISIBLE);
                                return_control.setVisibility(View.VISIBLE);/** ----大师模式下显示返回控制 -------*/
                                con_music.setVisibility(View.GONE);                    /** ----语音按钮返回不显示 -------*/
                                initOpencvMode(1);

                                // masterRunnable sets model 2 and shows the overlay 1.5 s after
                                // the model is set to 1 here.
                                mHandler.postDelayed(masterRunnable, 1500);  //==========人脸识别的

                            } else {
                                flyMode = true;
                            }
                        }
                    }).show();
        }
    }

    /**
     * Sets the calibration flag and sends one frame at once besides the loop; holdRunnable clears
     * it a second later.
     */
    private void calibration(View v) {        //----====角度校准
        if (online) {
            mProtocolBase.calibration();
            calibration.setImageResource(R.drawable.calibra_nomall_pre);
            mCommandHub.sendCommand("3", "0139",
                    toHex(mProtocolBase.packaging()));
        } else {
            return;
        }
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    private void mMenu(View v) {
        // The menu only toggles in flight mode.
        if (!flyMode) {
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

    // 跟随手掌
    private void setPalmFollow(View v) {
        // Refused offline or on camera type 1. Turns gesture capture off, toggles following, and
        // starts the hand thread if needed; turning following off stops detection.
        if (online) {
            // type = 1,是后盖
            if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                ToastUtils.show(R.string.isrear);
                return;
            }

        }else {
            return;
        }
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        palmVideo = false;

        /** =======判断手掌跟随的标志位---点击之后，设置取反=============*/
        followPalm = !followPalm;
        if (!followPalm) {

            mRectView.setLines(true);
            modeText.setText(R.string.flight_mode);
            mRectView.setVisibility(View.GONE);
            palm_follow.setImageResource(R.drawable.bg_palm);
            mDetectionHand = false;

        } else {
            modeText.setText(R.string.hand_mode);
            mRectView.setLines(false);
            palm_follow.setImageResource(R.drawable.bg_palm_pre);
            mRectView.setVisibility(View.VISIBLE);
            if (!mDetectionHand) {
                startDetection();
            }
            if (isShowPtz) {
                showPtz();
            }
        }

    }

    /** 实现相机的翻转--------*/
    private void rev(View v) {
        // Sends 3100 with the opposite of the last reported value; the status request goes out
        // first, but its reply arrives later and only affects the next tap.
        if (isVga) {
            Toast.makeText(getApplicationContext(), R.string.rear_cmarea, Toast.LENGTH_SHORT).show();
            return;
        }
        mCommandHub.requestStatus("1", "3100");
        if (mState == 0) {
            mCommandHub.sendCommand("1", "3100", "1");  /** ----发送实现翻转命令-------*/
        } else {
            mCommandHub.sendCommand("1", "3100", "0");
        }
    }

    //摇杆页面
    private void rockercon(View v) {

        // Toggles stick mode unless drawing; turning it on restarts the send loop after 1 s and
        // shows the sticks, and active face tracking is ended through returnControl.
        if (!drawline) {
            isRoker = !isRoker;
            if (isRoker) {
                mCommandHub.sendCommand("3", "068", "1");
                mCommandHub.sendCommand("3", "0129", "1");
                sendData = true;
                sendHandler.removeCallbacks(rcRunnable);
                sendHandler.postDelayed(rcRunnable, 1000);
                rokerOn();
            } else {
                sendData = false;
                rokerOff();
            }

            if (mDetectionFace) {  /** ------返回控制 ----------*/
                returnControl(null);
            }
        }
    }

    /**
     * Channel 3 starts at 0 in hold mode and at 128 otherwise; the trim views show only when
     * WIFI_Name is 3.
     */
    public void rokerOn() {
        mProtocolBase.setRockerSend(true);
        con_stop.setVisibility(View.VISIBLE);
        if (MainApplication.WIFI_Name==3){
            ll_trim.setVisibility(View.VISIBLE);
            trim1.setVisibility(View.VISIBLE);
            trim2.setVisibility(View.VISIBLE);
            trim3.setVisibility(View.VISIBLE);
        }
        showFlyMode();

        con_rockercon.setImageResource(R.drawable.off);
        con_hide.setBackgroundResource(R.drawable.mv_game_pre);

        manualView.setHold(isHold);
        if (isHold) {
            mProtocolBase.setChannel3(0);
        } else {
            mProtocolBase.setChannel3(128);
        }
    }

    public void rokerOff() {
        mProtocolBase.setRockerSend(false);
        con_stop.setVisibility(View.INVISIBLE);
        trim3.setVisibility(View.GONE);
        ll_trim.setVisibility(View.GONE);
        hideFlyMode();
        con_rockercon.setImageResource(R.drawable.on);
        con_hide.setBackgroundResource(R.drawable.mv_game);

    }

    /**
     * Return-home flag; any pending holdRunnable is removed first so the full second counts from
     * now.
     */
    private void retrun(View v) {
        if (online) {
            mProtocolBase.rth();
        } else {
            return;
        }
        con_return.setImageResource(R.drawable.btn_return_home);
        holdHandler.removeCallbacks(holdRunnable);
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    //======================无头模式
    private void onHead(View v) {
        // Both noHead setters always get the same value.
        if (!online) {
            return;
        }
        nohead = !nohead;    // 无头模式操作   nohead设定
        if (nohead) {
            onhead.setImageResource(R.drawable.btn_headless_mode_pre);
            mProtocolBase.noHead(nohead);
            mProtocolBase.noHead_old(nohead);
        } else {
            onhead.setImageResource(R.drawable.btn_headless_mode);
            mProtocolBase.noHead(nohead);
            mProtocolBase.noHead_old(nohead);
        }
    }

    /**
     * 画线方案
     */
    private void drawline(View v) {
        // Drawing mode hides the flight layout and enables path drawing on the manual view;
        // leaving it restores the layout and centres all sticks.
        drawline = !drawline;
        // ture =画线模式
        if (drawline) {
            hideFlyMode();
            manualView.setRight(rightmode);
            rocker_hide.setVisibility(View.GONE);
            manualViewInit();

            if (operationgMode == 1) {
                topRudder.setVisibility(View.VISIBLE);
            }
            manualView.setVisibility(View.VISIBLE);
            rl_manual.setVisibility(View.VISIBLE);
            manualView.setDrawLineEnable(drawline);
            con_drawline.setImageResource(R.drawable.bg_trail_pre);
            manualView.setPosi();
        } else {
            showFlyMode();
            manualView.setDrawLineEnable(drawline);
            con_drawline.setImageResource(R.drawable.bg_trail);
            workHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Each level sets the button image, the manual view speed and the protocol's local speed
     * together.
     */
    private void speed(View view) {
        speed++;
        if (speed == 0) {
            btn_speed.setImageResource(R.drawable.btn_speed_30);
            manualView.setSpeed(0);
            mProtocolBase.setLocalSpeed(0);
            isSpeed = 0;
        } else if (speed == 1) {
            btn_speed.setImageResource(R.drawable.btn_speed_60);
            manualView.setSpeed(1);
            mProtocolBase.setLocalSpeed(1);
            isSpeed = 1;
        } else if (speed == 2) {
            btn_speed.setImageResource(R.drawable.btn_speed_100);
            manualView.setSpeed(2);
            mProtocolBase.setLocalSpeed(2);
            isSpeed = 2;
            speed = -1;
        }
    }

    /**
     * 点击事件
     */
    private void back(View view) {
        finish();
    }

    //打开手掌跟随
    private void openPalmVideo(View view) {
        // Gesture-triggered capture: refused offline or on camera type 1; following is turned off,
        // and the hand thread runs while this is on.
        if (!online) {
            return;
        }
        if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
            ToastUtils.show(R.string.isrear);
            return;
        }

        palmVideo = !palmVideo;

        palm_follow.setImageResource(R.drawable.bg_palm);
        followPalm = false;
        modeText.setText(R.string.flight_mode);

        if (palmVideo) {
            mRectView.setLines(true);
            open_palmVideo.setImageResource(R.drawable.bg_palm1_press);
            mRectView.setVisibility(View.VISIBLE);
            if (!mDetectionHand) {
                startDetection();
            }
        } else {

            mRectView.setVisibility(View.GONE);
            open_palmVideo.setImageResource(R.drawable.bg_palm1);
            mDetectionHand =  false;
        }

    }

    /**
     * Toggles face (model 1) and body (model 2) tracking; colorG is reset now and again 500 ms
     * later on the send thread, which drops a green lock set by a pass in between.
     */
    private void chooseMode(View view) {
        if (!online) {
            return;
        }
        followFaceMode = !followFaceMode;
        mDetectionHand = false;

        if (followFaceMode) {
            con_face.setImageResource(R.drawable.bg_face);
            isTracker = 0;
            initOpencvMode(1);
        } else {
            isTracker = 0;
            initOpencvMode(2);
            con_face.setImageResource(R.drawable.bg_body);
        }
        colorG = "R"; //人脸 颜色
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                colorG = "R";
            }
        }, 500);
    }

    /**
     * Blocked while an encode or merge runs.
     */
    private void openAlbum(View view) {
        if (!canRecord) {
            ToastUtils.show(R.string.wait);
            return;
        }
        AlbumListActivity.start(this, false);
    }

    private void vga2(View view) {
        vga(view);
    }

    /**
     * Toggles the VGA stream, only online and in flight mode. It flags a size switch, picks
     * position 0 or 1, marks the next frame as first and closes the stream; the close reply
     * reopens it with the new size.
     */
    private void vga(View view) {
        Dbug.i("PreviewActivityTAG", "isFrontStreamPlaying: " + mAVPlayer.isFrontStreamPlaying() + ",isRearStreamPlaying:" + mAVPlayer.isRearStreamPlaying());

        if (!online) {
            return;
        }
        //是否是主机模式
        if (!flyMode) {
            ToastUtils.show(R.string.ismastermode);
            return;
        }
        isSelectRTSLevel = true;
        isVga = !isVga;
        if (isVga) {
            currentSizePosition = 0;
        } else {
            currentSizePosition = 1;
        }
        mFirst = true;
        CommunicationService.isVga = isVga;

        tryToStop();
        mjpegView.setVisibility(View.GONE);
    }

    /**
     * Sends the close command for each stream that is playing and requests its state again.
     */
    private void tryToStop() {
        if (mAVPlayer.isFrontStreamPlaying()) {
            System.out.println("关闭流");
            mCommandHub.sendCommand("1", "0051", "1");
            mCommandHub.requestStatus("1", "0050");
        }
        if (mAVPlayer.isRearStreamPlaying()) {
            System.out.println("关闭流1");
            mCommandHub.sendCommand("1", "0062", "1");
            mCommandHub.requestStatus("1", "0061");
        }
    }

    /**
     * VR shows the second picture, resets pan and zoom on both views and closes PTZ if it is open.
     */
    private void vr(View view) {
        if (!online) {
            return;
        }
        isVr = !isVr;
        if (isVr) {
            mjpegView1.setVisibility(View.VISIBLE);
            mjpegView.setTranslate(0, 0);
            mjpegView1.setTranslate(0, 0);

            mjpegView1.setVr(true);
            mjpegView.setVr(true);
            mjpegView.clearCanvas();
            mjpegView1.clearCanvas();
            mjpegView.setBackground(null);
            mjpegView1.setBackground(null);
            h_ac.setBackground(null);
            if (isShowPtz)
                showPtz();
            mjpegView.setSize(1, 1);
            mjpegView1.setSize(1, 1);

        } else {
            mjpegView.setVr(false);
            mjpegView1.setVr(false);
            mjpegView1.setVisibility(View.GONE);
        }
    }

    /**
     * One-key takeoff flag; canLand lets visibleMusic bring the land button back.
     */
    private void takeoff(View view) {

        if (!online) {
            return;
        }
        canLand = true;
        mProtocolBase.setOneKeyFly(true);
        con_takeoff.setVisibility(View.GONE);
        con_land.setVisibility(View.VISIBLE);
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * Upper-case hex, two characters per byte, so {0x0A, 0xFF} gives "0AFF"; null gives an empty
     * string.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 0x0f keeps negative bytes in range: (byte) 0xFF >> 4 is −1, and −1 & 0x0f
        // is 15, which picks 'F'.
        sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(b & 0x0f));
    }

    /**
     * Phone-side recording toggle: start builds an AvcEncoder at the saved size, or 1280×720 at 25
     * in VGA, fed with Mat frames from the preview; stop ends the encoder and waits for its
     * callback. A repeat within 1.5 s is ignored.
     */
    private void takeVideo(View view) {
        if (!online) {
            return;
        }
        if (!canRecord) {
            ToastUtils.show(R.string.wait);
            return;
        }

        if (!AppUtils.isFastDoubleClick(1500)) {
            if (isRecording) {
                isRecording = false;
                avcCodec.StopThread();
                mjpegView.stopRecord();
                hideVideoUI();
                // canRecord stays false until the encoder reports back in onSuccess or onFailed, so
                // album, photo-video and new recordings wait for it.
                canRecord = false;
            } else {
                isRecording = true;
                Dbug.i("PreviewActivityTAG", "mjpegView-startRecord frameRate: " + frameRate);

                if (!isVga) {
                    mjpegView.setRecordSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
                    avcCodec = new AvcEncoder(mApplication.videoWidthSave, mApplication.videoHeightSave, 15, 9000000);
                } else {
                    mjpegView.setRecordSize(1280, 720);
                    avcCodec = new AvcEncoder(1280, 720, 25, 9000000);
                }


                mjpegView.setVideoCallback(new IActionListener<Mat>() {
                    @Override
                    public void onSuccess(Mat obj) {
                        // 将Mat格式数据放进录制队列
                        avcCodec.MATQueue.add(obj);
                    }

                    @Override
                    public void onError(int errorId, String errorMsg) {

                    }
                });
                avcCodec.setJpeg(true);
                avcCodec.setH264CallBack(new AvcEncoder.H264CallBack() {
                    @Override
                    public void onSuccess(String path) {
                        // On save the file is either merged with the selected song through message
                        // 28 or listed in the album at once.
                        oldVideoUrl = path;
                        Dbug.i("rxffmpeg", "onSuccess: " + path);
                        if (!selectedMusic) {
                            ToastUtils.show(R.string.savesuccess);
                        }
                        mHandler.sendEmptyMessage(17);
                        if (selectedMusic && song != null && song.getPath() != null) {
                            canRecord = false;
                            mHandler.sendEmptyMessageDelayed(28, 100);
                        } else {
                            pushData(true, path);
                            canRecord = true;
                        }

                    }


                    @Override
                    public void onFailed() {
                        ToastUtils.show("Save failed");
                        canRecord = true;
                    }

                    @Override
                    public void onRate() {

                    }

                    @Override
                    public void onFrame(byte[] buf) {

                    }
                });
                mjpegView.startRecord();
                avcCodec.StartThread();
                showVideoUI();
            }
            SoundPoolHelper.getInstance().play(2);
        }
    }

    private void knowIt1(View view) {
        mHandler.removeMessages(29);
        mHandler.sendEmptyMessage(29);
    }

    private void knowIt(View view) {
        mHandler.removeMessages(29);
        mHandler.sendEmptyMessage(29);
    }

    /**
     * 全景拍照
     */
    private void panoImage(View view) {
        // Panorama is refused offline, within 1.2 s, in VR or VGA, or while a run is in progress.
        // Confirming sets panoSpeed (empty text counts as 30, giving 180), sends 35 to arm the
        // first capture and starts the progress bar.
        if (!online) {
            return;
        }

        if (AppUtils.isFastDoubleClick(1200)) {
            return;
        }
        if (isVr) {
            return;
        }
        if (isVga) {
            return;
        } else {

            if (panoN > 0) {
                return;
            }
            EditDialog dialog = new EditDialog(this);
            dialog.setOnclickListener(getString(R.string.cancel), getString(R.string.submit), new EditDialog.OnclickListener() {
                @Override
                public void onNoClick() {
                    isPanorama = false;
                }

                @Override
                public void onYesClick(String text) {
                    isPanorama = true;
                    if (isPanorama) {
                        if (text.isEmpty()) {
                            text = "30";
                        }
                        panoSpeed = (150 + Integer.parseInt(text));
                        mHandler.sendEmptyMessage(35);
                        ToastUtils.show(R.string.pano_tip);
                        showDownload();
                    } else {
                        CyvoRo.stitchImageRelease();
                    }
                    com.fh.util.Dbug.i("ggppptime", "onYesClick" + panoSpeed);
                }
            });
            dialog.setTitle("全景拍照");
            dialog.setMessage("选择速度范围 0 - 100");
            dialog.setDefaultNum("30");
            dialog.setRange(0, 100);
            dialog.show();
        }
    }

    /**
     * Called for each captured panorama frame. The tenth call stops the turn messages, centres the
     * sticks and stitches on a new thread, saving a JPEG on success and resetting the run either
     * way.
     */
    private void saveMergePicture(Bitmap mBitmap) {
        if (cyvoRo == null) {
            cyvoRo = new CyvoRo();
        }
        // downTIme takes the old count and downloadRunnable adds one, so the bar shows the new
        // count: the third frame shows 3.
        downTIme = panoN;
        panoN += 1;

        com.fh.util.Dbug.i("ggppptime", "全景图片数量" + panoN);
        mHandler.post(downloadRunnable);
        if (panoN >= 10) {
            mHandler.removeMessages(35);
            mHandler.sendEmptyMessage(17);
            workHandler.sendEmptyMessage(1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Dbug.i("ggppptime", "线程-MergePicture: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                    String savePhotoName = AppUtils.getQJPhotoName();
                    String savePhotoPath = AppUtils.getCameraPath() + File.separator + savePhotoName;
                    Dbug.i("ggppptime", "MergePicture-pro: ");
                    Bitmap bitmap = cyvoRo.finishStitcher(mApplication.getApplicationContext(), savePhotoPath, savePhotoName, 0, 1, 10);
                    if (bitmap != null) {
                        AppUtils.bitmapToFile(mApplication.getApplicationContext(), bitmap, savePhotoPath, savePhotoName, 100);
                        FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(savePhotoPath), "image/jpeg");
                        Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("全景拍照保存成功");
                            }
                        });
                        CyvoRo.stitchImageRelease();
                        isPanorama = false;
                        panoN = 0;
                    } else {
                        com.fh.util.Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("合成失败");
                            }
                        });
                        CyvoRo.stitchImageRelease();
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
     * Clears the flag first so onVideo stops feeding, then stops the zoom thread or the AVI file.
     */
    private void stopNoCardRecording() {
        noCardRecording = false;
        if (mAVIStreamer != null) {
            if (mAVIStreamer.isRecording()) {
                if (isNeedZoomImg) {
                    stopZoomImgThread();
                } else {
                    mAVIStreamer.stopRecording();
                }
            }
        } else {
            Dbug.i("PreviewActivityTAG", "stopNoCardRecording Already stop recording=");
        }
    }

    /**
     * Needs a device UUID and a camera folder; it throws IllegalAccessError if the folder cannot
     * be created, then configures the streamer's audio, video size, rate, path and duration.
     */
    private void initAVIStreamer(int frameRate, int videoWidth, int videoHeight, int recordInterval) {
        Dbug.i("PreviewActivityTAG", "initAVIStreamer frameRate=" + frameRate);
        if (TextUtils.isEmpty(mApplication.getDeviceUUID())) {
            Dbug.e("PreviewActivityTAG", "initAVIStreamer UUID is null");
            return;
        }
        // create dir
        Environment.getExternalStorageDirectory();
        String dirPath = AppUtils.getCameraPath() + File.separator;
        if (TextUtils.isEmpty(dirPath)) {
            Dbug.e("PreviewActivityTAG", "Record dir is null");
            return;
        }

        File rootDir = new File(dirPath);
        if (!rootDir.exists()) {
            if (!rootDir.mkdir()) {
                throw new IllegalAccessError("Create " + dirPath + " failure.");
            }
        }

        Dbug.i("PreviewActivityTAG", "initAVIStreamer dirPath = " + dirPath);
        if (mAVIStreamer != null) {
            mAVIStreamer.configureAudio(8000, 16, 1);
            mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
            mAVIStreamer.setFilePath(dirPath);
            mAVIStreamer.setDuration(recordInterval);
        }
    }

    /**
     * Starts only with external storage mounted and over 50 MiB free. When free space is below
     * noCardRecordMax × 100 MiB the cap drops to four fifths of free space in 100 MiB units: 1 GiB
     * free gives 8.
     */
    private void startNoCardRecording() {
        if (mAVIStreamer != null && !mAVIStreamer.isRecording()) {
            String sdCardState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
                long sdCardFreeBytes = StorageUtil.getSdCardFreeBytes();
                if (sdCardFreeBytes > (50 * 1024 * 1024)) {
                    long fileListSize = 100 * 1024 * 1024;
                    if (sdCardFreeBytes < (noCardRecordMax * fileListSize)) {
                        noCardRecordMax = (int) ((sdCardFreeBytes / 5) * 4 / fileListSize);
                    }

                    Dbug.e("PreviewActivityTAG", "startNoCardRecording startRecording=");
                    mAVIStreamer.startRecording();
                    Dbug.i("52gggg", "startNoCardRecording22: ");
                    noCardRecording = true;
                    showVideoUI();
                }
            }
        } else {
            Dbug.i("PreviewActivityTAG", "startNoCardRecording Already start recording=");
        }
    }

    /**
     * Plays the shutter sound even when offline. Online it asks the device to shoot if it has a
     * card, then takes the next preview frame: a background thread scales it to the save size,
     * writes a JPEG at quality 90, shows a 1.8 s thumbnail and notifies the media scanner.
     */
    private void takePhoto(View view) {
        SoundPoolHelper.getInstance().play(1);
        if (!online) {
            return;
        }
        if (mApplication.isSdcardExist()) {
            if (mHandler != null) {
                // MSG_TAKE_PHOTO is sent only when mApplication reports an SD card. The local
                // capture below still runs either way.
                mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
            }
        }

        if (noCardTaking) {
            Toast.makeText(getApplicationContext(), R.string.wait, Toast.LENGTH_SHORT).show();
            return;
        }
        mjpegView.setPhotoCallback(new IActionListener<Bitmap>() {
            @Override
            public void onSuccess(final Bitmap obj) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String dirPath = AppUtils.getCameraPath();
                        if (TextUtils.isEmpty(dirPath)) {
                            Dbug.e("PreviewActivityTAG", "Record dir is null");
                            return;
                        }
                        // ARGB_4444 uses two bytes per pixel, half of ARGB_8888, for the thumbnail
                        // copy.
                        bmp = obj.copy(Bitmap.Config.ARGB_4444, true);
                        savePhotoPath = dirPath;
                        savePhotoName = IConstant.JPG_PREFIX + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
                        String path = savePhotoPath + File.separator + savePhotoName;
                        boolean isSave = AppUtils.bitmapToFile(getApplicationContext(), BitmapUtil.getBitmapSizeByC(obj, photoSaveWidth, photoSaveHeight, false), path, savePhotoName, 90);
                        if (isSave) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bmp != null) {
                                        gesture_thum.setVisibility(View.VISIBLE);
                                        gesture_thum.setImageBitmap(bmp);
                                        mHandler.removeCallbacks(thumRunnable);
                                        mHandler.postDelayed(thumRunnable, 1800);
                                        ToastUtils.show(path);
                                    }

                                }
                            });
                            FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(path), "image/jpeg");
                        }
                    }
                }).start();
            }

            @Override
            public void onError(int errorId, String errorMsg) {

            }
        });
        mjpegView.startShot();

    }

    /**
     * Prepares a phone-side photo name after checking for mounted storage with over 50 MiB free;
     * it sets noCardTaking, which makes takePhoto refuse until a broadcast clears it.
     */
    private void startNoCardTaking() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            long freeSpace = StorageUtil.getSdCardFreeBytes();
            if (freeSpace <= 50 * 1024 * 1024) {
                Toast.makeText(getApplicationContext(), R.string.phone_space_inefficient, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(getApplicationContext(), "no sdcard", Toast.LENGTH_LONG).show();
            return;
        }
        String path = AppUtils.getCameraPath()+File.separator;
        if (TextUtils.isEmpty(path)) {
            Dbug.e("PreviewActivityTAG", "Record dir is null");
            return;
        }
        File dir = new File(path);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                throw new IllegalAccessError("Create " + path + " failure.");
            }
        }
        savePhotoPath = path;
        savePhotoName = JPG_PREFIX + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
        Dbug.i("52gggg","savePhotoPath: "+savePhotoPath+"");
        Dbug.w("PreviewActivityTAG", "-startNoCardTaking- isOpenFlash = " + isOpenFlash + "");
        noCardTaking = true;
    }

    /**
     * Both hand layouts use the same codes: 0 and 1 drive channel 3, 2 and 3 channel 1, 4 and 5
     * channel 2, and 6 engages tilt through motionPress.
     */
    private void initClassicalBtn(){
        leftmotion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LongTouchSendCmd(ManualCtrlActivity.this,6,event);
                return true;
            }
        });
        rightmotion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LongTouchSendCmd(ManualCtrlActivity.this,6,event);
                return true;
            }
        });
        leftUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftUp.setBackgroundResource(R.drawable.btn_on1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,0,event);
                return true;
            }
        });
        leftDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,1,event);
                return true;
            }
        });
        leftRLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRLeft.setBackgroundResource(R.drawable.btn_left_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,2,event);
                return true;
            }
        });
        leftRRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRRight.setBackgroundResource(R.drawable.btn_right_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,3,event);
                return true;
            }
        });
        leftRUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRUp.setBackgroundResource(R.drawable.btn_on2_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,4,event);
                return true;
            }
        });
        leftRDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                leftRDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,5,event);
                return true;
            }
        });
        rightUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightUp.setBackgroundResource(R.drawable.btn_on1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,0,event);
                return true;
            }
        });
        rightDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,1,event);
                return true;
            }
        });
        rightLLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLLeft.setBackgroundResource(R.drawable.btn_left_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,2,event);
                return true;
            }
        });
        rightLRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLRight.setBackgroundResource(R.drawable.btn_right_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,3,event);
                return true;
            }
        });
        rightLUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLUp.setBackgroundResource(R.drawable.btn_on2_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,4,event);
                return true;
            }
        });
        rightLDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rightLDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                LongTouchSendCmd(ManualCtrlActivity.this,5,event);
                return true;
            }
        });
    }

    /**
     * ACTION_DOWN starts a new thread that applies the pressed direction every 100 ms while
     * longPress holds; ACTION_UP clears it, centres the channels that code touches and restores
     * every button image.
     */
    private void LongTouchSendCmd(Activity mActivity,final int c,MotionEvent event){
        Dbug.i("ddggpp","thread38:"+Thread.currentThread().getName()+" "+Thread.currentThread().getId()+",main:"+
                getMainLooper().getThread().getName()+" "+getMainLooper().getThread().getId());
        int at = event.getAction();
        switch (at) {
            case MotionEvent.ACTION_DOWN:
                longPress=true;
                classicalSend=true;
                // keeps sending the pressed direction every 100 ms until the button is released
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        while (classicalSend) {
                            if (longPress) {
                                switch (c) {
                                    case 0:
                                        Dbug.i("PreviewActivityTAG", "发送0");
                                        mProtocolBase.setChannel3(channel1);
                                        break;
                                    case 1:
                                        Dbug.i("PreviewActivityTAG", "发送1");
                                        mProtocolBase.setChannel3(channel2);
                                        break;
                                    case 2:
                                        Dbug.i("PreviewActivityTAG", "发送2");
                                        mProtocolBase.setChannel1(channel2);
                                        break;
                                    case 3:
                                        Dbug.i("PreviewActivityTAG", "发送3");
                                        mProtocolBase.setChannel1(channel1);
                                        break;
                                    case 4:
                                        Dbug.i("PreviewActivityTAG", "发送4");
                                        mProtocolBase.setChannel2(channel1);
                                        break;
                                    case 5:
                                        Dbug.i("PreviewActivityTAG", "发送5");
                                        mProtocolBase.setChannel2(channel2);
                                        break;
                                    case 6:
                                        Dbug.i("PreviewActivityTAG", "发送6");
                                        motionPress = true;
                                        break;
                                    case 7:
                                        Dbug.i("PreviewActivityTAG", "发送7");

                                        break;
                                }
                                SystemClock.sleep(100);
                            } else {
                                motionPress = false;
                                // On release the loop recentres the stick graphic and exits.
                                if (rightmode) {
                                    manualView.setLeftRudderPoint(new Point(128, 128));
                                } else {
                                    manualView.setRightRudderPoint(new Point(128, 128));
                                }
                                break;
                            }
                        }
                    }
                }.start();
                break;
            case MotionEvent.ACTION_UP:
                longPress=false;
                motionPress=false;
                // Codes 0 and 1 only touch channel 3; any other code centres channels 1 and 2.
                if(c==0||c==1){
                    mProtocolBase.setChannel3(128);
                }else{
                    mProtocolBase.setChannel1(128);
                    mProtocolBase.setChannel2(128);
                }

                if(rightmode){
                    manualView.setLeftRudderPoint(new Point(128, 128));
                }else{
                    manualView.setRightRudderPoint(new Point(128, 128));
                }


                leftUp.setBackgroundResource(R.drawable.btn_on1);
                leftDown.setBackgroundResource(R.drawable.btn_under_the1);
                leftRLeft.setBackgroundResource(R.drawable.btn_left);
                leftRRight.setBackgroundResource(R.drawable.btn_right);
                leftRUp.setBackgroundResource(R.drawable.btn_on2);
                leftRDown.setBackgroundResource(R.drawable.btn_under_the);

                rightUp.setBackgroundResource(R.drawable.btn_on1);
                rightDown.setBackgroundResource(R.drawable.btn_under_the1);
                rightLLeft.setBackgroundResource(R.drawable.btn_left);
                rightLRight.setBackgroundResource(R.drawable.btn_right);
                rightLUp.setBackgroundResource(R.drawable.btn_on2);
                rightLDown.setBackgroundResource(R.drawable.btn_under_the);
                break;
            default:
                break;
        }
    }

    private void setEditor(boolean isChecked){
        editor.putBoolean("flight", isChecked);
        editor.commit();
    }

    /**
     * flightMode and flyMode both start from the saved flight flag (default true), rightmode from
     * "right" (default false) and the layout from operateMode (default 2).
     */
    private void getEditor(){
        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = pref.edit();
        boolean right = pref.getBoolean("right", false);
        int operateMode=pref.getInt("operateMode",2);
        AppUtils.getAppLanguage();
        issave = pref.getBoolean("saveparam", false);
        flyMode = flightMode = pref.getBoolean("flight", true);
        rightmode = right;
        operationgMode=operateMode;
    }

    /**
     * Shows the layout's tip and hides it 4 s later through message 29.
     */
    private void visibleTip(){
        con_tips.setVisibility(View.VISIBLE);
        if(operationgMode==0){
            tip_image1.setImageResource(R.mipmap.tips_top);
            tip_text1.setText(R.string.tips1);
        }else if(operationgMode==1){
            tip_image1.setImageResource(R.mipmap.tips_top);
            tip_text1.setText(R.string.tips1);
            tip_text3.setVisibility(View.VISIBLE);
        }else if(operationgMode==2){
            tip_text1.setVisibility(View.GONE);
            tip_image1.setVisibility(View.GONE);
        }else if(operationgMode==3){
            tip_image1.setImageResource(R.mipmap.tips_top3);
            tip_text1.setText(R.string.tips4);
        }
        mHandler.sendEmptyMessageDelayed(29, 4000);
    }

    /**
     * Attaches the trim callbacks and, when saving is on, restores positions; trim3 and trim4 both
     * read key trim4 to match their callbacks.
     */
    private void setTrim() {
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);
        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        if (issave) {
            if (null != trim1) {
                trim1.setPosition(pref.getInt("trim1",128));
                trim2.setPosition(pref.getInt("trim2",128));
                trim3.setPosition(pref.getInt("trim4",128));
                trim4.setPosition(pref.getInt("trim4",128));
            }
        }
        if (rightmode) {
            manualView.setRight(true);
        }
    }

    /**
     * Which extra buttons show depends on WIFI_Name: with 3 the palm-follow, body, camera and fix
     * buttons stay hidden, and the fix button also needs hasFix and a WIFI_Name other than 1.
     */
    private void showMenu() {
        if (MainApplication.WIFI_Name != 3) {
            palm_follow.setVisibility(View.VISIBLE);
            mode_layout.setVisibility(View.GONE);
            con_body.setVisibility(View.VISIBLE);
            switchCamera.setVisibility(View.VISIBLE);
            if (MainApplication.WIFI_Name != 1) {
                if (hasFix) {
                    con_fix.setVisibility(View.VISIBLE);
                }
            }
        }
        open_palmVideo.setVisibility(View.VISIBLE);
        vr.setVisibility(View.VISIBLE);
        onhead.setVisibility(View.VISIBLE);
        con_rev.setVisibility(View.VISIBLE);
        con_drawline.setVisibility(View.VISIBLE);

    }

    private void hideMenu() {
        menuShow = false;
        open_palmVideo.setVisibility(View.GONE);
        con_fix.setVisibility(View.GONE);
        con_body.setVisibility(View.GONE);
        switchCamera.setVisibility(View.GONE);
        vr.setVisibility(View.GONE);
        onhead.setVisibility(View.GONE);
        con_return.setVisibility(View.GONE);
        palm_follow.setVisibility(View.GONE);
        con_rev.setVisibility(View.GONE);
        con_drawline.setVisibility(View.GONE);
    }

    /**
     * Restores the mode UI on resume. It reads flightMode, which only getEditor sets from
     * preferences, not the toggled flyMode.
     */
    public void showMode() {
        mCommandHub.sendCommand("3", "068", "1");
        mCommandHub.sendCommand("3", "0129", "1");
        if (flightMode) {
            mDetectionFace = false;
            mDetectionHand = false;
            followPalm = false;
            palmVideo = false;
            mRectView.setLines(true);
            mRectView.setVisibility(View.GONE);
            mode_layout.setImageResource(R.mipmap.btn_flight_mode);
            modeText.setText(R.string.flight_mode);
            con_music.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
        } else {
            menuShow = false;
            hideMenu();
            hideFlyMode();
            mRectView.setLines(false);
            palmVideo = false;
            mDetectionHand = false;
            followFaceMode = false;
            mode_layout.setImageResource(R.mipmap.btn_master_mode);
            modeText.setText(R.string.master_mode);
            con_music.setVisibility(View.GONE);
            btn_speed.setVisibility(View.INVISIBLE);
            this.initOpencvMode(1);
            mHandler.postDelayed(masterRunnable, 1500);
            startDetectionFace();
        }
    }

    /**
     * Wires the controls for the chosen layout once at startup; layout 2 only needs the manual
     * view set up at the top.
     */
    private void initFlyMode(){
        manualViewInit();
        if(operationgMode==0){
            initClassicalBtn();
            topRudderInit();
        }else if(operationgMode==1){
            topRudderInit();
            initClassicalBtn();
            motionViewInit();
        }else if(operationgMode==2){
            // no extra setup for this mode
        }else if(operationgMode==3){
            hideRockerInit();
        }
    }

     /**
      * Shows the controls of the current layout on the chosen hand side.
      */
     private void showFlyMode(){
         con_face.setVisibility(View.GONE);
         if(operationgMode==0){
             rocker_hide.setVisibility(View.GONE);
             topRudder.setVisibility(View.VISIBLE);
             rl_manual.setVisibility(View.INVISIBLE);
             manualView.setVisibility(View.INVISIBLE);
             if(rightmode){
                 rightClassicLeft.setVisibility(View.VISIBLE);
                 rightClassicRight.setVisibility(View.VISIBLE);
             }else{
                 classicLeft.setVisibility(View.VISIBLE);
                 classicRight.setVisibility(View.VISIBLE);
             }
         }else if(operationgMode==1){
             rocker_hide.setVisibility(View.GONE);
             topRudder.setVisibility(View.VISIBLE);
             rl_manual.setVisibility(View.VISIBLE);
             manualView.setVisibility(View.VISIBLE);
             if(rightmode){
                 leftmotion.setVisibility(View.VISIBLE);
                 rightmotion.setVisibility(View.GONE);
             }else{
                 leftmotion.setVisibility(View.GONE);
                 rightmotion.setVisibility(View.VISIBLE);
             }
             manualView.setRight(rightmode);
             // The task fires on the Timer's own thread 1000 ms after scheduling, ends that
             // Timer and hands the work to the UI thread. isManual is checked when the work runs,
             // not when it is scheduled. Every call in mode 1 creates a new Timer.
             final Timer timer = new Timer();
             TimerTask reset = new TimerTask() {
                 @Override
                 public void run() {
                     timer.cancel();
                     runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             if (!isManual) {
                                 return;
                             }
                             setZhongli();
                         }
                     });
                 }
             };
             timer.schedule(reset, 1000);
         }else if(operationgMode==2){
             rocker_hide.setVisibility(View.GONE);
             manualViewInit();
             topRudder.setVisibility(View.GONE);
             rl_manual.setVisibility(View.VISIBLE);
             manualView.setVisibility(View.VISIBLE);
         }else if(operationgMode==3){
             rl_manual.setVisibility(View.INVISIBLE);
             manualView.setVisibility(View.INVISIBLE);
             topRudder.setVisibility(View.GONE);
             hide_layout.setVisibility(View.VISIBLE);
             rocker_hide.setVisibility(View.VISIBLE);
         }
     }

    /**
     * Stops the classic-button threads by clearing classicalSend and hides every layout's
     * controls.
     */
    private void hideFlyMode() {
        classicalSend = false;
        con_face.setImageResource(R.drawable.bg_body);
        palm_follow.setImageResource(R.drawable.bg_palm);
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        rl_manual.setVisibility(View.INVISIBLE);
        manualView.setVisibility(View.INVISIBLE);
        leftmotion.setVisibility(View.GONE);
        rightmotion.setVisibility(View.GONE);
        if(operationgMode == 0){
            topRudder.setVisibility(View.INVISIBLE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
        }else if(operationgMode == 1){
            topRudder.setVisibility(View.INVISIBLE);
            leftmotion.setVisibility(View.GONE);
            rightmotion.setVisibility(View.GONE);
        }else if(operationgMode == 2){
            topRudder.setVisibility(View.GONE);
        }else if(operationgMode == 3){
            topRudder.setVisibility(View.GONE);
            rocker_hide.setVisibility(View.INVISIBLE);
            hide_layout.setVisibility(View.INVISIBLE);
        }
    }

    // Turns the tracked rectangle into yaw, throttle and pitch channel values.
    private void sendFollowData(Rect rectDete) {
        // Either check bails out here; any path that reaches the removeMessages calls below
        // needs workHandler set.
        if (workHandler == null || sendThread.getLooper() == null) return;

        Dbug.i("akaka", "sendFollowData: " + (System.currentTimeMillis() - lastFollowSendTime));
        lastFollowSendTime = System.currentTimeMillis();

        int width = (rectDete.right - rectDete.left);
        int height = (rectDete.bottom - rectDete.top);
        // Boxes under 20 px in both sides, or over three quarters of the screen in both, are
        // ignored.
        if (width < 20 && height < 20) return;
        if (width > MainApplication.screenWidth * 3.0f / 4.0f && height > MainApplication.screenHeight * 3.0f / 4.0f)
            return;
        // Pending resets are cancelled so they do not cut the new values short; fresh ones are
        // scheduled below.
        workHandler.removeMessages(1);
        workHandler.removeMessages(20);
        workHandler.removeMessages(21);
        workHandler.removeMessages(22);
        workHandler.removeMessages(23);
        int ChannelX_4 = 128;
        int ChannelY_3 = 128;
        // stays 1 when the target is at least twice the reference width
        int ChannelZ_2 = 1;
        int centerX = rectDete.left + width / 2;
        // Body tracking aims 80 px below the box centre unless that lands above y 50; palm and
        // face use the true centre.
        int center = rectDete.top + height / 2 - 80;
        Dbug.i("dgpdgp", "sendFollowData: " + rectDete.toString() + " " + width);
        float cinstant = cBodyWidth;
        if (flyMode || followFaceMode) {
            center = rectDete.top + height / 2;
            cinstant = cPalmWidth;
        } else {
            if (center < 50) {
                center = rectDete.top + height / 2;
            }
        }
        if (flyMode) {
            // Within ±80 px (±70 when tracking) of mid-screen channel 4 stays 128; outside it x is
            // scaled to 0–255, so x 300 on a 1200 px screen gives 64.
            if (centerX < pScreenWidth - 80 && centerX > 0) {
                ChannelX_4 = (int) (centerX * 256 / MainApplication.screenWidth);
            } else if (centerX > pScreenWidth + 80 && centerX < MainApplication.screenWidth) {
                ChannelX_4 = (int) (centerX * 256 / MainApplication.screenWidth);
            } else {
                ChannelX_4 = 128;
            }
            mProtocolBase.setChannel4(ChannelX_4, 7.0);
            workHandler.sendEmptyMessageDelayed(1, 100);
        } else {
            if (centerX < pScreenWidth - 70 && centerX > 0) {
                ChannelX_4 = (int) (centerX * 256 / MainApplication.screenWidth);
            } else if (centerX > pScreenWidth + 70 && centerX < MainApplication.screenWidth) {
                ChannelX_4 = (int) (centerX * 256 / MainApplication.screenWidth);
            } else {
                ChannelX_4 = 128;
            }
            mProtocolBase.setChannel4(ChannelX_4, 6.0);

            // A box narrower than the reference by more than 30 px pushes above 128 in proportion,
            // so reference 400 and width 200 give 192; a wider box pushes below, so width 600
            // gives 64; 50 px or less gives 255.
            if (width < cinstant - 30 && width > 50) {
                ChannelZ_2 = (int) ((cinstant - width) * 128 / cinstant + 128);
            } else if (width > cinstant + 30 && width < cinstant * 2) {
                ChannelZ_2 = (int) ((width - cinstant) * 128 / cinstant * (-1) + 128);
            } else if (width <= 50) {
                ChannelZ_2 = 255;
            } else if (width < cinstant * 2) {
                ChannelZ_2 = 128;
            }
            mProtocolBase.setChannel2(ChannelZ_2, 7.0);
            // Channels fall back to 128 after 90 to 180 ms unless another update cancels the reset
            // first.
            workHandler.sendEmptyMessageDelayed(20, 90);
            workHandler.sendEmptyMessageDelayed(21,  180);
            workHandler.sendEmptyMessageDelayed(23,  120);
        }

        // Outside a ±30 px band around mid-height the vertical offset maps to 0–128 below or
        // 128–256 above: on a 1080 px screen y 200 gives 256 − 200/510 × 128 ≈ 205, and y 900
        // gives 180 × 128 / 510 ≈ 45.
        if (center > initHeight + 30 && center < MainApplication.screenHeight) {
            ChannelY_3 = (int) ((MainApplication.screenHeight - (float) center) * 128.0f / (MainApplication.screenHeight - initHeight - 30));
        } else if (center < initHeight - 30 && center > 0) {
            ChannelY_3 = (int) (256.0f - center / (initHeight - 30) * 128.0f);
        } else {
            ChannelY_3 = 128;
            Dbug.i("gestureData上下Reset", center + " " + initHeight + "= Reset");
        }
        mProtocolBase.setChannel3(ChannelY_3, 5.0);
        workHandler.sendEmptyMessageDelayed(22, 100);
    }

    /**
     * Binds the views and click handlers; onCreate calls it before any method that touches the
     * views.
     */
    private void initView() {

        mjpegView = (MjpegView) findViewById(R.id.jpegview);
        mjpegView1 = (MjpegView) findViewById(R.id.jpegview1);
        mRectView = (RectView) findViewById(R.id.rect_view_ma);
        hide_layout = findViewById(R.id.hide_layout);
        leftRudder_hide = (RockerBgView) findViewById(R.id.leftRudder_hide);
        rightRudder_hide = (RockerBgView) findViewById(R.id.rightRudder_hide);
        musicProgress =  findViewById(R.id.music_player_progress);
        mjpegView.setOnTouchListener(viewTouch);
        mRectView.setOnTouchListener(onRectTouch);
        download_progress = (MyProgressBar) findViewById(R.id.download_progress);
        total_time = (TextView) findViewById(R.id.total_time);
        current_time = (TextView) findViewById(R.id.current_time);
        scale_num = (TextView) findViewById(R.id.scale_num);


        h_ac = (RelativeLayout) findViewById(R.id.h_ac);
        con_menu = (ImageView) findViewById(R.id.con_menu);
        con_back = (ImageView) findViewById(R.id.con_back);
        con_filter = (ImageView) findViewById(R.id.con_filter);
        con_file = (ImageView) findViewById(R.id.con_file_ma);
        con_file1 = (ImageView) findViewById(R.id.con_file1);
        con_music = (ImageView) findViewById(R.id.con_music);
        tvMusicName = (TextView) findViewById(R.id.tv_music_name);

        return_control = findViewById(R.id.con_return_control);

        con_rotate = findViewById(R.id.con_rotate);
        con_fix = findViewById(R.id.con_fix);
        con_body = findViewById(R.id.con_body);
        con_hide = findViewById(R.id.con_hide);
        con_music_select = findViewById(R.id.con_music_select);
        ivMusicDel = findViewById(R.id.iv_music_del);
        ptz_picture = findViewById(R.id.ptz_picture);
        ptz_layout = findViewById(R.id.ptz_layout);
        tranRudder = (TranRockerBgView) findViewById(R.id.tranRudder);
        left_layout_hide = findViewById(R.id.left_layout_hide);
        right_layout_hide = findViewById(R.id.right_layout_hide);

        mode_layout = (ImageView) findViewById(R.id.mode_layout);
        modeText = (TextView) findViewById(R.id.text_mode);


        leftmotion = (Button) findViewById(R.id.motion_left_ma);
        rightmotion = (Button) findViewById(R.id.motion_right_ma);
        leftUp = (ImageView) findViewById(R.id.left_up_img_ma);
        leftDown = (ImageView) findViewById(R.id.left_down_img_ma);
        leftRLeft = (ImageView) findViewById(R.id.roll_left_img_ma);
        leftRRight = (ImageView) findViewById(R.id.roll_right_img_ma);
        leftRUp = (ImageView) findViewById(R.id.pitch_up_img_ma);
        leftRDown = (ImageView) findViewById(R.id.pitch_down_img_ma);

        rightUp = (ImageView) findViewById(R.id.left_up_imgr_ma);
        rightDown = (ImageView) findViewById(R.id.left_down_imgr_ma);
        rightLLeft = (ImageView) findViewById(R.id.roll_left_imgr_ma);
        rightLRight = (ImageView) findViewById(R.id.roll_right_imgr_ma);
        rightLUp = (ImageView) findViewById(R.id.pitch_up_imgr_ma);
        rightLDown = (ImageView) findViewById(R.id.pitch_down_imgr_ma);

        classicLeft = (RelativeLayout) findViewById(R.id.classic_left_layout_ma);
        classicRight = (RelativeLayout) findViewById(R.id.classic_right_layout_ma);
        rightClassicLeft = (RelativeLayout) findViewById(R.id.righthand_classic_left_layout_ma);
        rightClassicRight = (RelativeLayout) findViewById(R.id.righthand_classic_right_layout_ma);
        rocker_hide = (RelativeLayout) findViewById(R.id.rocker_hide);
        topRudder = (LeftRockerBgView) findViewById(R.id.topRudder_ma);

        tvRecTime = (TextView) findViewById(R.id.tvRecTime);
        record_flag = findViewById(R.id.record_flag);
        rl_rec_time = findViewById(R.id.rl_rec_time);
        waitting = (TextView) findViewById(R.id.waitting);
        rollView = (ImageView) findViewById(R.id.con_roll);
        motionBtn = (ImageView) findViewById(R.id.con_zhongli);
        manualView = (ManualView) findViewById(R.id.manualView_ma);

        motionView = (MotionView) findViewById(R.id.motionView);
        pathview = (PathView) findViewById(R.id.con_pathview);
        calibration = (ImageView) findViewById(R.id.con_calibration);
        gesture_thum = (ImageView) findViewById(R.id.gesture_thum);
        con_takeoff = (ImageView) findViewById(R.id.con_takeoff);
        con_land = (ImageView) findViewById(R.id.con_land);
        con_stop = (RelativeLayout) findViewById(R.id.con_rl_stop);
        con_rockercon = (ImageView) findViewById(R.id.con_rockercon);
        con_drawline = (ImageView) findViewById(R.id.con_drawline);
        con_return = (ImageView) findViewById(R.id.con_return);
        ll_trim = (LinearLayout) findViewById(R.id.con_ll_trim);
        btn_speed = (ImageView) findViewById(R.id.con_speed);
        onhead = (ImageView) findViewById(R.id.con_nohead);
        takephoto = (ImageView) findViewById(R.id.con_takephoto);
        takevideo = (ImageView) findViewById(R.id.con_video);
        switchCamera = (ImageView) findViewById(R.id.con_vga);
        switchCamera2 = (ImageView) findViewById(R.id.con_vga2);
        open_palmVideo = (ImageView) findViewById(R.id.con_palm);
        palm_follow = (ImageView) findViewById(R.id.con_palm_follow);
        con_face = (ImageView) findViewById(R.id.con_face);
        con_panorama = findViewById(R.id.con_panorama);
        con_tips = (RelativeLayout) findViewById(R.id.con_tips);
        con_tips1 = (RelativeLayout) findViewById(R.id.con_tips1);
        tip_image1 = (ImageView) findViewById(R.id.tip_image1);
        tip_text1 = (TextView) findViewById(R.id.tip_text1);
        tip_text3 = (TextView) findViewById(R.id.tip_text3);
        tip_image2 = (ImageView) findViewById(R.id.tip_image2);
        tip_text2 = (TextView) findViewById(R.id.tip_text2);
        trim1 = (MicroTrimView) findViewById(R.id.trim_1);
        trim2 = (MicroTrimView) findViewById(R.id.trim_2);
        trim3 = (MicroTrimView) findViewById(R.id.trim_3);
        trim4 =(MicroTrimView) findViewById(R.id.trim_4);
        vr = (ImageView) findViewById(R.id.con_vr);
        con_rev = (ImageView) findViewById(R.id.con_rev);
        rl_manual = (RelativeLayout) findViewById(R.id.rl_manualview_ma);
        tv_time = (ImageView) findViewById(R.id.con_time);
        con_arm = (ImageView) findViewById(R.id.con_arm);
        know1 = findViewById(R.id.know1);
        know = findViewById(R.id.know);
        ptz = findViewById(R.id.ptz);

        motionBtn.setOnClickListener(this::manualBtnClick);
        con_arm.setOnClickListener(this::setArm);
        con_stop.setOnClickListener(this::stop);
        rollView.setOnClickListener(this::roll);
        con_land.setOnClickListener(this::land);
        mode_layout.setOnClickListener(this::setMode);
        calibration.setOnClickListener(this::calibration);
        con_menu.setOnClickListener(this::mMenu);
        palm_follow.setOnClickListener(this::setPalmFollow);
        con_rev.setOnClickListener(this::rev);
        con_rockercon.setOnClickListener(this::rockercon);
        onhead.setOnClickListener(this::onHead);
        con_return.setOnClickListener(this::retrun);
        con_drawline.setOnClickListener(this::drawline);
        btn_speed.setOnClickListener(this::speed);
        con_back.setOnClickListener(this::back);
        open_palmVideo.setOnClickListener(this::openPalmVideo);
        con_face.setOnClickListener(this::chooseMode);
        con_file.setOnClickListener(this::openAlbum);
        con_file1.setOnClickListener(this::openFile);
        switchCamera.setOnClickListener(this::vga);
        switchCamera2.setOnClickListener(this::vga2);
        vr.setOnClickListener(this::vr);
        con_takeoff.setOnClickListener(this::takeoff);
        takevideo.setOnClickListener(this::takeVideo);
        takephoto.setOnClickListener(this::takePhoto);
        know1.setOnClickListener(this::knowIt1);
        know.setOnClickListener(this::knowIt);
        con_panorama.setOnClickListener(this::panoImage);
        con_music.setOnClickListener(this::toMVmode);
        return_control.setOnClickListener(this::returnControl);

        con_rotate.setOnClickListener(this::selectRotate);
        con_filter.setOnClickListener(this::selectFilter);
        con_body.setOnClickListener(this::conbody);
        con_hide.setOnClickListener(this::conHide);
        tvMusicName.setOnClickListener(this::toMusicAc);
        con_music_select.setOnClickListener(this::selectMusic);
        ivMusicDel.setOnClickListener(this::deleteMusic);
        ptz.setOnClickListener(this::showPtz);
    }

    private void visibleView(){
        ptz_layout.setVisibility(View.VISIBLE);

    }

    /**
     * Makes sure the Camera folder under external storage exists.
     */
    private void initFile(){
        recordDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Camera";
        File file = new File(recordDir);
        if(!file.exists()){
            file.mkdirs();
        }
    }

    /**
     * Starts the blinking dot, and either the elapsed-time counter or, with a song, the music
     * countdown, progress bar and playback.
     */
    private void showVideoUI(){
        rl_rec_time.setVisibility(View.VISIBLE);
        hRecFlag.post(recFlagThread);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if(!selectedMusic){
            hRecTime.post(recTimeThread);
        }else {
            musicProgress.setMax(song.getDuration()/1000);
            String s = Common.intToTime2(song.getDuration()/1000);
            total_time.setText("" + s);
            current_time.setText("00:00");
            musicProgress.setProgress(0);
            startTimer();
            MusicControlUtils.getInstance().cmd_start(this,song.path);
        }
    }

    /**
     * Undoes showVideoUI for the same choice of song or no song.
     */
    private void hideVideoUI(){
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        hRecFlag.removeCallbacks(recFlagThread);
        secondCount = 0;
        if(!selectedMusic){
            hRecTime.removeCallbacks(recTimeThread);
        }else {
            cancelTimer();
            MusicControlUtils.getInstance().cmd_stop(this);
        }
    }

    /**
     * Merge finished: recording is allowed again; when the merged file exists the unmerged source
     * is deleted and the merged one listed. The second path is listed either way.
     */
    @Override
    public void onSuccess(String songVideoUrl, String songVideoUrl2) {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        if (songVideoUrl!=null){
            Dbug.i("rxffmpeg", "视频删除");
            if (new File(songVideoUrl).isFile()){
                FileUtil.deleteFileWithPath(oldVideoUrl);
                Dbug.i("rxffmpeg", "视频删除:"+oldVideoUrl);
                pushData(true,songVideoUrl);
            }
        }
        pushData(true,songVideoUrl2);
    }

    /**
     * Shows the wait text and blocks recording until onSuccess or onFailure.
     */
    private void mergeLocationVideo(Song song) {
        String videoUrl = PathUtil.DCIM_PATH+"/REC_" + System.currentTimeMillis() + ".mp4";//合成
        waitting.setVisibility(View.VISIBLE);
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).mergeLocationVideo(song, oldVideoUrl, videoUrl, false);//合成
    }

    /**
     * Re-encodes a file into a new DCIM path with the wait text shown and recording blocked.
     */
    private void videoChangeResolutionRatio(String sourceVideoUrl) {
        String videoUrl = PathUtil.DCIM_PATH+"/REC_" + System.currentTimeMillis() + "1080P.mp4";
        waitting.setVisibility(View.VISIBLE);
        canRecord = false;
        VideoManager.getInstance(getApplicationContext(), this).exec(sourceVideoUrl,videoUrl);//变分辨率

    }

    private void saveVideoToMP4(String list) {
        if (!TextUtils.isEmpty(list)){
            Uri uri = Uri.parse(list);
            Dbug.i("uri","saveVideoToMP4: "+uri);
            String videoUrl = PathUtil.DCIM_PATH+"/REC_" + System.currentTimeMillis() + "dp.mp4";
            VideoManager.getInstance(getApplicationContext(), this).saveVideo(uri, videoUrl);
        }
    }

    /**
     * Merge failed: the original recording is listed instead.
     */
    @Override
    public void onFailure() {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        pushData(true,oldVideoUrl);
    }

    @Override
    public void onStart(String path) {
    }

    @Override
    public void onCompletion(String path, boolean isBackType, boolean isMovie) {

    }

    @Override
    public void onError(int errorCode, String msg) {

    }

    @Override
    public void onProgress() {

        Dbug.i("rxffmpeg", "onProgress");
    }

    /**
     * Adds an existing file to the app's shared lists, videos with duration in seconds and other
     * files as snapshots, and notifies the media scanner; a null or missing path is ignored.
     */
    private void pushData(boolean video,String path) {
        if (path!=null){
            File file1 = new File(path);
            if (file1.isFile()) {
                String date = TimeFormater.formatYMD_HMS(file1.lastModified());
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(file1.getName());
                fileInfo.setPath(path);
                fileInfo.setVideo(video);
                fileInfo.setSize(file1.length());
                fileInfo.setCreateTime(date);
                fileInfo.setSource(1);
                fileInfo.setSelected(false);
                fileInfo.setType(1);
                if (video){
                    fileInfo.setDuration((int) VideoUitls.getDuration(fileInfo.getPath()) / 1000);
                    MainApplication.getApplication().record_list.add(fileInfo);
                }else {
                    MainApplication.getApplication().snapshot_list.add(fileInfo);
                }
                FileUtil.notifyUpdate(this, new File(path), "video/*");
            }
        }
    }

    /**
     * Countdown for the song length that ticks each second; it is created once and reused until
     * cancelTimer clears it.
     */
    private void startTimer() {
        if (mCountdown == null) {
            mCountdown = new Countdown(MAX_VID_DURATION, 1000L);

        }
        musicProgress.setVisibility(View.VISIBLE);
        total_time.setVisibility(View.VISIBLE);
        current_time.setVisibility(View.VISIBLE);
        mCountdown.start();
    }

    private void cancelTimer() {
        if (mCountdown != null) {
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            mCountdown.cancel();
            // help gc
            mCountdown = null;
        }
    }

    /**
     * Request 10086 is the music picker; a returned song turns on music recording.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode==10086&&data!=null&&data.getParcelableExtra("data")!=null) {  //判断结果是哪个页面返回来的
            song = data.getParcelableExtra("data");
            showOrHideSelectedMuisc(true);
        }
    }

    /**
     * Swaps between the flight controls and the music-video controls; leaving brings back takeoff
     * or land according to canLand.
     */
    private void visibleMusic(boolean show){
        if (show) {  //视图切换（即音乐来啦这个页面和FS那个页面的切换）
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.GONE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.GONE);
            switchCamera2.setVisibility(View.GONE);
            con_takeoff.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            mode_layout.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            con_music.setVisibility(View.INVISIBLE);
            con_back.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);
            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);
            if (isShowPtz){
                showPtz();
            }
        }else {
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);
            if (canLand) {
                con_land.setVisibility(View.VISIBLE);
            } else {
                con_takeoff.setVisibility(View.VISIBLE);
            }
            con_rockercon.setVisibility(View.VISIBLE);
            con_music.setVisibility(View.VISIBLE);
            con_back.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);
            con_music_select.setVisibility(View.GONE);
            tvMusicName.setVisibility(View.GONE);
            con_rotate.setVisibility(View.GONE);
            ptz_layout.setVisibility(View.VISIBLE);
        }
    }

    private void selsectMusic(View v) {
        MusicLibraryActivity.startForResult(this, 10086);
    }

    /**
     * Nothing changes while phone-side recording runs.
     */
    private void showOrHideSelectedMuisc(boolean show) {
        if (noCardRecording)
            return;
        if (!show){
            selectedMusic = false;
            tvMusicName.setText(R.string.select_music);
            MAX_VID_DURATION = 0;
            con_music_select.setVisibility(View.VISIBLE);
            ivMusicDel.setVisibility(View.GONE);
            return;
        }
        if (song != null){
            selectedMusic = true;
            MAX_VID_DURATION = song.duration;
            tvMusicName.setText(TextUtils.isEmpty(song.songName) ? "" : song.songName);
            tvMusicName.setSelected(true);
            con_music_select.setVisibility(View.GONE);
            ivMusicDel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refused while recording or encoding, during any detection, while drawing, or in VR.
     */
    private void toMVmode(View view) {
        if (isRecording||!canRecord){
            ToastUtils.show(mApplication.getString(R.string.wait_process));
            return;
        }
        if (followPalm){ //如果跟随手掌（即视觉侦测模式打开）
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionHand){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionFace){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (drawline){   //如果是划线飞行
            ToastUtils.show(R.string.lineMode);
            return;
        }
        if (isVr){
            ToastUtils.show(R.string.VRMode);
            return;
        }
        isMVMode = true;
        ToastUtils.show("Mobile phone performance affects video fluency and video recording");
        visibleMusic(true);
    }

    /**
     * Leaves master or music mode: back to flight mode, stops recording, and undoes rotation,
     * filters and the chosen song.
     */
    private void returnControl(View view) { //返回控件视图
        if (!flyMode){
            setMode(null);
        }
        if (isRecording){
            takeVideo(null);
        }
        if (isRotate){  //如果开启了旋转模式
            isRotate = false;
            mHandler.removeCallbacks(xuanRunnable); //移除掉旋转判断
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);  //旋转框，未被点击的状态
            resetRotaton = true;
            mjpegView.setSize(1f,1f);
            mjpegView.setRotation(0f);
            mHandler.removeCallbacks(xuanRunnable);
        }
        mjpegView.setRotateMode(false);
        mjpegView.setFilterMode(false);
        isMVMode = false;
        showOrHideSelectedMuisc(false);
        visibleMusic(false);
        filterNumber = 0;
        splitNumber = 0;
        con_filter.setBackgroundResource(R.drawable.bg_filter_select);
    }

    /**
     * Turning rotate mode off resets scale, spin and angle.
     */
    private void selectRotate(View view) {
        isRotate = !isRotate;
        if (isRotate){
            con_rotate.setBackgroundResource(R.drawable.btn_rotate_press);
            mjpegView.setRotateMode(true);
            if (firstRotate){
                firstRotate = false;
                con_tips1.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(29,3000); // 延迟3秒执行handleMessage中的操作
            }
        }else {
            mjpegView.setSize(1f,1f);
            scaleWidth = 1f;
            mHandler.removeCallbacks(xuanRunnable);
            mjpegView.setRotation(0f);
            mjpegView.setRotateMode(false);
            con_rotate.setBackgroundResource(R.drawable.btn_rotate);
        }
    }

    /**
     * Filter 0 turns filter mode off; the split choice is only stored.
     */
    private void selectFilter(View view) {
        isFilter = !isFilter;
        RenderDialog dialog = new RenderDialog(this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
            @Override
            public void onFilteSuccess(int filterNum) {
                filterNumber = filterNum;
                if (filterNumber != 0) {
                    con_filter.setBackgroundResource(R.drawable.bg_filter_select_press);
                    mjpegView.setFilterMode(true);
                } else {
                    con_filter.setBackgroundResource(R.drawable.bg_filter_select);
                    mjpegView.setFilterMode(false);
                }
                Dbug.i("RenderGL", "onFilteSuccess: "+filterNumber);
                mjpegView.setFilter(filterNum);
            }

            @Override
            public void onSplitSuccess(int splitNum) {
                splitNumber = splitNum;
            }
        });
        dialog.show();
    }

    private void openFile(View view) {
        if (!canRecord){
            ToastUtils.show(R.string.wait);
            return;
        }
        openAlbum(view);
    }

    private void conbody(View view) { // 切换模式
        setMode(null);
    }

    private void conHide(View view) { //控制手柄收缩回主页面
        rockercon(null);  //游戏手柄
        if (isRoker){
            con_hide.setBackgroundResource(R.drawable.mv_game_pre);
        }else {
            con_hide.setBackgroundResource(R.drawable.mv_game);
        }
    }

    private void toMusicAc(View view) {
        if (isRecording){
            return;
        }
        selsectMusic(null);
    }

    private void selectMusic(View view) {
        if (isRecording){
            return;
        }
        selsectMusic(null);
    }

    private void deleteMusic(View view) {
        if (isRecording||!canRecord){
            return;
        }
        showOrHideSelectedMuisc(false);
    }

    /*ptz---------------------------------------------------------------------*/
    private void showPtz(View view) {
        // PTZ is refused in VR or during detection.
        if (isVr){
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (followPalm){ //如果跟随手掌（即视觉侦测模式打开）
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionHand){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (mDetectionFace){
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        showPtz();
    }

    /**
     * Opening zooms to 2× and resets the pan; closing returns to 1× and the base pivot.
     */
    private void showPtz() {
        isShowPtz = !isShowPtz;
        if (isShowPtz){
            rudderLessX = 0;
            rudderLessY = 0;
            setScaleOfIjk(2.0f); // 放大画面
            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        }else {
            setScaleOfIjk(1.0f);
            setSelfPivot(0,0);
            ptz_picture.setVisibility(View.INVISIBLE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each rudder event moves the pan by a quarter of the deflection from 128, clamped to half the
     * extra size of the zoomed picture; at 2× on 1280×720 the limits are ±640 and ±360.
     */
    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action,Point point) {
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    com.fh.util.Dbug.i("ttta", "onSteeringWheelChanged:x- " + point.x + "-y-" + point.y);
                    // Integer division: point x 200 moves the pan by (200 − 128) / 4 = 18.
                    float viewX = rudderLessX - (point.x - 128) / 4;  //控制画面平移
                    float viewY = rudderLessY + (point.y - 128) / 4;
                    com.fh.util.Dbug.i("lawwingLog", "viewTouch-lessX: " + viewX + " y:" + viewY);

                    maxW = oldScaleWidth * dataWidth - dataWidth;
                    maxH = oldScaleWidth * dataHeight - dataHeight;
                    maxW = maxW / 2;
                    maxH = maxH / 2;
                    if (viewX > maxW) {
                        rudderLessX = maxW;
                    } else if (viewX < -maxW) {
                        rudderLessX = -maxW;
                    } else {
                        rudderLessX = viewX;
                    }
                    if (viewY > maxH) {
                        rudderLessY = maxH;
                    } else if (viewY < -maxH) {
                        rudderLessY = -maxH;
                    } else {
                        rudderLessY = viewY;
                    }
                    setSelfPivot(rudderLessX,rudderLessY);
                }
            }
        });
    }

    /**
     * Adds the base pivot, clamps to the same limits and translates the preview.
     */
    private void setSelfPivot(float lessx,float lessy) {
        float px = pivotX + lessx;
        float py = pivotY + lessy;
        if (px <= -maxW) {
            px = -maxW;
        } else if (px > maxW) {
            px = maxW;
        }
        if (py <= -maxH) {
            py = -maxH;
        } else if (py > maxH) {
            py = maxH;
        }
        pivotoldX = px;
        pivotoldY = py;
        Dbug.i("lawwingLog", "setSelfPivot00: " + pivotoldX + "++" + pivotoldY);
        mjpegView.setTranslate(pivotoldX,pivotoldY);
    }

	/**
	 * 功能：监听硬件状态广播类
	 */
	private class DeviceBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Connection success resyncs state, SD card messages update storage flags, special
			// data carries capture and stream replies by command number, and the gesture and timer
			// actions run captures.
			final String action = intent.getAction();
			String state = "-403";
			String msg = null;

			switch (action) {
				case "com.jieli.dv.running2_init_ctp_socket_success":
					Dbug.i("PreviewActivityTAG", "ACTION_INIT_CTP_SOCKET_SUCCESS:");
					Dbug.i("52123","ACTION_INIT_CTP_SOCKET_SUCCESS: ");

					// A new connection drops pending capture tasks and the phone-side recording
					// flag.
					noCardRecording = false;
					isPhotoTask = false;
					isVideoTask = false;

					// 连接socket成功后，请求设备状态
					CommandHub.getInstance().requestStatus("1", "0056");
					CommandHub.getInstance().requestStatus("1", "0057");
					CommandHub.getInstance().requestStatus("1", "0052");
					CommandHub.getInstance().requestStatus("1", "0027");
					CommandHub.getInstance().requestStatus("1", "0009");
					syncDeviceStatus();
					break;
				case "com.jieli.dv.running2_device_connection_error":
					intent.getIntExtra("device_connection_error", -1);
					break;
				case "com.jieli.dv.running2_sdcard_online":
					if (noCardRecording) {
						noCardRecording = false;
					}
					if (noCardTaking) {
						noCardTaking = false;
					}
					break;
				case "com.jieli.dv.running2_sdcard_state":
					StateInfo stateInfo1 = (StateInfo) intent.getSerializableExtra("sdcard_state");
					Dbug.i("52123","ACTION_SDCARD_STATE: "+stateInfo1);
					//不满足拍照
					if(stateInfo1!=null){
						if(stateInfo1.getParam().length >=2){
							state = stateInfo1.getParam()[0];
							msg = stateInfo1.getParam()[1];
						}else if(stateInfo1.getParam().length==1){
							state = stateInfo1.getParam()[0];
						}
					}

					// A wrong-SD message for a photo or video calls the phone-side takePhoto or
					// takeVideo.
					if(msg!=null && msg.equals("PHOTO_SD_found_wrong")){
						takePhoto(takephoto);
					}
					if(msg!=null && msg.equals("VIDEO_SD_found_wrong")){
						takeVideo(takevideo);
					}

					onMountState(state,msg);
					break;
				case "com.jieli.dv.running2_device_language_changed":
					//设备语言改变，相机会改变界面显示语言
					CommandHub.getInstance().requestStatus("1", "0001");
					break;
				case "com.jieli.dv.running2_flying_data": {
					StateInfo stateInfoFly = (StateInfo) intent.getSerializableExtra("special_state");
					String[] flyParams = stateInfoFly.getParam();
					if (flyParams != null && flyParams.length > 0) {
						Dbug.i("PreviewActivityTAG", "收到航拍命令数据：\n" + stateInfoFly.toString());
					}
				}
				break;
				case "com.jieli.dv.running2_modify_flash_setting": {
					SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(mApplication);
					isOpenFlash = sharedPreferences.getBoolean("take_photo_flash_setting", false);
				}
				break;
				case "com.jieli.dv.running2_special_data":
					StateInfo stateInfoGs = (StateInfo) intent.getSerializableExtra("special_state");
					String[] params0 = stateInfoGs.getParam();
					String cmdRlt = stateInfoGs.getCmdNumber();
					if (params0 == null || params0.length <= 0) {
						break;
					}
					String param1 = params0[0];
					Dbug.i("52123","ACTION_GENERIC_DATA11:stateInfo cmdResult="+stateInfoGs.getCmdNumber()+",stateInfo: "+stateInfoGs.toString()+",cmdResult: "+cmdRlt);
					// Replies without a command number are logged under "-403".
					String cmdKey = TextUtils.isEmpty(cmdRlt) ? "-403" : cmdRlt;
					switch (cmdKey) {
						case "-403":
							Dbug.e("PreviewActivityTAG", "error:cmdResult= " + cmdRlt);
							break;
						case "0001":
							// Mode reply: a pending capture is re-posted once the device reports
							// the mode it needs, and phone-side flags are cleared.
							if (!"-1".equals(param1)) {
								if ("0".equals(param1) && isVideoTask) {
									isVideoTask = false;
									if (mHandler != null) {
										mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
									}
								} else if ("1".equals(param1) && isPhotoTask) {
									isPhotoTask = false;
									if (mHandler != null) {
										mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
									}
								}
								if (noCardRecording) {
									noCardRecording = false;
								}
								if (noCardTaking) {
									noCardTaking = false;
								}
							}
							break;
						case "0013":
							if ("0".equals(param1)) {
								if (params0.length > 1) {
									String s = params0[1];
									if (!TextUtils.isEmpty(s)) {
										Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
									}
								}
							}else {
								if (params0.length > 1) {
									String errorCode = "";
									// Error parts after the first are joined with trailing spaces,
									// so ["1","E1","E2"] gives "E1 E2 ".
									for (int k = 1; k < params0.length; k ++) {
										errorCode = errorCode + params0[k] + " ";
									}
									if (!TextUtils.isEmpty(errorCode)) {
										String failure = String.format(getString(R.string.take_photo_failed), errorCode);
										Toast.makeText(getApplicationContext(), failure, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						case "0014":
							if ("1".equals(param1)) {
								if (params0.length > 1) {
									String s = params0[1];
									if (!TextUtils.isEmpty(s)) {
										Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
									}
								}
							}else {
								if (params0.length > 1) {
									String errorCode = "";
									for (int k = 1; k < params0.length; k ++) {
										errorCode = errorCode + params0[k] + " ";
									}
									if (!TextUtils.isEmpty(errorCode)) {
										String failure = String.format(getString(R.string.take_video_open_failed), errorCode);
										Toast.makeText(getApplicationContext(), failure, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						case "0015":
							if ("0".equals(param1)) {
								if (mAVPlayer.isFrontStreamPlaying()) {
									Dbug.i("52123","CMD_RT_STREAM_OPEN: ");
									mCommandHub.requestStatus("1", "0050");
								}
								if (mAVPlayer.isRearStreamPlaying()) {
									Dbug.i("52123","CMD_REAR_RTS_OPEN: ");
									mCommandHub.requestStatus("1", "0061");
								}
							}else {
								if (params0.length > 1) {
									String errorCode = "";
									for (int k = 1; k < params0.length; k ++) {
										errorCode = errorCode + params0[k] + " ";
									}
									if (!TextUtils.isEmpty(errorCode)) {
										String failure = String.format(getString(R.string.take_video_close_failed), errorCode);
										Toast.makeText(getApplicationContext(), failure, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						// A positive count blocks entering browse mode; text that is not a number
						// counts as −1 and allows it.
						case "0031": {
							if (TextUtils.isEmpty(param1)) break;
							int num;
							try {
								num = Integer.parseInt(param1);
							} catch (Exception e) {
								e.printStackTrace();
								num = -1;
							}
							if (num > 0) {
								mApplication.setAllowEnterBrowseMode(false);
							} else {
								mApplication.setAllowEnterBrowseMode(true);
							}
						}
						break;
						case "0032":
							Dbug.i("PreviewActivityTAG", "CMD_EXIT_BROWSING_MODE------------------:");
							if (!mApplication.isAllowEnterBrowseMode()) {
								mApplication.setAllowEnterBrowseMode(true);
								syncDeviceStatus(); // 再次刷新设备状态.
							}
							break;
						// Front stream reply, ignored while the rear stream plays. On success it
						// attaches the listener, reads size, brightness and frame rate, and picks
						// save sizes; if the stream is not yet playing it sends the open command
						// once.
						case "0050":
							Dbug.i("52123","打开流CMD_RT_STREAM_OPEN: ");
							if (mAVPlayer.isRearStreamPlaying()) {
								Dbug.w("PreviewActivityTAG", "Rear view is playing.");
								return;
							}

							mjpegView.setVisibility(View.VISIBLE);
							if(isVr){
								mjpegView1.setVisibility(View.VISIBLE);
							}else{
								mjpegView1.setVisibility(View.GONE);
							}
							if ("0".equals(param1)) {
								Dbug.i("52123","打开流ARGS_RT_STREAM_OPEN_SUCCESS: ");
								if (stateInfoGs.getParam().length <= 1) {
									Dbug.e("PreviewActivityTAG", "param2 not exit");
									return;
								}
								String params2 = stateInfoGs.getParam()[1];
								Dbug.i("PreviewActivityTAG", "CMD_RT_STREAM_OPEN success...................param2=" + params2);
								if (TextUtils.isEmpty(params2)) {
									Dbug.e("PreviewActivityTAG", "param2 not exit");
									return;
								}
								if (mAVPlayer != null) {
									try {
										mAVPlayer.clearCache(); //清除缓存
									} catch (AVPlayerException e) {
									}
									Dbug.i("52123","setOnRTStreamListener: ");
									mAVPlayer.setOnRTStreamListener(onRTStreamListener);
								}

								if (stateInfoGs.getParam().length <= 2) {
									Dbug.e("PreviewActivityTAG", "param3 not exit");
									return;
								}
								String params3 = stateInfoGs.getParam()[2];
								if (TextUtils.isEmpty(params3)) {
									Dbug.e("PreviewActivityTAG", "param3 is empty!");
									return;
								}

								switch (params3) {
									case "0": {
										isCmdSend = false;
									}
									break;
									case "1": {
										isCmdSend = false;
										isSelectRTSLevel = false;
										mCommandHub.requestStatus("1", "0054");
									}
									break;
									default:
										break;
								}

								// Width, height and brightness are parameters 4 to 6; the preview
								// is re-laid out only when the size changed.
								if (stateInfoGs.getParam().length >= 6) {
									dataWidth = Integer.parseInt(stateInfoGs.getParam()[3]);
									dataHeight = Integer.parseInt(stateInfoGs.getParam()[4]);
									light = Integer.parseInt(stateInfoGs.getParam()[5]);
									Dbug.e("PreviewActivityTAG", " isRTSOpening = " + mAVPlayer.isFrontStreamPlaying() + " ,w=" + dataWidth + ", h=" + dataHeight + ", l=" + light);
									if(mAVPlayer.isFrontStreamPlaying()) {
										int temp_Width = mjpegView.getContrastCompressWidth();
										int temp_Height = mjpegView.getContrastCompressHeight();
										//【JL】设置视频宽高以及调节亮度
										mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
										mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);

										//刷新画面布局
										if (mjpegView.getVisibility() == View.GONE) {
											Dbug.w("PreviewActivityTAG", " mSurfaceView visible");
											mjpegView.setVisibility(View.VISIBLE);
										} else if (temp_Width != dataWidth
												|| temp_Height != dataHeight) {
											Dbug.w("PreviewActivityTAG", " ====mSurfaceView==========");
											mjpegView.setVisibility(View.GONE);

											//【JL】设置视频宽高以及调节亮度
											mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
											mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
											mjpegView.setVisibility(View.VISIBLE);
										}
									}

									// Video save size: a 720p stream at position 1 saves
									// 1920×1080, 640×480 saves 1280×720, and other sizes follow
									// the position.
									if (dataWidth == 1280
											&& dataHeight == 720) {
										//720p
										deviceRTSize = "1";
										is720PFirst = true;
										if(currentSizePosition == 1){//1080P
											videoSaveWidth = 1920;
											videoSaveHeight = 1080;
											photoSaveWidth = 1920;
											photoSaveHeight = 1080;
											isNeedZoomImg = false;

										}else{
											isNeedZoomImg = false;
										}

									} else if (dataWidth == 640
											&& dataHeight == 480) {
										//640*480
										if(!is720PFirst){
											deviceRTSize = "0";
										}
										isNeedZoomImg = false;
										if(currentSizePosition == 1){
											videoSaveWidth = 1280;
											videoSaveHeight = 720;
											photoSaveWidth = 1280;
											photoSaveHeight = 720;
										}else{
											videoSaveWidth = 1280;
											videoSaveHeight = 720;
											photoSaveWidth = 1280;
											photoSaveHeight = 720;
										}
									} else {
										//其他分辨率
										deviceRTSize = "1";
										if(currentSizePosition == 1){//1080P
											videoSaveWidth = 1920;
											videoSaveHeight = 1080;

											photoSaveWidth = 1920;
											photoSaveHeight = 1080;
											isNeedZoomImg = false;

										}else{
											videoSaveWidth = 1280;
											videoSaveHeight = 720;

											photoSaveWidth = 1280;
											photoSaveHeight = 720;
											isNeedZoomImg = false;
										}
									}
									// Photo size is replaced by the app-wide picture size whatever
									// was chosen above.
									photoSaveWidth = MainApplication.PICTURE_WIDTH;
									photoSaveHeight = MainApplication.PICTURE_HEIGHT;

									Dbug.i("52gggg", "onReceive:w = "+dataWidth+",h = "+dataHeight+",rate:"+(stateInfoGs.getParam().length >= 7 ? stateInfoGs.getParam()[6] : ""));
									if (stateInfoGs.getParam().length >= 7) {
										// A value other than 66666 locks the rate, so a later
										// 66666 no longer replaces it.
										int value = Integer.parseInt(stateInfoGs.getParam()[6]);
										if (value != 66666) {
											is25RFirst = true;
											frameRate = 1000000/value;
										}else if (!is25RFirst){
											frameRate = 1000000/value;
										}
									}
								}

								if (!mAVPlayer.isFrontStreamPlaying()) {
									if(!isCmdSend){
										isCmdSend = true;
										mCommandHub.sendCommand("1", "0050", deviceDefinition, deviceRTSize);
										Dbug.i("PreviewActivityTAG", "deviceDefinition: "+deviceDefinition+",deviceRTSize:"+deviceRTSize);
									}
								} else {
									Dbug.i("PreviewActivityTAG", "deviceDefinition:-- "+deviceDefinition+",deviceRTSize:"+deviceRTSize);
									savePlayState();
								}
							}else{
								isCmdSend = false;
							}
							mjpegView.setBackground(null);
							mjpegView1.setBackground(null);
							break;
						// Close reply: when closing was part of a size switch the stream is
						// reopened once at the chosen position; otherwise the listener is
						// detached.
						case "0051":
						case "0062":
							Dbug.i("52123","关闭流CMD_RT_STREAM_OPEN: ");
							if ("0".equals(param1)) {
								if (isSelectRTSLevel) {//流关闭是为了切换,待流关闭后重新打开
									Dbug.i("52123","切换:isCmdSend = "+isCmdSend+",currentSizePosition = "+currentSizePosition);
									if(!isCmdSend){
										isCmdSend = true;
										mCommandHub.sendCommand("1", "0050", "5", ""+currentSizePosition);
									}
								}else{
									if (mAVPlayer != null) {
										mAVPlayer.setOnRTStreamListener(null);
									}
								}
							} else {
								Dbug.w("PreviewActivityTAG", "CMD_RT_STREAM_CLOSE fail");
							}
							break;
						case "0054":
							if ("0".equals(param1)) {
								if (stateInfoGs.getParam().length <= 1) {
									Dbug.e("PreviewActivityTAG", "param2 not exit");
									return;
								}
							} else {
								Dbug.e("PreviewActivityTAG", "CMD_CONTROL_RTS_VOICE failed!");
							}
							break;
						case "0057":
							if (stateInfoGs.getParam().length >= 1) {
								int level = Integer.parseInt(stateInfoGs.getParam()[0]);
								// 亮度等级有效范围 0-16
								if (level >= 0 && level <= 16 && light != level) {
									light = level;
								}
								mjpegView.updateLightLevel(light);
							}
							break;
						// Rear stream reply: if the rear stream plays, the listener is attached
						// and size applied; if not, and the front is idle, it requests the stream
						// with 720 mapped to "1" and other sizes to "0".
						case "0061":
							Dbug.i("52123","打开流CMD_REAR_RTS_OPEN: ");
							if (TextUtils.isEmpty(param1)) break;
							if (param1.compareTo("0") >= 0) {
								mjpegView.setVisibility(View.VISIBLE);
								if(isVr){
									mjpegView1.setVisibility(View.VISIBLE);
								}else{
									mjpegView1.setVisibility(View.GONE);
								}
								if (mAVPlayer.isRearStreamPlaying()) {
									Dbug.i("52123","mAVPlayer.isRearStreamPlaying: ");
									if (mAVPlayer != null) {
										try {
											mAVPlayer.clearCache();
										} catch (AVPlayerException e) {
										}
										mAVPlayer.setOnRTStreamListener(onRTStreamListener);
										Dbug.i("52123","setOnRTStreamListener00: ");
									}
									if (stateInfoGs.getParam().length < 6) break;
									int w = Integer.parseInt(stateInfoGs.getParam()[3]);
									int h = Integer.parseInt(stateInfoGs.getParam()[4]);
									int q = Integer.parseInt(stateInfoGs.getParam()[5]);
									int temp_Width = mjpegView.getContrastCompressWidth();
									int temp_Height = mjpegView.getContrastCompressHeight();
									mjpegView.setJpegWidthAndHeightAndLevel(w, h, q);
									if (mjpegView.getVisibility() == View.GONE) {
										Dbug.w("PreviewActivityTAG", " rear view visible");
										mjpegView.setVisibility(View.VISIBLE);
									} else if (temp_Width != w
											|| temp_Height != h) {
										Dbug.w("PreviewActivityTAG", " ====update rear view==========");
										mjpegView.setVisibility(View.GONE);
										mjpegView.setJpegWidthAndHeightAndLevel(w, h, q);
										mjpegView.setVisibility(View.VISIBLE);
									}

									//记录播放状态
									savePlayState();
								} else {
									Dbug.i("52123","mAVPlayer.isRearStreamPlaying-not: ");
									if (mAVPlayer.isFrontStreamPlaying()) {
										Dbug.w("PreviewActivityTAG", "Front view is playing.");
										return;
									}
									int resolution = Integer.parseInt(stateInfoGs.getParam()[3]);
									Dbug.w("PreviewActivityTAG", "resolution = " + resolution);
									String params3 = "0";
									if (resolution == 720) { //720p
										params3 = "1";
									}

									dataHeight = Integer.parseInt(stateInfoGs.getParam()[4]);
									mCommandHub.sendCommand("1", "0061", stateInfoGs.getParam()[1], params3);
								}
								mjpegView.setBackground(null);
								mjpegView1.setBackground(null);
							}
							break;
						default:
							break;
					}
					break;
				// Only command 3100 is stored, as mState for rev.
				case "com.jieli.dv.running2_generic_data":
					StateInfo stateInfoG = (StateInfo) intent.getSerializableExtra("generic_state");
					if(stateInfoG == null) {
						Dbug.e("PreviewActivityTAG", "error:stateInfo is null");
						return;
					}

					String params1 = stateInfoG.getParam()[0];
					String cmdRlt1 = stateInfoG.getCmdNumber();
					if(cmdRlt1.equals("3100")){
						mState = Integer.valueOf(params1).intValue();
					}
					Dbug.i("PreviewActivityTAG", "ACTION_GENERIC_DATA:stateInfo cmdResult="+stateInfoG.getCmdNumber()+", param1="+params1);
					break;
				// Gesture triggers start a 3050 ms countdown ticking every second on tv_time;
				// gesture_take passes true and gesture_takevideo false.
				case "gesture_takevideo":
					new MyCountTimer(ManualCtrlActivity.this, 3050L, 1000L,
							tv_time,"",false).start();
					break;

				case "gesture_take":
					new MyCountTimer(ManualCtrlActivity.this, 3050L, 1000L,
							tv_time,"",true).start();
					break;

				// Countdown end: candete is set again so gestures can trigger, then the capture
				// runs.
				case "time_finish":
					candete = true;
					takePhoto(takephoto);
					MjpegView.setIsGesture(false);
					break;

				case "time_finish_video":
					candete = true;
					takeVideo(takevideo);
					MjpegView.setIsGesture(false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Music-recording countdown: each tick shows remaining time and elapsed progress, and the end
	 * stops the recording.
	 */
	private class Countdown extends CountDownTimer {

		public Countdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Dbug.i("rxffmpeg", "onTick：" + millisUntilFinished);
			tvRecTime.setText(DateUtil.getTime((int) millisUntilFinished));
			// Elapsed is song length minus remaining, so 30000 − 12400 = 17600 ms shows as 18 s on
			// the bar.
			int  milliseconds = MAX_VID_DURATION- (int)millisUntilFinished;
			musicProgress.setProgress(Math.round(milliseconds/1000f));

			String progressString = Common.intToTime2(Math.round(milliseconds/1000f));
			current_time.setText(""+progressString);
		}

		@Override
		public void onFinish() {
			Dbug.v("rxffmpeg", "onFinish：");
			musicProgress.setVisibility(View.GONE);
			total_time.setVisibility(View.GONE);
			current_time.setVisibility(View.GONE);

			tvRecTime.setText("00:00");
			takeVideo(null);
		}
	}
}
