package com.alrenia.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.MyCountTimer;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.PreferencesHelper;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.VideoManager;

/**
 * Preview screen that plays the device's live stream and handles photo and video capture. It also
 * reacts to device state broadcasts.
 */
public class ManualCtrlActivity extends AppCompatActivity implements OnRecordListener, IConstant, FlyCommand, IActions, VideoManager.Callback, ICommon {

	private MjpegView mjpegView;
	private MjpegView mjpegView1;
	private TextView tvRecTime;
	public int MAX_VID_DURATION;
	private SeekBar musicProgress;
	TextView total_time;
	TextView current_time;
	private ImageView tv_time;
	private boolean isVr;

	// *功能变量段-标志位*
	private boolean isSelectRTSLevel;
	private int mState; //拍照和录像状态记录
	private AVPlayer mAVPlayer;

	// *功能变量段-值型*
	private int dataWidth = 1280; // 实时流宽度
	private int dataHeight = 720; // 实时流高度
	private int videoSaveWidth = 1280; // 保存前端传回的视频尺寸宽
	private int videoSaveHeight = 720;// 保存前端传回的视频尺寸高
	private int photoSaveWidth = 1280; // 保存前端传回的拍照尺寸宽
	private int photoSaveHeight = 720;// 保存前端传回的拍照尺寸高
	private int light = 0; // 记录亮度值
	private int frameRate = 15; // 记录帧率
	private boolean noCardRecording = false;
	private boolean noCardTaking = false;
	private boolean isOpenFlash = false;
	private boolean isCmdSend = false;

	private boolean isVideoTask = false;
	private boolean isPhotoTask = false;
	private boolean is720PFirst = false;
	private boolean is25RFirst = false;

	// *功能变量段-字符型*
	private String deviceRTSize = "0";
	private String deviceDefinition = "5";
	private int currentSizePosition = 1; // 默认1920*1080

	public MainApplication mApplication;
	private CommandHub mCommandHub;

	private View view;
	private ImageView takevideo,takephoto;
	private Handler mHandler;
	private boolean candete;
	private boolean isNeedZoomImg;
	private final OnRTStreamListener onRTStreamListener;
	private boolean isRotate;

	/**
	 * 功能：监听硬件状态广播类
	 */
	private class DeviceBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Runs on every broadcast this receiver is registered for. The action string picks the
		 * branch, and unknown actions are ignored.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			// If the SD card state carries no params, onMountState still runs with state "-403"
			// and a null msg.
			String state = "-403";
			String msg = null;

