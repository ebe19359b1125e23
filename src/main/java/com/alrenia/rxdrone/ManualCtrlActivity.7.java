package com.alrenia.rxdrone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import com.fh.util.FlyCommand;
import com.fh.util.StorageUtil;
import com.fh.util.TimeFormater;
import com.alrenia.widget.LeftRockerBgView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MicroTrimView;
import com.alrenia.widget.RectView;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.daldanex.utils.VideoManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ManualCtrlActivity extends AppCompatActivity implements FlyCommand, IConstant, IActions, ICommon, OnRecordListener, VideoManager.Callback {
    private MicroTrimView trim1, trim2, trim3, trim4;
    private TextView modeText;
    private ImageView mode_layout, switchCamera, palm_follow, onhead, con_music;
    private ImageView con_body, con_drawline, con_rev;
    private ImageView leftUp, leftDown, leftRLeft, leftRRight, leftRUp, leftRDown;
    private ImageView rightUp, rightDown, rightLLeft, rightLRight, rightLUp, rightLDown;
    private SharedPreferences.Editor editor;
    private boolean rightmode, issave, flightMode = true, hasFix = false, classicalSend;
    private boolean isManual = true;
    private int channel1,channel2,operationgMode;
    private LeftRockerBgView topRudder;
    private Button leftmotion, rightmotion, con_fix;
    private RelativeLayout rocker_hide, rightClassicLeft, rightClassicRight,
            classicLeft, classicRight, rl_manual;
    private LinearLayout hide_layout;
    private CommandHub mCommandHub;
    private ProtocolBase mProtocolBase;
    private RectView mRectView;
    private ManualView manualView;
    private String savePhotoPath, savePhotoName;
    private Handler mHandler;
    private boolean mDetectionHand, mDetectionFace, followPalm, palmVideo, followFaceMode;
    private boolean noCardTaking = false, isOpenFlash = false;
    /**
     * Posted by showMode 1500 ms after master mode is entered. It sets colorG to "R" before
     * switching to mode 2.
     */
    private Runnable masterRunnable = new Runnable() {
        @Override
        public void run() {
            colorG = "R";
            ManualCtrlActivity.this.initOpencvMode(2);
            ManualCtrlActivity.this.mRectView.setVisibility(View.VISIBLE);
            ManualCtrlActivity.this.con_face.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Requires mounted external storage with more than 50 * 1024 * 1024 = 52,428,800 bytes free;
     * otherwise it shows a toast and returns without setting noCardTaking. It only sets
     * savePhotoPath, savePhotoName and noCardTaking, and writes no image itself.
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
        // The path keeps its trailing separator, so savePhotoName can be appended directly.
        savePhotoPath = path;
        savePhotoName = JPG_PREFIX + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
        Dbug.i("52gggg","savePhotoPath: "+savePhotoPath+"");
        Dbug.w("PreviewActivityTAG", "-startNoCardTaking- isOpenFlash = " + isOpenFlash + "");
        noCardTaking = true;
    }
    private void initClassicalBtn(){
        // Both motion buttons send code 6, which sets motionPress in the loop and writes no
        // channel.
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
                // The pressed image is set on every touch event, including the release.
                // LongTouchSendCmd runs after it and on ACTION_UP overwrites it with the normal
                // image, so these two lines must stay in this order. Returning true keeps the
                // later MOVE and UP events of the gesture coming to this listener.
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
    private boolean longPress,motionPress;
    /**
     * ACTION_DOWN starts a background thread that repeats the command for code c roughly every 100
     * ms while longPress stays true. ACTION_UP clears longPress, recentres the touched channels to
     * 128 and restores every button image. Codes 0/1 drive channel 3, 2/3 channel 1, 4/5 channel
     * 2, and 6 only sets motionPress. Codes 0, 3 and 4 send channel1; codes 1, 2 and 5 send
     * channel2. Any other action, such as MOVE or CANCEL, falls to default and changes nothing.
     */
    private void LongTouchSendCmd(Activity mActivity,final int c,MotionEvent event){
        Dbug.i("ddggpp","thread38:"+Thread.currentThread().getName()+" "+Thread.currentThread().getId()+",main:"+
                getMainLooper().getThread().getName()+" "+getMainLooper().getThread().getId());
        int at = event.getAction();
        switch (at) {
            case MotionEvent.ACTION_DOWN:
                // Both flags are written before start(), so the new thread is guaranteed to see
                // them as true on its first pass.
                longPress=true;
                classicalSend=true;
                // keeps sending the pressed direction every 100 ms until the button is released
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        // The loop leaves through the else branch once longPress is false. The
                        // sleep follows each send, so release is noticed within about one 100 ms
                        // interval.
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
                                // On exit the thread recentres the same rudder point to (128, 128)
                                // that ACTION_UP does. rightmode selects the left rudder,
                                // otherwise the right one.
                                motionPress = false;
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
            // Codes 0 and 1 only ever wrote channel 3, so only that channel goes back to 128.
            // Every other code, including 6 which wrote none, resets channels 1 and 2.
            case MotionEvent.ACTION_UP:
                longPress=false;
                motionPress=false;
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


                // The handler does not know which view was touched, so all twelve buttons are
                // reset to their normal images.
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
    /**
     * editor is assigned in getEditor, so that must have run first. commit() writes synchronously
     * before returning.
     */
    private void setEditor(boolean isChecked){
        editor.putBoolean("flight", isChecked);
        editor.commit();
    }
    /**
     * Loads from the "data" preferences: right (default false), operateMode (default 2), saveparam
     * (default false) and flight (default true). setTrim, initFlyMode, showFlyMode, visibleTip and
     * setEditor read the fields assigned here.
     */
    private void getEditor(){
        SharedPreferences pref = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = pref.edit();
        boolean right = pref.getBoolean("right", false);
        int operateMode=pref.getInt("operateMode",2);
        AppUtils.getAppLanguage();
        issave = pref.getBoolean("saveparam", false);
        // flyMode and flightMode both start from the same stored value.
        flyMode = flightMode = pref.getBoolean("flight", true);
        rightmode = right;
        operationgMode=operateMode;
    }
    /**
     * Modes 0 to 3 each pick a tip layout; any other value only shows con_tips. mHandler must
     * exist before this is called.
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
    private MicroTrimView.ICallBack trim1CB, trim2CB, trim3CB, trim4CB;
    /**
     * The callbacks are registered before the positions are restored. Stored positions are only
     * applied when saveparam is true, and each defaults to 128.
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
    private boolean menuShow;
    /**
     * With WIFI_Name 3 only the common items are shown. con_fix additionally needs WIFI_Name other
     * than 1 and hasFix. Unlike hideMenu, this does not touch menuShow.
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
    private ImageView btn_speed, con_return, con_face, open_palmVideo, vr;
    ImageView tip_image1;
    TextView tip_text1;
    TextView tip_text3;
    RelativeLayout con_tips;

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
     * Both commands go out on every call, before the mode branch. In master mode,
     * initOpencvMode(1) runs at once. masterRunnable then moves to mode 2 and shows the rectangle
     * and face views 1500 ms later, on mHandler's thread.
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
     * manualViewInit always runs first. Mode 0 wires the classical buttons before the top rudder,
     * and mode 1 does the reverse, then adds the motion view. Mode 3 only sets up the hidden
     * rocker.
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
      * Sets the visibility of the controls for operationgMode; any value outside 0 to 3 only hides
      * con_face.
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
             // The task runs on the Timer's own thread, not the UI thread, 1000 ms after
             // scheduling. isManual is checked when the task fires, not when it is scheduled.
             // Every call in mode 1 creates a new Timer.
             TimerTask reset = new TimerTask() {
                 @Override
                 public void run() {
                     if (!isManual) {
                         return;
                     }
                     setZhongli();
                 }
             };
             Timer timer = new Timer();
             timer.schedule(reset, 1000);
         }else if(operationgMode==2){
             rocker_hide.setVisibility(View.GONE);
             // In mode 2, manualViewInit runs here in addition to the call in initFlyMode.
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

     private boolean flyMode;



}
