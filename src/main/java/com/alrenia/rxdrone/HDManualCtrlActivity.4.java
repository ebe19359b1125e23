package com.alrenia.rxdrone;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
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
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.Dbug;
import com.alrenia.bean.DeviceDesc;
import com.alrenia.device.cmd.IObserver;
import com.alrenia.widget.IjkVideoView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.MyProgressBar;
import com.alrenia.widget.RectView;
import com.alrenia.widget.TranRockerBgView;
import com.alrenia.widget.media.VideoTextureRenderer;
import com.jieli.lib.dv.control.json.bean.CmdInfo;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 手操模式
 */
public class HDManualCtrlActivity extends BaseActivity implements IConstant, IActions, IObserver<CmdInfo>, View.OnClickListener {

	public IjkVideoView mStreamView1;	//视频流

	ImageView takephoto, takevideo, switchCamera, switchCamera2, con_face, con_file, con_music, con_menu, calibration,
			return_control, con_stop, vr, rollView, con_rockercon,
			palm_follow, hd_con_rev, zhongliBtn,open_palmVideo;
	MicroTrimView trim1, trim2, trim3, trim4;

	ImageView onhead, con_roll_center, con_return, con_file1, con_music_select, ivAddMusic, con_bizhang, con_panorama, ivMusicDel;
	ImageView con_rotation, con_takeoff, con_land, con_light, con_rotate, con_hide, con_filter, hd_ac, gesture_thum;
	ManualView manualView;
	Button change_fix, con_fix;
	ImageView btn_speed, con_body, con_backc, record_flag;

	LinearLayout ll_trim;
	private TextView tvFPS;
	TextView ptz,video_test_update;

	ImageView tv_time;
	LinearLayout linear_bat, tip_bizhang,video_layout;
	TextView tv_height, tv_baterry, tv_bat_warnning, tvRecTime, video_stab_enable, know, waitting, know1, total_time, current_time, scale_num,
			tip_text1, tip_text2,tip_text3;
	ImageView img_baterry, bat_warnning, tip_image1, tip_image2;
	RelativeLayout con_tips, con_tips1, rl_rec_time, ptz_layout;

	private EditText editText;
	private boolean menuShow, isRoker;
	private MyProgressBar download_progress;
	/** 分辨率触发 **/
	private boolean isAdjustResolution;

	TextView tvMusicName;
	private SeekBar musicProgress;
	ImageView ptz_picture,con_drawline;
	private RectView mRectView;
	ProgressBar mLoadingView;
	TranRockerBgView tranRudder;
	private Handler workHandler;
	private ProtocolBase mProtocolBase;
	private int screenMianji;
	private float cBodyWidth, cPalmWidth;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener;
	private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener;
	private SurfaceHolder.Callback callback;

	private boolean isMVMode;
	private int firstCenterW;
	private boolean firstFollow=false;
	private boolean firstChoose=false;

