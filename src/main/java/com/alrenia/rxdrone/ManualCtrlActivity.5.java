package com.alrenia.rxdrone;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.util.ActivtyUtil;
import com.fh.util.FlyCommand;
import com.fh.util.MsgCallback;
import com.fh.util.ToastUtils;
import com.alrenia.dialog.MasterHelpDialog;
import com.alrenia.widget.LeftRockerBgView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.MotionView;
import com.alrenia.widget.RectView;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.daldanex.utils.VideoManager;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant,
        IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    private boolean isVr;
    private boolean isVga;
    boolean stop;
    private boolean nohead;
    private boolean isManual = true;
    private boolean isFill = true;
    private boolean arm;
    private boolean noCardRecording = false;
    private boolean isRecording;
    private boolean flyMode;
    private boolean rightmode;
    private boolean motionPress;

    boolean canLand;
    private boolean drawline;
    private boolean menuShow;
    private boolean mDetectionHand;
    private long mExitTime;
    private int operationgMode;
    private boolean online;

    String colorG;
    int mStep;

    private boolean sendData = true;
    private boolean classicalSend;           // 经典模式
    private boolean grayFlag;
    private boolean mDetectionFace;            /** 人脸识别标志 */
    private boolean isShowPtz;
    private int filterNumber;              /** ---------滤镜效果 ----------------*/
    private boolean isRotate;                    /** ---------镜像变化----------------*/
    private Bitmap bmp;
    private Bitmap mBitmap;        /** ----在onDesy 里面回收滤镜使用的bmp-----------*/
    private DisplayMetrics dm;

    public MainApplication mApplication;    // 公共类
    private ProtocolBase mProtocolBase;        // 协议类
    private DeviceBroadcastReceiver mReceiver;

    private ImageView con_takeoff;       // 起飞
    private ImageView con_land;              //降落
    private ImageView rollView;               /**==============翻滚=======*/
    private RelativeLayout con_stop;            //紧急停车
    private ImageView calibration;       //校准
    private ImageView con_menu;     //菜单
    private ImageView con_music;
    private ImageView con_return;       //一键返航
    private ImageView con_hide;         // 藏
    private ImageView motionBtn;           /**===========体感按钮============*/
    private ImageView btn_speed;         /**===========调节速度按钮============*/
    private ImageView con_drawline;     /**===========画线按钮============*/
    private ImageView open_palmVideo;
    private ImageView onhead;            //无头模式
    private ImageView mode_layout;      // 模式
    private ImageView con_rotate;        // 镜像
    private ImageView con_filter;        // 滤镜
    private ImageView con_rockercon;     // 摇杆开关
    private ImageView return_control;     // 返回控制
    private ImageView palm_follow;     // 手掌跟随标志

    private MjpegView mjpegView;           //  图传界面
    private LeftRockerBgView topRudder;                /** ==========摇杆界面==========*/
    private ManualView manualView;            /** ===== 路径图层==========*/
    private RelativeLayout rl_manual;
    private RelativeLayout rocker_hide;
    private MotionView motionView;         // 姿体感
    private RectView mRectView;
    private LinearLayout ll_trim;       /** ===========微调的布局================*/
    private MicroTrimView trim1;
    private MicroTrimView trim2;
    private MicroTrimView trim3;
    private CommandHub mCommandHub;    // 发送信息的方法
    private Handler timeHandler;         // 计时
    private Handler sendHandler;    //发送信息handler
    private Handler holdHandler;
    private Handler workHandler;
    private Handler mHandler;
    private HandlerThread sendThread;          // 控制无人机
    private TextView modeText;              /** =======切换模式=========*/
    private boolean Recording;
    private boolean isRoker;   // 摇杆开关
    private boolean isHold;      // 长按按钮

    private int mState;
    private boolean followPalm;   // 手掌追随boolean
    private boolean sendFlag;
    private int isSpeed;              /**==============调节速度==============*/
    private boolean followFaceMode;   /** ================跟随人脸状态================*/
    private boolean palmVideo;      /** =========判断是否是手掌视频===================*/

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
                // Only messages with this code carry the stick bundle; all others are ignored.
                if (msg.what == 131077) {
                    Bundle b = msg.getData();
                    // Masking keeps both axes in 0..255 whatever the sender put in the bundle.
                    int x = b.getInt("Channel1") & 0xFF;
                    int y = b.getInt("Channel2") & 0xFF;
                    // The vertical axis is inverted; raw 200 becomes 55 and raw 0 becomes 255. The
                    // second mask cannot change a value that is already in 0..255.
                    y = 0xFF - y;
                    y = y & 0xFF;
                    int degreeCurrent = b.getInt("degreeCurrent");
                    boolean isStepStart = b.getBoolean("step");

                    mProtocolBase.setData(degreeCurrent);
                    // 128 is the neutral stick value. It stays 128 unless the motion view is
                    // pressed and motion control was switched on in setZhongli.
                    int vx = 128;
                    int vy = 128;
                    if (manualView.getMotionPress() && grayFlag) {
                        vx = AppUtils.changeXonSpeed(x, isSpeed);
                        vy = AppUtils.changeXonSpeed(y, isSpeed);
                        // Both branches send the same channel values; rightmode only decides which
                        // on-screen rudder mirrors the tilt.
                        if (rightmode) {

                            if (motionPress) {
                                mProtocolBase.setChannel1(vx);
                                mProtocolBase.setChannel2(vy);
                                // 255 - y undoes the inversion for drawing, so raw 200 is drawn at
                                // 200 while channel 2 gets the speed-mapped value of 55.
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

                    // While no step is reported, left/right is held neutral on every callback, but
                    // forward/back is reset only every 70th callback, so the last band value
                    // lingers for up to 69 callbacks.
                    if (!isStepStart) {
                        if (manualView.getMotionPress()) {

                            mProtocolBase.setChannel1(128);            // 左右不动
                            mStep++;
                            if (mStep == 70) {
                                mStep = 0;
                                mProtocolBase.setChannel2(128);
                                System.out.println("跟随中值");
                            }
                        }
                    }
                    // A step restarts the 70-callback countdown and maps y into bands: 191..255
                    // sends 200, 171..190 sends 170, 0..50 sends 80, and 51..170 sends neutral
                    // 128.
                    if (isStepStart) {
                        mStep = 0;
                        System.out.println("跟随的值===================" + y);

                            if (y > 190 && y <= 255) {  //-===向前====----
                                mProtocolBase.setChannel2(200);
                            } else if (y > 170 && y <= 190) {
                                mProtocolBase.setChannel2(170);
                            } else if (y >= 0 && y <= 50) { //-===向后=----
                                mProtocolBase.setChannel2(80);
                            } else {
                                mProtocolBase.setChannel2(128);
                            }

                         // The packet is rebuilt and sent 140 times in one burst on the callback's
                         // thread, so every step blocks the callback until all sends return.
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

    public String getCurSysDate() {
        // Gives year, month and day, an underscore, then 24-hour time, so names built from it sort
        // in time order.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mExitTime starts at 0, so the first Back press always shows the hint and is consumed.
        // Only a second press within 2000 ms reaches the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(getApplicationContext(), (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Recording is stopped before the activity leaves the foreground, whether or not a card is
        // present.
        if (noCardRecording || isRecording) {
            takeVideo(null);
        }
        // Filter and mirror are reset on every pause, so the preview always comes back unfiltered
        // and unrotated.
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

    @Override
    protected void onStop() {
        super.onStop();
        // Message 1 is the same one sent when draw-line mode is turned off.
        workHandler.sendEmptyMessage(1);
        open_palmVideo.setImageResource(R.drawable.bg_palm1);
        mDetectionHand = false;
        followPalm = false;
        palmVideo = false;
        palm_follow.setImageResource(R.drawable.bg_palm);
        modeText.setText(R.string.flight_mode);
        // The flag is cleared after rokerOff, so the next rockercon call turns the rocker back on.
        rokerOff();
        isRoker = false;
        drawline = false;
        manualView.setDrawLineEnable(drawline);
        con_drawline.setImageResource(R.drawable.bg_trail);
    }

    @Override
    protected void onDestroy() {

        // The sensor is only running while motion control is on, which is when isManual is false.
        if (!isManual) {
            motionView.finishSensor();
        }
        tryToStop();

        Recording = false;
        sendFlag = false;
        sendData = false;
        mDetectionHand = false;
        mDetectionFace = false;
        classicalSend = false;
        getApplication().unregisterReceiver(mReceiver);
        // Pending work is dropped before the send thread's looper quits, so no queued runnable
        // outlives the activity.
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
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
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
        // Toggles motion control. setGrayFlagr gets the old value of isManual: true when turning
        // motion on, false when turning it off.
        if (isManual) {
            motionBtn.setImageResource(R.drawable.bg_motion_press);
            grayFlag = true;
            motionView.setGrayFlagr(isManual);
            isManual = false;
        } else {
            grayFlag = false;
            motionView.setGrayFlagr(isManual);
            isManual = true;
            // Turning motion off re-centres only the rudder that motion was driving, matching the
            // choice in the sensor callback.
            if (rightmode) {
                manualView.setLeftRudderPoint(new Point(128, 128));  // 摇杆中立需要
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            motionBtn.setImageResource(R.drawable.bg_motion_press);
            manualViewInit();
        }
    }

    private void setArm(View v) {
        mProtocolBase.setLock(arm);
        // holdRunnable runs 1 s later. Each tap here queues another run because earlier ones are
        // not removed first.
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    private void stop(View v) {
        mProtocolBase.stop();
        con_takeoff.setVisibility(View.VISIBLE);
        con_land.setVisibility(View.GONE);
        holdHandler.postDelayed(holdRunnable, 1000L);

    }

    private void roll(View v) {
        // When offline, nothing is sent and the icon and hold timer are left untouched.
        if (online) {
            mProtocolBase.roll();
        }else {
            return;
        }
        rollView.setImageResource(R.drawable.bg_roll_press);
        holdHandler.postDelayed(holdRunnable, 1000L);
    }

    private void land(View v) {
        if (online) {
            // Landing shows the take-off button again and blocks a repeated land until canLand is
            // set elsewhere.
            canLand = false;
            mProtocolBase.setOneKeyDown(true);        //==========发送数据位
            con_takeoff.setVisibility(View.VISIBLE);
            con_land.setVisibility(View.GONE);
        }else {
            return;
        }
        holdHandler.postDelayed(holdRunnable, 1000L);
    }


    private void setMode(View v) {
        Dbug.i("PreviewActivityTAG","setLeftWheelPosition: "+ mode_layout.isShown());
        // This command is sent before any check, so it goes out even when the switch below is
        // refused.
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
        // Offline or within 1000 ms of the previous tap, the mode is not switched.
        if (online) {
            if (AppUtils.isFastDoubleClick(1000))
                return;
        } else {
            return;
        }
        // flyMode is flipped before the dialog is answered. A cancelled dialog restores it to
        // true, which was its value before the flip.
        flyMode = !flyMode;

        // Restarts the send loop 1 s from now and drops any earlier pending start.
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
            // Cancels a pending switch into the master view so the face overlay cannot reappear
            // after returning to flight mode.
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
                                // These toggles switch rocker, palm follow and palm video off,
                                // because each is only called while its flag is on.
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
                                // The detector mode is set to 2 and then to 1 here; masterRunnable
                                // sets it back to 2 after 1500 ms.
                                initOpencvMode(1);

                                mHandler.postDelayed(masterRunnable, 1500);  //==========人脸识别的

                            } else {
                                flyMode = true;
                            }
                        }
                    }).show();
        }
    }

    private Runnable masterRunnable = new Runnable() {
        @Override
        public void run() {
            colorG="R";
            initOpencvMode(2);
            mRectView.setVisibility(View.VISIBLE);
            con_face.setVisibility(View.VISIBLE);
        }
    };

    private void calibration(View v) {        //----====角度校准
        if (online) {
            mProtocolBase.calibration();
            calibration.setImageResource(R.drawable.calibra_nomall_pre);
            // The calibration packet is sent at once instead of waiting for the periodic send.
            mCommandHub.sendCommand("3", "0139",
                    toHex(mProtocolBase.packaging()));
        } else {
            return;
        }
        holdHandler.postDelayed(holdRunnable, 1000L);
    }


    private void mMenu(View v) {
        // The menu only exists in flight mode, so in master mode the flag is forced closed.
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
        if (online) {
            // type = 1,是后盖
            if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
                ToastUtils.show(R.string.isrear);
                return;
            }

        }else {
            return;
        }
        // Palm video is always turned off first, so palm video and palm follow are never both
        // active after this call.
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
            // Detection is started only if it is not already running.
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
        if (isVga) {
            Toast.makeText(getApplicationContext(), R.string.rear_cmarea, Toast.LENGTH_SHORT).show();
            return;
        }
        mCommandHub.requestStatus("1", "3100");
        // Sends the opposite of the cached flip state: 0 asks for flip on, any other value asks
        // for flip off.
        if (mState == 0) {
            mCommandHub.sendCommand("1", "3100", "1");  /** ----发送实现翻转命令-------*/
        } else {
            mCommandHub.sendCommand("1", "3100", "0");
        }
    }

    //摇杆页面
    private void rockercon(View v) {

        // The rocker cannot be toggled while a path is being drawn.
        if (!drawline) {
            isRoker = !isRoker;
            if (isRoker) {
                // Turning the rocker on also restarts the send loop 1 s later with sending
                // enabled. Turning it off only stops sending.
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

            // Face detection is ended whenever the rocker is toggled.
            if (mDetectionFace) {  /** ------返回控制 ----------*/
                returnControl(null);
            }
        }
    }

    public void rokerOn() {
        con_stop.setVisibility(View.VISIBLE);
        // Trim controls are shown only for this Wi-Fi type.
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
        // In hold mode the throttle channel starts at 0; otherwise it starts centred at 128.
        if (isHold) {
            mProtocolBase.setChannel3(0);
        } else {
            mProtocolBase.setChannel3(128);
        }
    }

    public void rokerOff() {
        con_stop.setVisibility(View.INVISIBLE);
        trim3.setVisibility(View.GONE);
        ll_trim.setVisibility(View.GONE);
        hideFlyMode();
        con_rockercon.setImageResource(R.drawable.on);
        con_hide.setBackgroundResource(R.drawable.mv_game);

    }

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
        if (!online) {
            return;
        }
        nohead = !nohead;    // 无头模式操作   nohead设定
        // Both branches pass the new flag to both headless calls and differ only in the icon.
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
        drawline = !drawline;
        // ture =画线模式
        if (drawline) {
            hideFlyMode();
            manualView.setRight(rightmode);
            rocker_hide.setVisibility(View.GONE);
            manualViewInit();

            // The top rudder is shown over the path layer only in operating mode 1.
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
            // Leaving draw-line mode sends the same message 1 as onStop.
            workHandler.sendEmptyMessage(1);
        }
    }
}
