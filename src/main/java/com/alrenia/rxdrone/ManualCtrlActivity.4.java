package com.alrenia.rxdrone;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.Util.protocol.ProtocolBase;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.listener.RudderListener;
import com.fh.util.FlyCommand;
import com.fh.util.MsgCallback;
import com.alrenia.widget.LeftRockerBgView;
import com.alrenia.widget.ManualView;
import com.alrenia.widget.MjpegView;
import com.alrenia.widget.MotionView;
import com.alrenia.widget.RockerBgView;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.CommandManager;
import com.daldanex.utils.VideoManager;

public class ManualCtrlActivity extends AppCompatActivity implements IConstant, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
    private Handler hRecTime, hRecFlag, holdHandler;

    private ManualView manualView;
    private MotionView motionView;
    private RelativeLayout rl_rec_time;
    private ProtocolBase mProtocolBase;
    public MainApplication mApplication;
    TextView scale_num;

    private CommandHub mCommandHub;
    private DeviceBroadcastReceiver mReceiver;
    private AVIStreamer mAVIStreamer;
    private CommandManager mCommandManager;
    private boolean isFill = true;
    private boolean isManual = true;
    private Handler workHandler;
    private Handler mHandler;
    /**
     * 控制左右旋转方向
     */
    private boolean rotationSense = true;

    private float xRightEvent;
    private float yRightEvent;
    private boolean isRoker;
    private boolean isHold;
    private MjpegView mjpegView;
    private boolean isVr;
    private LeftRockerBgView topRudder;
    private RockerBgView leftRudder_hide, rightRudder_hide;
    private View left_layout_hide, right_layout_hide;
    private boolean rightmode;
    private boolean flyMode;
    private double rotationSpeed;
    private boolean isRotate;
    private boolean isMVMode;
    private int degreeSelf;
    private RelativeLayout rocker_hide;
    private Handler sendHandler;
    private HandlerThread sendThread;
    private int operationgMode;

    View.OnTouchListener onRudderLTouch;
    View.OnTouchListener onRudderRTouch;
    View.OnTouchListener viewTouch;

    /**
     * 右轮盘触摸时：坐标为轮盘中心位置
     */
    public boolean rudderRTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Dbug.i("PreviewActivityTAG", "rudderRTouch_D: x:" + event.getX() + ",y:" + event.getY());
                if (flyMode && operationgMode == 3) {
                    // A wheel is placed only when the touch is more than two-thirds of a radius
                    // from every screen edge. Until onWindowFocusChanged runs, mWheelRadius is 0
                    // and this check accepts almost any point.
                    if (event.getY() > mWheelRadius * 2 / 3 && event.getY() < MainApplication.screenHeight - mWheelRadius * 2 / 3
                            && event.getX() < MainApplication.screenWidth - mWheelRadius * 2 / 3 && event.getX() > mWheelRadius * 2 / 3) {
                        // These offsets make later MOVE coordinates relative to the wheel's
                        // top-left corner. Down at (300,400) with radius 100 gives (200,300), so a
                        // move to (300,400) reports (100,100), the wheel centre.
                        xRightEvent = event.getX() - mWheelRadius;
                        yRightEvent = event.getY() - mWheelRadius;
                        // Adding half the screen width assumes the right touch layout starts at
                        // the screen's horizontal middle.
                        setRightWheelPosition(event.getX() + MainApplication.screenWidth / 2f, event.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置R：(" + event.getX() + "," + event.getY());
                // If DOWN fell outside the bounds, the offsets from the previous touch (0 at
                // first) are still used.
                rightRudder_hide.onTouchHide(event.getX() - xRightEvent, event.getY() - yRightEvent);
                break;
            case MotionEvent.ACTION_UP:
                Dbug.d("ACTION_UP", "rudderRTouch_U：(" + event.getX() + "," + event.getY());
                workHandler.sendEmptyMessage(1);
                // Message 1 is always sent first, followed by a pair of messages chosen by
                // rightmode.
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

    private float downX;
    private float downY;

    public boolean viewTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                twoPointDistance = AppUtils.spacing(event);
                scaleWidth = oldScaleWidth;
                point_num++;
            // There is no break, so after a second finger lands the move handling runs at once
            // with the new point_num and the just-saved twoPointDistance.
            case MotionEvent.ACTION_MOVE:
                Dbug.i("PreviewActivityTAG", "实时位置L：(" + event.getX() + "," + event.getY());

                if (point_num == 1)//一个手指划动
                {
                    if (isRotate) {
                        double spacingCenter = AppUtils.spacingCenter(event);

                        // Moving 180 px farther from the screen centre on a 1080 px-wide screen
                        // adds 6*180/1080 = 1.0 to the scale.
                        setScaleOfIjk((float) (scaleWidth + 6 * (spacingCenter - down2CenterDistance) / MainApplication.screenWidth));

                        oldAngleWidth = AppUtils.computeCurrentAngle(event.getX(), event.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                        mjpegView.setRotation(oldAngleWidth);
                    }
                } else if (point_num == 2) {
                    // Returning false in VR mode leaves two-finger moves unconsumed.
                    if (isVr) return false;
                    if (isRotate || isRoker) return true;

                    scale_num.setVisibility(View.VISIBLE);
                    // A pinch that opens 360 px on a 1080 px-wide screen adds 3*360/1080 = 1.0 to
                    // the scale.
                    double distance = (AppUtils.spacing(event) - twoPointDistance) * 3 / MainApplication.screenWidth;
                    float distance1 = (float) (scaleWidth + distance);
                    // Pinching never zooms below 1x here, even though setScaleOfIjk accepts down
                    // to 0.2.
                    if (distance1 < 1) {
                        return true;
                    }
                    // The label shows one decimal, truncated and capped at 4: a scale of 2.37
                    // shows "2.3x", and anything above 4 shows "4.0x".
                    float f = (int) (distance1 * 10) < 40 ? (int) (distance1 * 10) : 40;

                    scale_num.setText(f / (float) 10 + "x");
                    setScaleOfIjk(distance1);
                    // Each pinch step re-centres the picture.
                    mjpegView.setTranslate(0, 0);
                }

                break;
            case MotionEvent.ACTION_DOWN:

                // Any new touch stops an inertial rotation started by an earlier fling.
                mHandler.removeCallbacks(xuanRunnable);

                point_num = 1;
                downX = event.getX();
                downY = event.getY();
                // This must come before mCurTime is updated so that mLastTime holds the previous
                // touch-down time for the double-tap test.
                mLastTime = mCurTime;
                down2CenterDistance = AppUtils.spacingCenter(event);


                mCurTime = System.currentTimeMillis();
                resetRotaton = false;
                // point_num was just set to 1, so this is a pure timing test: two downs within 300
                // ms reset the zoom and rotation and skip the rest of the handling.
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

                // A fling is a release within 200 ms after moving vertically more than a third of
                // the screen height.
                if (isRotate && intervalTime < 200 && intervalDistance > MainApplication.screenHeight / 3.0f) {
                    // The sense flips between the screen halves, so a downward swipe on the right
                    // and an upward swipe on the left both set true, the same turning direction
                    // around the centre.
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
                    // The speed is in pixels per millisecond: 600 px in 150 ms gives 4.0.
                    rotationSpeed = intervalDistance / intervalTime;
                    Dbug.i("rrrrr", "viewTouch: " + rotationSpeed);
                    degreeSelf = AppUtils.computeCurrentAngle(event.getX(), event.getY(), MainApplication.screenWidth / 2f, MainApplication.screenHeight / 2f);
                    mHandler.removeCallbacks(xuanRunnable);
                    mHandler.post(xuanRunnable);

                } else {
                    // After a double tap, the release side sets the final orientation: 0° on the
                    // right half and 180° on the left.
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

    private int mWheelRadius;
    float scaleWidth;
    float oldScaleWidth;
    float oldAngleWidth;
    private double twoPointDistance;
    private int point_num;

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
            // This is reached only when distance1 is NaN, since every other value matches one of
            // the branches above.
            mjpegView.setSize(1, 1);
        }
        // The clamped value is kept, and viewTouch copies it into scaleWidth so that the next
        // gesture starts from the current zoom.
        this.oldScaleWidth = distance1;

    }

    private long mLastTime;
    private long mCurTime;
    private double down2CenterDistance;
    private boolean resetRotaton;

    public void setLeftWheelPosition(float x, float y) {
        int newX = (int) x;
        int newY = (int) y;
        leftRudder_hide.setVisibility(View.VISIBLE);
        Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " + leftRudder_hide.isShown());
        // The wheel is laid out as a square of side 2*mWheelRadius centred on (x, y).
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
     * This needs at least two active pointers; with one pointer, getX(1) throws.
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

    @Override
    protected void onResume() {
        super.onResume();
        // Each handler is created once and reused across later resumes.
        if (hRecTime == null) hRecTime = new Handler();
        if (hRecFlag == null) hRecFlag = new Handler();
        if (holdHandler == null) holdHandler = new Handler();
        // sendThread must already be started; HandlerThread.getLooper() returns null for a thread
        // that is not running.
        if (sendHandler == null) sendHandler = new Handler(sendThread.getLooper(), null);
        syncDeviceStatus();

        if (isMVMode) {
            showMode();
            visibleMusic(true);
        } else {
            showMode();
        }
        manualView.setHold(isHold);
        // Hold sends 0x00 on channel 3; otherwise it sends 0x80 (128), the same 128 used as the
        // right rudder's centre point.
        if (isHold) {
            mProtocolBase.setChannel3(0x00);
        } else {
            mProtocolBase.setChannel3(0x80);

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the second assignment survives, so both wheels use half the left wheel's width as
        // their radius.
        mWheelRadius = rightRudder_hide.getWidth() / 2;
        mWheelRadius = leftRudder_hide.getWidth() / 2;
        Dbug.i("PreviewActivityTAG", "showFlyMode: " + rightRudder_hide.getWidth() + " " + leftRudder_hide.getWidth());
    }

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
        // The streamer and its record listener are created only once.
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(this);
        }

        registerBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        // The receiver instance is reused, so repeated calls register the same object again.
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
            // The receiver is registered on the application context, so it is only removed by
            // unregistering through that same context. RECEIVER_NOT_EXPORTED limits it to
            // broadcasts from this app.
            getApplication().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplication().registerReceiver(mReceiver, filter);
        }

    }

    /**
     * 与设备同步状态
     */
    private void syncDeviceStatus() {
        Dbug.i("PreviewActivityTAG", "syncDeviceStatus is start!");
        String str = mCommandManager.getDeviceStatus("0001");
        // An empty status is treated as "-403"; both "-403" and "-1" lead to the status being
        // requested again.
        if (TextUtils.isEmpty(str)) {
            str = "-403";
        }
        // Which follow-up status is checked depends on the value of "0001": "0" checks "0027", and
        // "1" checks "0009".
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
        // "0031" is requested on every sync whatever the cached values are.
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
                        // The bundle keys are crossed here: "Channel4" feeds channel 3 and
                        // "Channel3" feeds channel 4. Swapping them back changes which stick axis
                        // drives which channel.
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

    public void hideRockerInit() {
        left_layout_hide.setOnTouchListener(onRudderLTouch);
        right_layout_hide.setOnTouchListener(onRudderRTouch);
        leftRudder_hide.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                Dbug.i("ddggpp", "thread28:" + Thread.currentThread().getName() + " " + Thread.currentThread().getId() + ","
                        + "main:" + getMainLooper().getThread().getName() + " " + getMainLooper().getThread().getId());
                // A hidden wheel never writes channels, so only the visible wheel drives the
                // drone.
                if (leftRudder_hide.getVisibility() == View.VISIBLE) {
                    // rightmode swaps the wheels: when it is set, the left wheel drives channels
                    // 1/2 and the right wheel drives 3/4; otherwise the assignment is reversed.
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
                if (topRudder.getVisibility() == View.VISIBLE) {
                    // The top rudder sets only channel 4 from its x position; its y position is
                    // ignored.
                    mProtocolBase.setChannel4(rockerPosition.x);
                }
            }
        });
    }
}