	/**
	 * Finds the controls and routes their clicks to onClick in this activity.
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
	 * Must run after initView0, which finds con_panorama, con_file and the other views that get
	 * listeners here. mSimpleOnGestureListener, mOnScaleGestureListener and callback are read at
	 * this point, so they must be assigned first.
	 */
	private void initView() {
		mStreamView1 = (IjkVideoView) findViewById(R.id.videoview1);
		mRectView = (RectView) findViewById(R.id.rect_view);
		tvFPS = (TextView) findViewById(R.id.text_view);
		musicProgress = (SeekBar) findViewById(R.id.music_player_progress);
		download_progress = (MyProgressBar) findViewById(R.id.download_progress);
		// Every touch on the rect view is consumed after rectTouch.
		mRectView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rectTouch(v, event);
				return true;
			}
		});

			mStreamView1.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(IMediaPlayer iMediaPlayer) {
					Dbug.i(TAG, "onPrepared");
					initVideoViewRecord();
				}
			});
		mStreamView1.setmSurfaceHolderCallback(callback);
			// Every touch on the stream goes to both the scale and the gesture detector and is
			// always consumed.
			mStreamView1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isRenderVertical = mStreamView1.getVideoTextureRenderer() instanceof VideoTextureRenderer;
					mScaleGestureDetector.onTouchEvent(event);
					mGestureDetector.onTouchEvent(event);
					return true;
				}
			});

			// The detectors are created after the touch listener is set, but before any touch can
			// be delivered to it.
			mGestureDetector = new GestureDetector(this,mSimpleOnGestureListener);
			mScaleGestureDetector = new ScaleGestureDetector(this,mOnScaleGestureListener);

		editText = (EditText) findViewById(R.id.editText);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int i1, int i2) {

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
	 * Only when visib is true are the rocker button and the music and ptz controls restored and
	 * rocker mode turned off. The WIFI_Name check and getConncetion run either way. In MV mode
	 * con_music keeps its current visibility.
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
			// ptz_layout is shown only when the menu is hidden and MV mode is off.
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

	@Override
	public void onCommand(CmdInfo cmdInfo) {
		// Null commands, empty topics and CTP_KEEP_ALIVE are ignored. A non-zero error type clears
		// isAdjustResolution before handleCommandError. Successful commands go to handleCommand.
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
		// Without workHandler nothing is sent or queued.
		if (workHandler != null) {
			int dWidth = rectDete.right - rectDete.left;
			int dHeight = rectDete.bottom - rectDete.top;
			int dArea = dWidth * dHeight;
			// && binds tighter than ||. A box is dropped if its area exceeds screenMianji, if left
			// and right are both 0, or if its height is 0. A dropped box changes no state and
			// leaves queued messages in place.
			if (dArea > screenMianji || rectDete.right == 0 && rectDete.left == 0 || dHeight == 0) {
				return;
			}
			float width, height;
			// Target sizes are computed only once, from the first call's pWidth, while cBodyWidth
			// is still 0. Later changes to pWidth do not update them. With pWidth 1280 and no wide
			// angle, body = 426.7 - 80 = 346.7 and palm = 128. With wide angle, body = 341.3 and
			// palm = 78.
			if (cBodyWidth == 0) {
				if (MainApplication.isGuangJiao) {
					cBodyWidth = pWidth / 3 - pWidth / 15;
					cPalmWidth = pWidth / 10 - 50;
				}else{
					cBodyWidth = pWidth / 3 - pWidth / 16;
					cPalmWidth = pWidth / 10 ;
				}
			}

			int cq = rectDete.left + dWidth / 2;
			// firstChoose latches the center of the next box. While firstFollow is set, nothing is
			// sent until AppUtils.getDistance from that latched center reaches 80.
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
			// A palm uses the box's vertical center. A body subtracts 50 from it unless the center
			// is under 50, which keeps height non-negative. "+ +" is a unary plus, the same as a
			// single +.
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
			// Removes pending what=1 messages so only the three queued at the end of this call
			// remain. The early returns above skip this, so earlier messages still fire.
			workHandler.removeMessages(1);
			if (channel2) {
				// A box within 8 px of the target width keeps the neutral 128.
				int oo = 128;
				if (dWidth < width - 8 && dWidth >= 20) {
					// A box narrower than the target gives 128 and up. For example, with width 124
					// and dWidth 60: (116 - 60) * 128 / 96 + 128 = 202.
					oo = (int) (((width - 8) - dWidth) * 128 / (width - 28) + 128);
					Dbug.i("gestureData前后TestQian", "= " + oo +" ,initWidth= "+width);
				} else if (dWidth > width + 8 && dWidth < width * 2) {
					// A box wider than the target gives values below 128. For example, with width
					// 124 and dWidth 180: (132 - 180) * 128 / 116 + 128 = 75.
					oo = (int) (((width + 8) - dWidth) * 128 / (width - 8) + 128);
					Dbug.i("gestureData前后TestHou", "= " + oo +" ,initWidth= "+width);
				} else if (dWidth <= 20) {
					Dbug.i("gestureData前后TestQianJin", "= 128 ,initWidth= "+width);
					oo = 255;
				} else if (dWidth >= width * 2) {
					Dbug.i("gestureData前后TestHouJin", "= 128 ,initWidth= "+width);
					oo = 0;
				}
				// The result is kept in 60..206, so the 255 and 0 branches above are sent as 206
				// and 60.
				oo = oo > 206 ? 206: oo;
				oo = oo < 60 ? 60 : oo;
				mProtocolBase.setChannel2(oo,7.0);
			}
			if (channel3) {
				int hs = 128;
				if (height >pHeight/2+30 && height < pHeight) {
					// A center below the middle band maps from 128 down toward 0. For example,
					// with pHeight 720 and height 555: 165 * 128 / 330 = 64.
					float b = (pHeight - height)*128/(pHeight-pHeight/2-30);
					hs = (int) b;
				} else if (height < pHeight/2-30 && height > 0) {
					// A center above the band maps from 128 up toward 256. For example, with
					// pHeight 720 and height 165: 256 - 64 = 192. Within 30 px of the middle, or
					// at height 0 or at pHeight and beyond, hs stays 128.
					hs = (int) (256 - ((height / (pHeight/2-30)) * 128));
				}
				Dbug.i("gestureData上下", "= " + hs +" ,pHeight= "+pHeight);
				mProtocolBase.setChannel3(hs,5.0);
			}

			if (channel4) {
				int hs = 128;
				if (cq < pWidth / 2 - 50 && cq > 0 || cq > pWidth / 2 + 50 && cq < pWidth) {
					// Outside the 50 px middle band the center maps linearly. For example, with
					// pWidth 1280 and cq 960: 256 * 960 / 1280 = 192.
					hs = (int) ((256) * (cq) / pWidth);
				}

				// 中位附近的小偏移分别推到 103 / 153
				if (hs <= 127 && hs >= 103) {
					// For example, cq 580 of 1280 gives 116, which is sent as 103. Exactly 128 is
					// left as the neutral value.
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

			// One what=1 message is queued per channel (arg1 2, 3, 4), even for channels not sent
			// this time. Each call removes them, so workHandler only sees them once calls pause
			// for longer than 80, 120 or 260 ms.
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

}
