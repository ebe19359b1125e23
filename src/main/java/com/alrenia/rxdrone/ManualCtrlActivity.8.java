package com.alrenia.rxdrone;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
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
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.daldanex.bean.Song;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.VideoManager;

import java.io.File;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    private float pScreenWidth;

    /**
     * Resets tracking icons and hides the manual controls. Which rockers and layouts are also
     * hidden depends on operationgMode, and values outside 0 to 3 get only the common part.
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
            // Modes 0 and 1 keep the space of topRudder with INVISIBLE. Modes 2 and 3 remove it
            // from layout with GONE.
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

    private View ptz;

    private long aa;

    // Turns the tracked rectangle into yaw, throttle and pitch channel values.
    private void sendFollowData(Rect rectDete) {
        // Both checks must hold to bail out here; any path that reaches the removeMessages calls
        // below needs workHandler set.
        if (workHandler == null && sendThread.getLooper() != null) return;

        // Logs the gap in milliseconds since the previous call, then stores this call's time for
        // the next one.
        Dbug.i("akaka", "sendFollowData: " + (System.currentTimeMillis() - aa));
        aa = System.currentTimeMillis();

        int width = (rectDete.right - rectDete.left);
        int height = (rectDete.bottom - rectDete.top);
        // Only a box under 20 px in both width and height is dropped; a box that is thin in just
        // one direction still steers.
        if (width < 20 && height < 20) return;
        // A box wider and taller than three quarters of the screen is ignored, so no channel is
        // touched for that frame.
        if (width > MainApplication.screenWidth * 3.0f / 4.0f && height > MainApplication.screenHeight * 3.0f / 4.0f)
            return;
        // Pending delayed messages from the previous frame are cancelled first, so each frame
        // replaces the queued ones instead of stacking more.
        workHandler.removeMessages(1);
        workHandler.removeMessages(20);
        workHandler.removeMessages(21);
        workHandler.removeMessages(22);
        workHandler.removeMessages(23);
        // 128 is the centred value every dead zone below falls back to.
        int ChannelX_4 = 128;
        int ChannelY_3 = 128;
        // stays 1 when the target is at least twice the reference width
        int ChannelZ_2 = 1;
        int centerX = rectDete.left + width / 2;
        // In body mode the aim point is raised 80 px above the box centre.
        int center = rectDete.top + height / 2 - 80;
        Dbug.i("dgpdgp", "sendFollowData: " + rectDete.toString() + " " + width);
        float cinstant = cBodyWidth;
        // Palm and face tracking aim at the true centre and use the palm reference width for
        // distance.
        if (flyMode || followFaceMode) {
            center = rectDete.top + height / 2;
            cinstant = cPalmWidth;
        } else {
            // If the raised point would sit within 50 px of the top, the unshifted centre is used
            // instead.
            if (center < 50) {
                center = rectDete.top + height / 2;
            }
        }
        if (flyMode) {
            // Dead zone of 80 px either side of pScreenWidth; a centre at or beyond the screen
            // edges also gives 128. Outside it the value is proportional to position, e.g. centerX
            // 1440 on a 1920 px screen gives 1440 * 256 / 1920 = 192.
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
            // Same mapping as above with a narrower 70 px dead zone.
            if (centerX < pScreenWidth - 70 && centerX > 0) {
                ChannelX_4 = (int) (centerX * 256 / MainApplication.screenWidth);
            } else if (centerX > pScreenWidth + 70 && centerX < MainApplication.screenWidth) {
                ChannelX_4 = (int) (centerX * 256 / MainApplication.screenWidth);
            } else {
                ChannelX_4 = 128;
            }
            mProtocolBase.setChannel4(ChannelX_4, 6.0);

            // Distance channel: a box narrower than the reference raises the value above 128 and a
            // wider one lowers it. With cinstant 300, width 150 gives 150 * 128 / 300 + 128 = 192
            // and width 450 gives 128 - 64 = 64. Within 30 px of the reference it is 128.
            if (width < cinstant - 30 && width > 50) {
                ChannelZ_2 = (int) ((cinstant - width) * 128 / cinstant + 128);
            } else if (width > cinstant + 30 && width < cinstant * 2) {
                ChannelZ_2 = (int) ((width - cinstant) * 128 / cinstant * (-1) + 128);
            } else if (width <= 50) {
                ChannelZ_2 = (int) 255;
            } else if (width < cinstant * 2) {
                ChannelZ_2 = (int) 128;
            }
            mProtocolBase.setChannel2(ChannelZ_2, 7.0);
            // Delays are 90, 120 and 180 ms, so message 20 fires first, then 23, then 21.
            workHandler.sendEmptyMessageDelayed(20, 90);
            workHandler.sendEmptyMessageDelayed(21,  180);
            workHandler.sendEmptyMessageDelayed(23,  120);
        }

        // Vertical channel: below the reference band it falls linearly toward 0 at the bottom
        // edge, e.g. screen height 1080, initHeight 500, center 805 gives 275 * 128 / 550 = 64.
        if (center > initHeight + 30 && center < MainApplication.screenHeight) {
            ChannelY_3 = (int) ((MainApplication.screenHeight - (float) center) * 128.0f / (MainApplication.screenHeight - initHeight - 30));
        } else if (center < initHeight - 30 && center > 0) {
            // center is divided by a float here, so no truncation: initHeight 500, center 235
            // gives 256 - 0.5 * 128 = 192. Values rise toward 256 near the top.
            ChannelY_3 = (int) (256.0f - center / (initHeight - 30) * 128.0f);
        } else {
            ChannelY_3 = 128;
            Dbug.i("gestureData上下Reset", center + " " + initHeight + "= Reset");
        }
        mProtocolBase.setChannel3(ChannelY_3, 5.0);
        // Message 22 is queued in every mode, unlike messages 1, 20, 21 and 23.
        workHandler.sendEmptyMessageDelayed(22, 100);
    }


    private SeekBar musicProgress;
    private ManualView manualView;
    private RectView mRectView;
    private Button con_fix;
    private LeftRockerBgView topRudder;
    private TranRockerBgView tranRudder;
    private TextView modeText;
    private ProtocolBase mProtocolBase;
    private Button leftmotion, rightmotion;
    private ImageView mode_layout, leftUp, leftDown, leftRLeft, leftRRight, leftRUp, leftRDown,
            rightUp, rightDown, rightLLeft, rightLRight, rightLUp, rightLDown, con_menu, con_back, con_filter, con_file, con_file1,con_music,return_control,
            con_rotate,con_body,ptz_picture,con_hide,con_music_select;
    private MicroTrimView trim1;
    private MicroTrimView trim2;
    private MicroTrimView trim3;
    private MicroTrimView trim4;
    RelativeLayout con_tips, con_tips1;

    private ImageView palm_follow, open_palmVideo, con_face, con_rockercon, calibration, con_drawline, gesture_thum, con_takeoff, vr, con_rev,
            switchCamera, switchCamera2, takephoto, btn_speed, tv_time, onhead, takevideo;
    private ImageView con_arm,record_flag,con_land,con_return;
    private RelativeLayout con_stop,rl_rec_time;
    TextView waitting;
    private TextView tvRecTime;
    private RelativeLayout ptz_layout;
    private MjpegView mjpegView, mjpegView1;
    private RelativeLayout classicLeft, classicRight, rightClassicLeft, rightClassicRight, rocker_hide, rl_manual;
    private View left_layout_hide, right_layout_hide;
    private View know1, know;

    View.OnTouchListener viewTouch, onRectTouch;
    private int operationgMode, speed, secondCount = 0;
    private LinearLayout ll_trim,hide_layout;
    private PathView pathview;
    private RockerBgView leftRudder_hide, rightRudder_hide;
    private MyProgressBar download_progress;
    TextView total_time, current_time, scale_num;
    private boolean flyMode,followFaceMode,classicalSend;
    RelativeLayout h_ac;
    private HandlerThread sendThread;
    private TextView tvMusicName;

    private ImageView ivMusicDel;

    private Handler workHandler;
    Song song;
    boolean stop;
    boolean selectedMusic;



    private void initView() {

        mRectView = (RectView) findViewById(R.id.rect_view_ma);
        hide_layout = findViewById(R.id.hide_layout);
        leftRudder_hide = (RockerBgView) findViewById(R.id.leftRudder_hide);
        rightRudder_hide = (RockerBgView) findViewById(R.id.rightRudder_hide);
        musicProgress =  findViewById(R.id.music_player_progress);
        // The listener object is captured now, so viewTouch and onRectTouch must be assigned
        // before initView runs; assigning them later does not reach these views.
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
        mjpegView = (MjpegView) findViewById(R.id.jpegview);
        mjpegView1 = (MjpegView) findViewById(R.id.jpegview1);
        tv_time = (ImageView) findViewById(R.id.con_time);
        con_arm = (ImageView) findViewById(R.id.con_arm);
        know1 = findViewById(R.id.know1);
        know = findViewById(R.id.know);
        ptz = findViewById(R.id.ptz);

        // Each control calls the matching method of this activity through a method reference.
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


    String recordDir;

    private void initFile(){
        recordDir = Environment.getExternalStorageDirectory().getPath() + "Camera";
        File file = new File(recordDir);
        if(!file.exists()){
            file.mkdirs();
        }
    }

    /**
     * The music branch and the plain branch start different tickers, and hideVideoUI stops
     * whichever matches selectedMusic at that time. selectedMusic has to keep the same value
     * between the two calls, or a ticker stays running.
     */
    private void showVideoUI(){
        rl_rec_time.setVisibility(View.VISIBLE);
        hRecFlag.post(recFlagThread);
        takevideo.setImageResource(R.drawable.btn_video_start);
        if(!selectedMusic){
            hRecTime.post(recTimeThread);
        }else {
            // The bar is kept in seconds, e.g. a duration of 185000 gives a maximum of 185 and a
            // total of 185 seconds.
            musicProgress.setMax(song.getDuration()/1000);
            String s = Common.intToTime2(song.getDuration()/1000);
            total_time.setText("" + s);
            current_time.setText("00:00");
            musicProgress.setProgress(0);
            startTimer();
            MusicControlUtils.getInstance().cmd_start(this,song.path);
        }
    }

    private void hideVideoUI(){
        takevideo.setImageResource(R.drawable.btn_video_suspended);
        rl_rec_time.setVisibility(View.GONE);
        hRecFlag.removeCallbacks(recFlagThread);
        // Cleared so the next recording counts from zero.
        secondCount = 0;
        if(!selectedMusic){
            hRecTime.removeCallbacks(recTimeThread);
        }else {
            cancelTimer();
            MusicControlUtils.getInstance().cmd_stop(this);
        }
    }


    /**
     * Box width at which the distance channel is centred at 128 in body mode. cPalmWidth plays the
     * same role in palm and face modes.
     */
    private float cBodyWidth;
    private float cPalmWidth;
    /**
     * Vertical position at which the height channel is centred, with a 30 px band around it.
     */
    private float initHeight;

    TextView tip_text1, tip_text3, tip_text2;
    ImageView tip_image1, tip_image2;

    private Handler hRecFlag, hRecTime;

    Runnable recFlagThread, recTimeThread;
    private MotionView motionView;
    private ImageView rollView;
    private ImageView motionBtn;
    ImageView con_panorama;
    private boolean drawline;

}
