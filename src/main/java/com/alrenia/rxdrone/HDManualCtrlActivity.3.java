package com.alrenia.rxdrone;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.Util.ble.BluetoothEventListener;
import com.Util.ble.BluetoothHelper;
import com.Util.ble.StreamingCtrlManager;
import com.Util.ble.WatchManager;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.Dbug;
import com.fh.util.OnUSBCallBack;
import com.fh.util.ProtocolOfQZ;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.device.cmd.CommandBus;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.interfaces.OnProtocolCallBack;
import com.alrenia.interfaces.OnSelectedListener;
import com.alrenia.widget.DetectorThread;
import com.alrenia.widget.FFmpegDecodeThread;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.Nv21ToBitmap;
import com.alrenia.widget.RectView;
import com.alrenia.widget.StabImageThread;
import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.nortavel.openCVJni;
import com.task.IGpsListener;
import java.util.List;

import org.opencv.core.Mat;

public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {


	ImageView con_bizhang;
	LinearLayout tip_bizhang;
	ImageView palm_follow, open_palmVideo;
	ImageView  btn_speed;
	DetectorThread detectorThread;
	private RectView mRectView;
	private float mHeightRatio;
	StabImageThread stabThread;
	private float cBodyWidth;            // 二次跟随缩放时宽比较
	private float cPalmWidth;            // 二次跟随缩放时宽比较
	public IjkVideoView mStreamView1;
	private HandlerThread sendThread;
	private Handler workHandler;
	private Handler.Callback handlerCallback;
	FFmpegDecodeThread fFmpegDecodeThread;
	private ProtocolBase mProtocolBase;
	private boolean isPortrait = false;

	private int dataWidth; //保存数据宽度
	private int dataHeight; //保存数据高度

	private boolean isFrontCamera;  //是否是前摄像头

	private boolean mBiZhang;
	private boolean mIsBiZhang;

	float scaleWidth;                   // 缩放倍数
	float scaleWidthOld;
	private float videoScale;                   //视频缩放系数
	private float videoAngle;                    // 视频旋转角度
	private float mWidthRatio;            // 缩放比例
	private float pivotoldX;                        // 视频旋转轴singleMode
	private float pivotoldY;                        // 视频旋转轴singleMode
	private float pivotX;
	private float pivotY;
	private int mWidthBase;

	Paint paintDraw;
	// 缩放时使用
	private int screenMianji;


	private boolean firstChoose;
	private final Handler mHandler;

	private boolean followFBMode;
	private boolean palmVideo;
	private boolean followPalm;
	private boolean flyMode;
	private int mSpeed;

	private IGpsListener iGpsListener;
	private IGpsListener iGpsListenerFrame;
	StreamingCtrlManager.OnReadInfoCallback onReadInfoCallback;
	private final BluetoothEventListener mEventListener;
	private OnUSBCallBack onUSBCallBack;
	private OnProtocolCallBack onProtocolCallBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getEditor();
		setContentView(R.layout.activity_hdmanual_ctrl);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mProtocolBase = ProtocolBase.getInstance(MainApplication.PROTOCOL_PLANE);
		mProtocolBase.setOnProtocolCallBack(onProtocolCallBack);
		initView0();
		initView();
		visibleView(true);
		setTrim();
		// handlerCallback runs on this background looper, not on the UI thread.
		sendThread = new HandlerThread("workThread");
		sendThread.start();
		workHandler = new Handler(sendThread.getLooper(), handlerCallback);
		// 缩放动画
		paintDraw.setFilterBitmap(true);
		paintDraw.setDither(true);
		paintDraw.setAntiAlias(true);
		visibleTip();

		// Speed level, protocol value and icon are set together so they agree at start.
		mSpeed = 1;
		setSpeed(1);
		btn_speed.setImageResource(R.drawable.btn_speed_60);

		tranRudderInit();
		initFlyMode();
		Nv21ToBitmap.getInstance().initNv21ToBitmap(this);
		CommandBus.getInstance().register(this);
		// Values 0, 1 and 2 pick sensor, portrait or landscape; any other value keeps the default
		// orientation.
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
		// Bluetooth listeners are attached only if a device is already connected when the screen
		// is created.
		if (BluetoothHelper.getInstance().isConnectedDevice()) {
			WatchManager.getInstance().getBluetoothHelper().addBluetoothEventListener(mEventListener);
			StreamingCtrlManager.getInstance().registerGpsListener(iGpsListenerFrame);
			StreamingCtrlManager.getInstance().registerOnReadInfoCallback(onReadInfoCallback);
			DeviceDesc deviceDesc = mApplication.getDeviceDesc();
			// The version is requested only when there is no device description or its firmware
			// string is empty.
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
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// Taps are forwarded only while the detector runs in follow mode; the event is always
			// consumed.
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
		// This restores the identity view: no rotation, scale 1 and zero offsets, plus the touch
		// helper of whichever renderer is active.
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



	private void setScaleOfIjk(float width) {
		// The scale is clamped to 0.2..4.0 and the clamped value is saved, so 5.0 is stored as 4.0
		// and 0.1 as 0.2.
		if (width >= 0.2f && width <= 4.0f) {
			mStreamView1.setSize(width, width);
		} else if (width < 0.2f) {
			mStreamView1.setSize(0.2f, 0.2f);
			width = 0.2f;
		} else if (width > 4.0f) {
			mStreamView1.setSize(4, 4);
			width = 4.0f;
		} else {
			// Reached only when width is NaN, because every comparison with NaN is false; the NaN
			// is still stored below.
			mStreamView1.setSize(1, 1);
		}
		scaleWidthOld = width;
		videoScale = width;
	}


	private void setSelfPivot(float rotationX, float rotationY) {
		// 先计算
		pivotoldX = pivotX + rotationX;
		pivotoldY = pivotY + rotationY;
		float toX = mStreamView1.getPivotX() + pivotoldX;
		float toY = mStreamView1.getPivotY() + pivotoldY;
		// The target pivot is kept within 0..screenWidth and 0..screenHeight; a value of exactly 0
		// on either axis falls through to the last branch.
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

		// Offsets are recomputed from the clamped target, which overrides the assignments in the
		// branches above, so the saved offset never points past the clamped position.
		pivotoldX = toX - mStreamView1.getPivotX();
		pivotoldY = toY - mStreamView1.getPivotY();
		Dbug.i(TAG, "setSelfPivot00: " + (toX - mStreamView1.getPivotX()) + "++" + (toY - mStreamView1.getPivotY()));
		Dbug.i(TAG, "setSelfPivot11: " + toX + "--" + toY);

		mStreamView1.setXY(toX, toY);
	}

	private void initFFmpegDecodeThread() {
		if (fFmpegDecodeThread == null) {
			fFmpegDecodeThread = new FFmpegDecodeThread(mApplication.getApplicationContext());
			fFmpegDecodeThread.setDetectorCallBack(new OnSelectedListener() {
				@Override
				public void onSelected(Object obj) {
					final byte[] dataBytes = (byte[]) obj;
					if (detectorThread != null) {
						// The detector and the stabilizer each get their own copy, so the two
						// threads never share one array; only the direct bitmap path below reads
						// dataBytes itself.
						byte[] bytes = new byte[dataBytes.length];
						System.arraycopy(dataBytes, 0, bytes, 0, dataBytes.length);
						detectorThread.addData(bytes);
					}

					if (stabThread != null) {
						// With the front camera, the stabilizer thread draws the frame; otherwise
						// the NV21 frame is converted and drawn here. Nothing is drawn when
						// stabThread is null.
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

	private void initDetectionThread() {
		if (detectorThread == null) {
			detectorThread = new DetectorThread(this, mApplication.getDeviceSettingInfo().getFrontFormat());
			//回调接口
			detectorThread.setDetectorCallBack(new DetectorThread.DetectorCallBack() {

				@Override
				public void onFollowRects(final Rect rect) {
					// Detector callbacks arrive off the UI thread, so view updates are posted to
					// it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mRectView.setValue(rect);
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

				@Override
				public void onBiZhangResult(boolean isSuccess) {
					if (isSuccess) {
						// Each success cancels a pending message 40, so that message only fires
						// after 3 s pass with no further successful detection.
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

						// The channel value is read as unsigned 0..255 through the 0xFF mask, and
						// anything above 128 is capped at 0x80 while an obstacle is reported.
						if ((mProtocolBase.getChannel2() & 0xFF) > 128) {
							mProtocolBase.setChannel2(0x80);
						}
					} else {
						// Failures only schedule message 40 for 3 s later, and a success inside
						// that window cancels it.
						mHandler.sendEmptyMessageDelayed(40, 3 * 1000);
					}
				}

			});
		}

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
			// This maps detector coordinates to the surface, e.g. a 1920-wide surface over
			// 640-wide data gives 3.0. A dataWidth of 0 gives Infinity.
			mWidthRatio = (float) mStreamView1.getSurfaceWidth() / dataWidth;
			mHeightRatio = (float) mStreamView1.getSurfaceHeight() / dataHeight;
			detectorThread.setRatio(mWidthRatio, mHeightRatio);
			detectorThread.setDataResolution(dataWidth, dataHeight);


	}

	private void initStabImageThread() {
		if (stabThread == null) {
			// Integer division, e.g. a dataHeight of 720 gives 90; this runs only when the
			// stabilizer is first created.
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

	private void setDetector(int mode, boolean isFollow) {
		// Two thirds of the screen area, e.g. 1920x1080 gives 1382400.
		screenMianji = (int) ((float) MainApplication.screenWidth * MainApplication.screenHeight * 2.0f / 3.0f);
		if (MainApplication.isGuangJiao){
			// Integer arithmetic before the float store: for mWidthBase 1920 this gives
			// 640-128=512 and a palm width of 142; the other branch gives 520 and 192.
			cBodyWidth = mWidthBase/3- mWidthBase/15;
			cPalmWidth = mWidthBase/10-50;

		}else {
			cBodyWidth = mWidthBase/3- mWidthBase/16;
			cPalmWidth = mWidthBase/10;
		}
		if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1) {
			initFFmpegDecodeThread();
			fFmpegDecodeThread.startDecoderThread(false);
		}
		// Only mode 3, the obstacle mode, keeps mBiZhang set.
		if (mode != 3) {
			mBiZhang = false;
		}

		initDetectionThread();
		detectorThread.init(mode);
		// init(mode) has already run, so a running detector is stopped here and a stopped one is
		// started. Callers that want a switch check isRunning first.
		boolean isRunning = detectorThread.isRunning();
		if (isRunning) {
			if (detectorThread.isFollow() && !detectorThread.isGesture()) {
				detectorThread.isBody();
			}
			detectorThread.release();
			mRectView.setVisibility(View.GONE);
			// The decoder is kept while EIS is on because its callback also feeds the stabilizer.
			if (mApplication.getDeviceSettingInfo().getFrontFormat() == 1 && !mApplication.getDeviceDesc().getVideo_eis()){
				fFmpegDecodeThread.release();
			}
		} else {

			detectorThread.setFollow(isFollow);
			detectorThread.setGesturePhoto(!isFollow);
			detectorThread.startDetectorThread();
			mRectView.setLines(!isFollow);
			// Modes 0, 1 and 2 all end up visible; mode 3 leaves the view as it is, and
			// startDetectionBiZhang hides it.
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
		// mBiZhang decides between start and stop, so callers must set it before calling. A
		// running detector is switched to mode 3 without a restart.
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

}
