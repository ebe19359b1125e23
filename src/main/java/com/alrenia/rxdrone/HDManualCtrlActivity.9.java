package com.alrenia.rxdrone;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.Util.SoundPoolHelper;
import com.Util.ble.StreamingCtrlManager;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.DeviceClientCmd;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.BufChangeHex;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.ProtocolOfQZ;
import com.fh.util.ToastUtils;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.dialog.MasterHelpDialog;
import com.alrenia.widget.DetectorThread;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.RectView;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.CmdInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

// 高清手动控制
@SuppressWarnings("unused")
public class HDManualCtrlActivity extends BaseActivity
implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

	ImageView btn_speed;
	ImageView calibration;
	private boolean clickButton;
	ImageView con_drawline;
	ImageView con_face;
	ImageView con_hide;
	ImageView con_land;
	ImageView con_menu;
	ImageView con_music;
	ImageView con_rockercon;
	ImageView con_roll_center;
	ImageView con_stop;
	ImageView con_takeoff;
	RelativeLayout con_tips;
	DetectorThread detectorThread;
	// 画线飞行
	private boolean drawline;
	private SharedPreferences.Editor editor;
	// 飞行模式标签
	private boolean flightMode;
	private boolean isHold;
	private boolean isMotion;
	private boolean isMotionEnable;
	private boolean isSwitchCamera;
	private boolean issave;
	// 微调控制显示
	LinearLayout ll_trim;
	private ProtocolBase mProtocolBase;
	private RectView mRectView;
	// 摇杆
	ManualView manualView;
	private boolean nohead;
	ImageView onhead;
	// 飞控飞行模式
	private int operationgMode;
	ImageView return_control;
	private boolean rightmode;
	private Handler sendHandler;
	boolean takeTestPhoto;
	ImageView takevideo;
	ImageView tip_image1;
	TextView tip_text1;
	TextView tip_text3;
	// 微调
	MicroTrimView trim1;
	MicroTrimView trim2;
	MicroTrimView trim3;
	MicroTrimView trim4;
	TextView waitting;
	private Handler workHandler;
	// 重力感应控制
	ImageView zhongliBtn;
	private boolean isPortrait = false;
	// 屏幕旋转角度
	private int screenRotation = 1;
	private SendResponse sendResponse = new SendResponse() {
		@Override
		public void onResponse(Integer integer) {
		}
	};
	// 视频录制是否准备完成
	private boolean isRecordPrepared;
	int sendNull;
	private Runnable rcRunnable;
	Runnable holdRunnable;
	private int followMode;
	private final Handler mHandler;
	private boolean chooseFix;
	private boolean isVr;
	private boolean followFaceMode;
	private boolean followFBMode;
	private boolean palmVideo;
	private boolean followPalm;
	private boolean isVga;
	// 是否翻转
	private boolean isRev;
	private boolean menuShow;
	// 一键起落模式
	boolean canLand;
	private boolean flyMode;
	private boolean isFrontCamera;
	private boolean isFix;
	private boolean isRoker;
	private int mSpeed;
	private boolean isShowPtz;
	private int mFuncNUm;

	void hdRev(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
		}
		if (isVga && !isFix && !mApplication.getDeviceDesc().isRear_flip_state()) {
			ToastUtils.show(R.string.rear_cmarea);
			return;
		}
		if (isFix) {
			ToastUtils.show(R.string.pipNotHbf);
			return;
		}
		// Plane type 2 flips through clientGPS and does nothing when it is null. Type 3 uses a
		// custom streaming command. Only other types set clickButton and send the flip request.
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

	void onHead(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		nohead = !nohead;
		mProtocolBase.noHead(nohead);
		// When the device reports 0 here, the headless flag is also sent in the old command form,
		// so both forms go out.
		if (mApplication.getDeviceDesc().getHeadness_Cmd_10() == 0) {
			mProtocolBase.noHead_old(nohead);
		}
		if (nohead) {
			onhead.setImageResource(R.drawable.btn_headless_mode_pre);
		} else {
			onhead.setImageResource(R.drawable.btn_headless_mode);
		}
	}

	void setMenu(View v) {
		Dbug.i("连接test", "isConnected - " + ClientManager.getClient().isConnected());
		// While follow mode is active the menu is kept closed and the toggle is ignored.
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
		// Cancel before re-posting so only one holdRunnable is pending. A second press within the
		// second restarts the 1000 ms delay.
		mHandler.removeCallbacks(holdRunnable);
		mHandler.postDelayed(holdRunnable, 1000);
	}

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
		// Same single pending holdRunnable as in takeoff.
		mHandler.removeCallbacks(holdRunnable);
		mHandler.postDelayed(holdRunnable, 1000);
	}

	// 飞行模式改变
	void setMode(View v) {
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
		// A tap that isFastDoubleClick reports inside the 1000 ms window leaves flyMode unchanged.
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
				// Leaving free flight needs confirmation. Until the user answers, flyMode is
				// already false but followFBMode and the UI are unchanged.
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

	void changeFix(View v) {
		if (isFix) {
			// The camera is switched before sending, and the stored camera type follows it: front
			// is 0, rear is 1. The stream is requested at 1280×720. Nothing happens unless isFix
			// is set.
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
			// Both branches close the stream with code 7 and select the front camera. When not
			// playing isSwitchCamera is set, otherwise chooseFix is toggled.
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

	public void rokerOn() {
		mProtocolBase.setRockerSend(true);
		con_stop.setVisibility(View.VISIBLE);
		if (MainApplication.PLANE_TYPE == 2) {
			// For plane type 2, trims show only with fewer than two cameras and a live connection.
			// Other types show them when there is no rear view or rear switching is off. rokerOn
			// never shows trim4.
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
		// Channel 3 is fixed at 0 when hold mode is off and at the centre value 128 when it is on,
		// while the view gets the inverse flag through setHold(!isHold).
		if (!isHold) {// 飞机一直不回中
			mProtocolBase.setChannel3(0);
		} else {
			mProtocolBase.setChannel3(128);
		}
	}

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
			// Draw-line flight always runs at level 2. Leaving it restores the level chosen with
			// the speed button.
			mProtocolBase.setLocalSpeed(2);
			// isRoker is forced on without calling rokerOn, and rocker sending is enabled directly
			// further down.
			if (!isRoker) {
				isRoker = true;
			}
			if (isMotion) {
				manualView.setMotionPress(false);
			}
			// Removing before posting leaves only one pending rcRunnable, so quick toggles do not
			// stack sends.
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

	void back(View v) {
		// While recording is prepared, back calls takeVideo, closes the stream with code 8 and
		// sends message 11 to mHandler one second later instead of finishing now.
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
		// A visible waiting indicator blocks leaving the screen.
		if (waitting.getVisibility() == View.VISIBLE) {
			ToastUtils.show(R.string.wait_process);
			return;
		}
		finish();
	}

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

	private void sendControlCmd() {
		SettingCmd cmd = new SettingCmd();
		cmd.setTopic("FLIGHT_CONTROL");
		cmd.setOperation("PUT");
		// The packet from packaging() travels as a hex string in DRONE_DATA of a FLIGHT_CONTROL
		// PUT.
		cmd.setParams("DRONE_DATA", BufChangeHex.toHex(mProtocolBase.packaging()));
		ClientManager.getClient().tryToPut(cmd, sendResponse);
	}

	void takeVideo(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		if (!AppUtils.isFastDoubleClick(800)) {
			if (mHandler != null) {
				// Removing pending 2560 first leaves at most one queued record request.
				mHandler.removeMessages(2560);
				mHandler.sendEmptyMessage(2560);
			}
		}
	}

	void takePhoto(View v) {
		if (!mApplication.getConncetion()) {
			ToastUtils.show(R.string.pair_txt);
			return;
		}
		if (!AppUtils.isFastDoubleClick(800) && isPlayingAll()) {
			takeTestPhoto = true;
			if (mHandler != null) {
				// Deduplicated like the record message. It is queued even when isPlaying() is
				// false, while the device photo request below needs isPlaying().
				mHandler.removeMessages(2561);
				mHandler.sendEmptyMessageDelayed(2561, 500);
			}
			if (isPlaying()) {
				ClientManager.getClient().tryToTakePhoto(new SendResponse() {
					@Override
					public void onResponse(Integer integer) {
						// Only 1 counts as success. Any other result is just logged.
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
	 * Cycles mSpeed 0→1→2→0, applying the next level each press: from 0 it sends level 1 (60
	 * icon), from 1 level 2 (100 icon), from 2 level 0 (30 icon). Any other mSpeed value makes the
	 * press do nothing.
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
	 * Keeps the joystick view and the protocol on the same speed level.
	 */
	private void setSpeed(int i) {
		manualView.setSpeed(i);
		mProtocolBase.setLocalSpeed(i);
	}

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
		// The rotation is read on every toggle, so screenRotation holds the orientation from the
		// last switch.
		screenRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		isMotion = !isMotion;
		if (isMotion) {
			zhongliBtn.setImageResource(R.drawable.bg_motion_press);
			mFuncNUm = 0;
			// Outside mode 1 the view is forced into mode 1 and the rocker state is set by hand
			// instead of through rokerOn, so the hold channel set in rokerOn is not applied on
			// this path.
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
			// Turning motion off restores the operating mode read in getEditor.
			manualView.setMode(operationgMode);
			rokerOn();
		}
		// The press flag is the inverse of isMotion, so pressing is enabled only while motion
		// control is off.
		manualView.setMotionPress(!isMotion);
	}

	private void getEditor() {
		SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// Defaults when nothing is saved: flight mode on, right false, operating mode 2, hold on,
		// save and reverse off.
		flightMode = sharedPreferences.getBoolean("flight", true);
		flyMode = flightMode;
		rightmode = sharedPreferences.getBoolean("right", false);
		operationgMode = sharedPreferences.getInt("operateMode", 2);
		isHold = sharedPreferences.getBoolean("hold_mode", true);
		issave = sharedPreferences.getBoolean("saveparam", false);
		isRev = sharedPreferences.getBoolean("save_rev", false);
	}

	private void visibleTip() {
		con_tips.setVisibility(View.VISIBLE);
		// Modes 0 and 1 share the top tip, mode 1 adds the third text, mode 2 hides the first tip
		// and mode 3 uses the alternate tip. Any other value keeps the tip layout as it is but
		// still shows it.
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
		// Message 29 is posted after 3 s whatever the mode.
		mHandler.sendEmptyMessageDelayed(29, 3000);
	}

}