			switch (action) {
				case "com.jieli.dv.running2_init_ctp_socket_success":
					Dbug.i("PreviewActivityTAG", "ACTION_INIT_CTP_SOCKET_SUCCESS:");
					Dbug.i("52123","ACTION_INIT_CTP_SOCKET_SUCCESS: ");

					// Task flags are cleared before status is requested, so replies to the new
					// session cannot fire handler messages for tasks from a lost connection.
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

					// These device messages re-run the photo or video action on the stored buttons
					// before the mount state is handled.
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
					// A reply with no parameters is dropped before any command is looked at, so
					// param1 is always present below.
					if (params0 == null || params0.length <= 0) {
						break;
					}
					String param1 = params0[0];
					Dbug.i("52123","ACTION_GENERIC_DATA11:stateInfo cmdResult="+stateInfoGs.getCmdNumber()+",stateInfo: "+stateInfoGs.toString()+",cmdResult: "+cmdRlt);
					// An empty command number is folded into "-403", the same sentinel used for an
					// unknown state, so it lands in the error case.
					String cmdKey = TextUtils.isEmpty(cmdRlt) ? "-403" : cmdRlt;
					switch (cmdKey) {
						case "-403":
							Dbug.e("PreviewActivityTAG", "error:cmdResult= " + cmdRlt);
							break;
						case "0001":
							// "-1" is ignored. "0" only acts while a video task is pending and "1"
							// only while a photo task is pending. Each flag is cleared before its
							// handler message, so each message is sent at most once per task.
							if (!"-1".equals(param1)) {
								if ("0".equals(param1) && isVideoTask) {
									isVideoTask = false;
									if (mHandler != null) {
										mHandler.sendEmptyMessage(43968);
									}
								} else if ("1".equals(param1) && isPhotoTask) {
									isPhotoTask = false;
									if (mHandler != null) {
										mHandler.sendEmptyMessage(43969);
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
								// Status "0" toasts the second field as is. Any other status joins
								// every field from index 1 with a trailing space, so
								// ["1","E2","7"] becomes "E2 7 ".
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
							// On success, status is re-requested for whichever stream is currently
							// playing, front, rear or both.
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
						case "0031": {
							if (TextUtils.isEmpty(param1)) break;
							int num;
							// A value that fails to parse is treated as -1. Only a positive count
							// blocks entering browse mode.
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
							// Device status is re-synced only when browse mode had been blocked.
							// Repeated exit replies do nothing.
							if (!mApplication.isAllowEnterBrowseMode()) {
								mApplication.setAllowEnterBrowseMode(true);
								syncDeviceStatus(); // 再次刷新设备状态.
							}
							break;
						case "0050":
							Dbug.i("52123","打开流CMD_RT_STREAM_OPEN: ");
							// These early returns leave onReceive entirely, not just the switch,
							// so the background reset at the end of this case is skipped.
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
								// The reply must carry at least three fields before the listener
								// is attached and params3 is read. It needs six for width, height
								// and light, and seven for the frame interval.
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

									// Sizes are matched exactly: 1280x720 and 640x480 get their
									// own branches, and every other size takes the last branch.
									// Only the video save size survives. The photo save size
									// chosen here is overwritten right after.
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
									// This replaces whatever photo size the branch above picked,
									// so photos always use the application-wide size.
									photoSaveWidth = MainApplication.PICTURE_WIDTH;
									photoSaveHeight = MainApplication.PICTURE_HEIGHT;

									Dbug.i("52gggg", "onReceive:w = "+dataWidth+",h = "+dataHeight+",rate:"+(stateInfoGs.getParam().length >= 7 ? stateInfoGs.getParam()[6] : ""));
									// The seventh field is divided into 1000000 to get frames per
									// second. For example, 40000 gives 25. After any value other
									// than 66666 has been taken, later 66666 values leave
									// frameRate unchanged.
									if (stateInfoGs.getParam().length >= 7) {
										int value = Integer.parseInt(stateInfoGs.getParam()[6]);
										if (value != 66666) {
											is25RFirst = true;
											frameRate = 1000000/value;
										}else if (!is25RFirst){
											frameRate = 1000000/value;
										}
									}
								}

								// isCmdSend lets only one 0050 command be sent until a reply
								// clears it. A non-zero reply or a params3 of "0" or "1" resets
								// the flag.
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
						case "0051":
						case "0062":
							Dbug.i("52123","关闭流CMD_RT_STREAM_OPEN: ");
							if ("0".equals(param1)) {
								// When isSelectRTSLevel is set, the close is followed by a reopen
								// at currentSizePosition, guarded by isCmdSend. Otherwise the
								// stream listener is detached.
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
						case "0061":
							Dbug.i("52123","打开流CMD_REAR_RTS_OPEN: ");
							if (TextUtils.isEmpty(param1)) break;
							// This comparison is on strings, so it is lexicographic. A value
							// starting with '-' fails, while any value starting with a digit
							// passes.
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
									// Only a resolution field of exactly 720 selects "1". Every
									// other value sends "0".
									if (resolution == 720) { //720p
										params3 = "1";
									}

									// The rear stream is requested again with the second field of
									// the reply. Only dataHeight is kept from this reply.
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
				case "com.jieli.dv.running2_generic_data":
					StateInfo stateInfoG = (StateInfo) intent.getSerializableExtra("generic_state");
					if(stateInfoG == null) {
						Dbug.e("PreviewActivityTAG", "error:stateInfo is null");
						return;
					}

					String params1 = stateInfoG.getParam()[0];
					String cmdRlt1 = stateInfoG.getCmdNumber();
					// Only command "3100" updates mState. Other generic replies are only logged.
					if(cmdRlt1.equals("3100")){
						mState = Integer.valueOf(params1).intValue();
					}
					Dbug.i("PreviewActivityTAG", "ACTION_GENERIC_DATA:stateInfo cmdResult="+stateInfoG.getCmdNumber()+", param1="+params1);
					break;
				case "gesture_takevideo":
					new MyCountTimer(ManualCtrlActivity.this, 3050L, 1000L,
							tv_time,"",false).start();
					break;

				case "gesture_take":
					new MyCountTimer(ManualCtrlActivity.this, 3050L, 1000L,
							tv_time,"",true).start();
					break;

				// candete is set before takePhoto so the capture runs with it already true.
				// Gesture mode is turned off afterwards.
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
	 * Drives the recording countdown display and stops recording when time runs out.
	 */
	private class Countdown extends CountDownTimer {

		public Countdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			Dbug.i("rxffmpeg", "onTick：" + millisUntilFinished);
			tvRecTime.setText(DateUtil.getTime((int) millisUntilFinished));
			// Elapsed time is the maximum minus what is left, shown in whole seconds. For example,
			// MAX_VID_DURATION 30000 with 12400 left gives 17600 ms, shown as 18.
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
