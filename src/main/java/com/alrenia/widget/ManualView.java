/*
 * A custom RelativeLayout that turns touches on on-screen sticks, classic direction buttons,
 * hidden-mode touch areas, path-drawing views and gravity-sensor tilt into four channel values,
 * and hands them to a MsgCallback. The four channel fields are shared state. The stick listeners,
 * the button touch handler and the sensor listener write them, and each write is followed by
 * sendValue, which packs all four into a Bundle. Releases call resetValue, which passes an empty
 * Bundle to onReset instead. setMode shows and hides the control sets for modes 0 to 3 according
 * to isRight, isDrawline and rockerBackground, so setRight and setBackground only change the
 * layout at the next setMode or setDrawLineEnable call. initSensor must be paired with
 * uninitSensor, and tilt only drives the channels while motionPress is true.
 */
package com.alrenia.widget;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.Dbug;
import com.fh.util.MsgCallback;
import com.alrenia.rxdrone.R;

/**
 * Keeps four channel values in the range 0 to 255, with 128 as the centre that every release and
 * recentre returns to, and re-sends all four on each change.
 */
public class ManualView extends RelativeLayout {
    private static final String TAG = ManualView.class.getName();
    private Context mContext;

    /* 手动控制模式常量 */
    private final static int CHANNEL_1 = 1;
    /**
     * CHANNEL_1 to CHANNEL_4 only build the Bundle keys Channel1 to Channel4 in sendValue.
     */
    private final static int CHANNEL_2 = 2;
    private final static int CHANNEL_3 = 3;
    private final static int CHANNEL_4 = 4;
    /**
     * Codes 0 to 5 identify which classic button was touched. The touch handler also uses 7 for
     * the motion-press areas and 8 and 9 for the hidden-mode areas, so these values must stay
     * distinct from those three.
     */
    private final static int CHANNEL_UP = 0;
    private final static int CHANNEL_DOWN = 1;
    private final static int CHANNEL_LEFT = 2;
    private final static int CHANNEL_RIGHT = 3;
    private final static int CHANNEL_UP_R = 4;
    private final static int CHANNEL_DOWN_R = 5;

    /**
     * Low-pass weight: each sample moves the filtered value 20% of the way toward the new reading;
     * for example, filtered 0 and reading 10 give 2, and the next identical reading gives 3.6.
     */
    private static final float ALPHA = 0.2f;

    /* 单独视图控件 */
    private View hide_left, hide_right, leftPress, rightPress;
    /**
     * The left and right sticks swap channel roles with isRight; topRudder only ever writes
     * channel4.
     */
    private RockerBgView leftRudder, rightRudder;
    private LeftRockerBgView topRudder;
    private PathView leftPathView, rightPathView;

    /**
     * classicLeft and classicRight form the left-handed button set; the two righthand layouts form
     * the mirrored set chosen when isRight is true.
     */
    RelativeLayout classicLeft, classicRight, rightClassicLeft, rightClassicRight;
    ImageView leftUp, leftDown, leftRLeft, leftRRight, leftRUp, leftRDown, rightUp, rightDown, rightLLeft, rightLRight, rightLUp, rightLDown;

    /* 通道数据 */
    private int channel1 = 128, channel2 = 128, channel3 = 128, channel4 = 128;
    /**
     * When null, sendValue and resetValue return without doing anything, so the view can be driven
     * before a receiver is attached.
     */
    private MsgCallback msgCallback;

    private int speed = 2;

    /* 模式状态：0 经典，1 重力感应，2 摇杆，3 隐藏 */
    private int rockerMode = 2;
    /**
     * A value of 1 selects the single-channel stick background; in modes 0 and 1 it also changes
     * which pitch buttons, press areas and top stick are shown.
     */
    private int rockerBackground = 0;
    /**
     * True only in motion mode; it makes setLeftRudderPoint and setRightRudderPoint recentre the
     * stick unless motionPress is set.
     */
    private boolean isMotion = false;
    /**
     * Gates the sensor listener: tilt is read only while this is true. Holding a press area sets
     * it, and setMotionPress(false) forces it on.
     */
    private boolean motionPress = false;
    /**
     * When false, the press areas no longer change motionPress on touch down and touch up.
     */
    private boolean enableMotionPress = true;
    /**
     * Roll and pitch buttons drive channel1 and channel2 to these two limits, whereas the throttle
     * buttons write 255 and 0 directly.
     */
    private int channelClassical_max = 255;
    private int channelClassical_min = 0;
    /**
     * Read live by the stick listeners on every change, so flipping it remaps channels at once
     * even before the layout is updated.
     */
    private boolean isRight;

    /**
     * Half of this view's width, used as the x offset that places the hidden-mode right stick in
     * the right half.
     */
    private int manualViewWidth;

    /**
     * When true, each mode swaps one of its two control sets for a path view (setMode) or a stick
     * (the private mode setters).
     */
    private boolean isDrawline;
    /**
     * Stick radius in pixels; the wheel-position helpers recompute it from the current stick width
     * before each use.
     */
    private int mWheelRadius;

    /** 隐藏模式下当前按下显示的摇杆个数 */
    private int mClickhide = 0; // 0 表示没有摇杆显示
    /** 操作模式为经典时，多点触摸控制处理 */
    private int classicalClickNum = 0; // 经典模式中屏幕触摸点的个数
    /**
     * Cleared when classicalClickNum drops back to 0.
     */
    private boolean classicalSend; // 经典模式中摇杆模拟点（相对控制器而言）是否发送

    /**
     * All three constructors run the same three setup steps. initView inflates the layout, so it
     * must run before the other two, which look up views inside it.
     */
    public ManualView(Context context) {
        super(context);
        mContext = context;
        initView(context);
        initClassicalBtn();
        topRudderInit();
    }

    public ManualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView(context);
        initClassicalBtn();
        topRudderInit();
    }

    public ManualView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView(context);
        initClassicalBtn();
        topRudderInit();
    }

    private void initView(Context context) {
        // Inflates directly into this layout, so the findViewById calls that follow search the
        // inflated children.
        inflate(context, R.layout.view_rx_manual, this);

        leftPathView = findViewById(R.id.rocker_left_pathview);
        rightPathView = findViewById(R.id.rocker_right_pathview);
        // Both path views share one listener, so a drawn path on either side writes only channel1
        // and channel2.
        leftPathView.setRudderListener(rudderListenerPath);
        rightPathView.setRudderListener(rudderListenerPath);

        hide_left = findViewById(R.id.hide_left);
        hide_right = findViewById(R.id.hide_right);
        leftPress = findViewById(R.id.leftmotion_press);
        rightPress = findViewById(R.id.rightmotion_press);

        leftRudder = findViewById(R.id.leftRudder);
        rightRudder = findViewById(R.id.rightRudder);

        // With isRight the left stick drives channel1 from x and channel2 from y; otherwise it
        // drives channel4 from x and channel3 from y. For example, a point (200, 60) with isRight
        // false gives channel4 = 200 and channel3 = 60.
        leftRudder.setRudderListener(new RudderListener() {

            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                if (isRight) {
                    channel1 = rockerPosition.x;
                    channel2 = rockerPosition.y;
                } else {
                    channel4 = rockerPosition.x;
                    channel3 = rockerPosition.y;
                }
                sendValue();
            }
        });

        // Mirror of the left stick: with isRight it drives channel4 and channel3; otherwise it
        // drives channel1 and channel2.
        rightRudder.setRudderListener(new RudderListener() {

            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                if (isRight) {
                    channel4 = rockerPosition.x;
                    channel3 = rockerPosition.y;
                } else {
                    channel1 = rockerPosition.x;
                    channel2 = rockerPosition.y;
                }
                sendValue();
            }
        });

        // All four areas share touchListener, which tells them apart by view id.
        leftPress.setOnTouchListener(touchListener);
        rightPress.setOnTouchListener(touchListener);
        hide_left.setOnTouchListener(touchListener);
        hide_right.setOnTouchListener(touchListener);
    }

    private void topRudderInit() {
        topRudder = findViewById(R.id.topRudder);
        // The top stick writes only channel4 and does so only while visible, so a hidden top stick
        // cannot change channel4.
        topRudder.setRudderListener(new RudderListener() {

            @Override
            public void onSteeringWheelChanged(int action, Point rockerPosition) {
                if (topRudder.getVisibility() == View.VISIBLE) {
                    channel4 = rockerPosition.x;
                    sendValue();
                }
            }
        });
    }

    /**
     * Looks up two mirrored sets of six buttons (throttle up and down, roll left and right, pitch
     * up and down). Ids ending in r belong to the right-handed layout, and every button shares
     * touchListener.
     */
    private void initClassicalBtn() {
        classicLeft = findViewById(R.id.classic_left_layout);
        classicRight = findViewById(R.id.classic_right_layout);

        rightClassicLeft = findViewById(R.id.righthand_classic_left_layout);
        rightClassicRight = findViewById(R.id.righthand_classic_right_layout);

        leftUp = findViewById(R.id.left_up_img);
        leftDown = findViewById(R.id.left_down_img);
        leftRLeft = findViewById(R.id.roll_left_img);
        leftRRight = findViewById(R.id.roll_right_img);
        leftRUp = findViewById(R.id.pitch_up_img);
        leftRDown = findViewById(R.id.pitch_down_img);

        rightUp = findViewById(R.id.left_up_imgr);
        rightDown = findViewById(R.id.left_down_imgr);
        rightLLeft = findViewById(R.id.roll_left_imgr);
        rightLRight = findViewById(R.id.roll_right_imgr);
        rightLUp = findViewById(R.id.pitch_up_imgr);
        rightLDown = findViewById(R.id.pitch_down_imgr);

        leftUp.setOnTouchListener(touchListener);
        leftDown.setOnTouchListener(touchListener);
        leftRLeft.setOnTouchListener(touchListener);
        leftRRight.setOnTouchListener(touchListener);
        leftRUp.setOnTouchListener(touchListener);
        leftRDown.setOnTouchListener(touchListener);
        rightUp.setOnTouchListener(touchListener);
        rightDown.setOnTouchListener(touchListener);
        rightLLeft.setOnTouchListener(touchListener);
        rightLRight.setOnTouchListener(touchListener);
        rightLUp.setOnTouchListener(touchListener);
        rightLDown.setOnTouchListener(touchListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // The half width is recomputed here as well as in onSizeChanged, because getWidth can
        // still be 0 before the first layout pass.
        manualViewWidth = this.getWidth() / 2;
        leftRudder.onWindowFocusChanged(hasWindowFocus);
        rightRudder.onWindowFocusChanged(hasWindowFocus);
        topRudder.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        manualViewWidth = this.getWidth() / 2;
        // mWheelRadius takes the left stick's half width and is then overwritten with the right
        // stick's, so after this method it holds the right stick's value.
        mWheelRadius = leftRudder.getWidth() / 2;
        mWheelRadius = rightRudder.getWidth() / 2;
    }

    /**
     * 设置数据接收实现接口
     *
     * @param msgCallback
     */
    public void setMsgCallback(MsgCallback msgCallback) {
        this.msgCallback = msgCallback;
    }

    /**
     * 返回数据接收实现接口（监听状态）
     */
    public boolean getMsgCallbackState() {
        return msgCallback != null;
    }

    /**
     * 设置摇杆感应方向
     *
     * @param isRight
     */
    public void setRight(boolean isRight) {
        // Only stores the flag; the visible control sets change at the next setMode or
        // setDrawLineEnable call.
        this.isRight = isRight;
    }

    public boolean isRight() {
        return this.isRight;
    }

    /**
     * 发送数据
     */
    private void sendValue() {
        // Builds a new Message on each call carrying all four channels, so the receiver always
        // gets a full set even when only one channel changed.
        if (msgCallback != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("Channel" + CHANNEL_1, channel1);
            bundle.putInt("Channel" + CHANNEL_2, channel2);
            bundle.putInt("Channel" + CHANNEL_3, channel3);
            bundle.putInt("Channel" + CHANNEL_4, channel4);
            // Both sendValue and resetValue use this same what value, so the receiver tells them
            // apart by whether onCallback or onReset is called.
            msg.what = 131078;
            msg.setData(bundle);
            msgCallback.onCallback(msg);
        }
    }

    /**
     * 复位数据
     */
    private void resetValue() {
        // Sends an empty Bundle to onReset. Callers that need a channel recentred set the field to
        // 128 themselves, and that value goes out with the next sendValue.
        if (msgCallback != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            msg.what = 131078;
            msg.setData(bundle);
            msgCallback.onReset(msg);
        }
    }

    /**
     * Action 0 recentres channel1 and channel2 to 128 and action 1 copies the path point into
     * them; any other action is ignored, and channel3 and channel4 are never touched here.
     */
    RudderListener rudderListenerPath = new RudderListener() {

        @Override
        public void onSteeringWheelChanged(int action, Point rockerPosition) {
            if (action == 0) {
                channel1 = 128;
                channel2 = 128;
                sendValue();
            } else if (action == 1) {
                channel1 = rockerPosition.x;
                channel2 = rockerPosition.y;
                sendValue();
            }
        }
    };

    public void setMode(int mode) {
        // Recentres the drawn control point of both sticks before switching; the channel fields
        // themselves are not changed here.
        leftRudder.setCtrlPoint(new Point(128, 128));
        rightRudder.setCtrlPoint(new Point(128, 128));
        // The mode is stored before the branches run, so a mode outside 0 to 3 is still recorded,
        // and only the recentring happens.
        rockerMode = mode;
        // Mode 0 shows the classic buttons and hides the sticks. With draw-line on, one of the two
        // classic layouts is hidden and a path view takes its place; with it off, both path views
        // are hidden.
        if (mode == 0) {
            isMotion = false;
            leftRudder.setMotionBackground(false);
            rightRudder.setMotionBackground(false);
            rightRudder.setVisibility(View.GONE);
            leftRudder.setVisibility(View.GONE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            if (isRight) {
                // INVISIBLE keeps the view's layout space while GONE removes it, which matters in
                // a RelativeLayout where siblings may be placed relative to it.
                classicLeft.setVisibility(View.INVISIBLE);
                classicRight.setVisibility(View.GONE);
                rightClassicLeft.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    rightClassicRight.setVisibility(View.INVISIBLE);
                    leftPathView.setVisibility(View.VISIBLE);
                } else {
                    rightClassicRight.setVisibility(View.VISIBLE);
                    leftPathView.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.INVISIBLE);
                }
            } else {
                rightClassicLeft.setVisibility(View.GONE);
                rightClassicRight.setVisibility(View.GONE);
                classicLeft.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    classicRight.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.VISIBLE);
                } else {
                    classicRight.setVisibility(View.VISIBLE);
                    leftPathView.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.INVISIBLE);
                }
            }

            // With the single-channel background, the pitch buttons and the top stick are hidden
            // in classic mode; otherwise they are shown.
            if (rockerBackground == 1) {
                leftRUp.setVisibility(View.INVISIBLE);
                leftRDown.setVisibility(View.INVISIBLE);
                rightLUp.setVisibility(View.INVISIBLE);
                rightLDown.setVisibility(View.INVISIBLE);
                topRudder.setVisibility(View.INVISIBLE);
            } else {
                leftRUp.setVisibility(View.VISIBLE);
                leftRDown.setVisibility(View.VISIBLE);
                rightLUp.setVisibility(View.VISIBLE);
                rightLDown.setVisibility(View.VISIBLE);
                topRudder.setVisibility(View.VISIBLE);
            }
        } else if (mode == 1) {
            isMotion = true;
            topRudder.setVisibility(View.VISIBLE);
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            if (isRight) {
                rightRudder.setMotionBackground(true);
                leftRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                    leftPress.setVisibility(View.VISIBLE);
                    rightPress.setVisibility(View.VISIBLE);
                } else {
                    rightPress.setVisibility(View.GONE);
                    if (isDrawline) {
                        leftPress.setVisibility(View.GONE);
                        leftPathView.setVisibility(View.VISIBLE);
                    } else {
                        leftPress.setVisibility(View.VISIBLE);
                        leftPathView.setVisibility(View.INVISIBLE);
                        rightPathView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                leftRudder.setMotionBackground(true);
                rightRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                    leftPress.setVisibility(View.VISIBLE);
                    rightPress.setVisibility(View.VISIBLE);
                } else {
                    leftPress.setVisibility(View.GONE);
                    if (isDrawline) {
                        rightPress.setVisibility(View.GONE);
                        rightPathView.setVisibility(View.VISIBLE);
                    } else {
                        rightPress.setVisibility(View.VISIBLE);
                        leftPathView.setVisibility(View.INVISIBLE);
                        rightPathView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else if (mode == 2) {
            isMotion = false;
            leftRudder.setMotionBackground(false);
            rightRudder.setMotionBackground(false);
            topRudder.setVisibility(View.INVISIBLE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
                rightRudder.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    leftRudder.setVisibility(View.INVISIBLE);
                    leftPathView.setVisibility(View.VISIBLE);
                } else {
                    leftRudder.setVisibility(View.VISIBLE);
                    leftPathView.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.INVISIBLE);
                }
            } else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
                leftRudder.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    rightRudder.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.VISIBLE);
                } else {
                    rightRudder.setVisibility(View.VISIBLE);
                    leftPathView.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (mode == 3) {
            isMotion = false;
            leftRudder.setMotionBackground(false);
            rightRudder.setMotionBackground(false);
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.INVISIBLE);
            leftRudder.setVisibility(View.INVISIBLE);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
                hide_right.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    hide_left.setVisibility(View.INVISIBLE);
                    leftPathView.setVisibility(View.VISIBLE);
                } else {
                    hide_left.setVisibility(View.VISIBLE);
                    leftPathView.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.INVISIBLE);
                }
            } else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
                hide_left.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    hide_right.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.VISIBLE);
                } else {
                    hide_right.setVisibility(View.VISIBLE);
                    leftPathView.setVisibility(View.INVISIBLE);
                    rightPathView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 设置摇杆背景
     *
     * @param background
     */
    public void setBackground(int background) {
        // Only the stick backgrounds change immediately; the buttons and press areas that depend
        // on rockerBackground are updated at the next setMode.
        rockerBackground = background;
        if (background == 1) {
            rightRudder.setSingleChannalBackgroundState(true);
            leftRudder.setSingleChannalBackgroundState(true);
        } else {
            rightRudder.setSingleChannalBackgroundState(false);
            leftRudder.setSingleChannalBackgroundState(false);
        }
    }

    /**
     * The four private mode setters follow one pattern: the true branch turns the other three off
     * and then claims the mode. The false branches never call another setter, which keeps the
     * mutual calls from recursing; each false branch sets rockerMode to 2.
     */
    private void setRockerMode(boolean boo) {
        if (boo) {
            rockerMode = 2;
            setHiddenMode(false);
            setClassicalMode(false);
            setMotionMode(false);
            setGun(true);
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
            } else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
            }
        } else {
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.INVISIBLE);
            leftRudder.setVisibility(View.INVISIBLE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
            } else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
            }
            // Because each off branch resets rockerMode to 2, a caller that turns this off must
            // set its own mode value afterwards, as the true branches do.
            rockerMode = 2;
        }
    }

    public boolean getMotionMode() {
        return isMotion;
    }

    /**
     * isMotion is set before the other modes are turned off, and rockerMode is set to 1 only after
     * them, because their off branches reset it to 2.
     */
    private void setMotionMode(boolean boo) {
        isMotion = boo;
        if (boo) {
            setHiddenMode(false);
            setRockerMode(false);
            setClassicalMode(false);
            rockerMode = 1;
            setGun(false);
            // The off branches above have already hidden topRudder, so this line does not change
            // what is shown.
            if (rockerBackground != 1) {
                topRudder.setVisibility(View.INVISIBLE);
            }
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            if (isRight) {
                rightRudder.setMotionBackground(true);
                leftRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                    leftPress.setVisibility(View.VISIBLE);
                    rightPress.setVisibility(View.VISIBLE);
                } else {
                    rightPress.setVisibility(View.GONE);
                    if (isDrawline) {
                        leftPress.setVisibility(View.GONE);
                    } else {
                        leftPress.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                leftRudder.setMotionBackground(true);
                rightRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                    leftPress.setVisibility(View.VISIBLE);
                    rightPress.setVisibility(View.VISIBLE);
                } else {
                    leftPress.setVisibility(View.GONE);
                    if (isDrawline) {
                        rightPress.setVisibility(View.GONE);
                    } else {
                        rightPress.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            topRudder.setVisibility(View.INVISIBLE);
            leftRudder.setMotionBackground(false);
            rightRudder.setMotionBackground(false);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            rockerMode = 2;
        }
    }

    /**
     * Same as setMotionMode except that it never touches topRudder itself, in either branch.
     */
    private void setMotionModeN(boolean boo) {
        isMotion = boo;
        if (boo) {
            setHiddenMode(false);
            setRockerMode(false);
            setClassicalMode(false);
            rockerMode = 1;
            setGun(false);
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            if (isRight) {
                rightRudder.setMotionBackground(true);
                leftRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                    leftPress.setVisibility(View.VISIBLE);
                    rightPress.setVisibility(View.VISIBLE);
                } else {
                    rightPress.setVisibility(View.GONE);
                    if (isDrawline) {
                        leftPress.setVisibility(View.GONE);
                    } else {
                        leftPress.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                leftRudder.setMotionBackground(true);
                rightRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                    leftPress.setVisibility(View.VISIBLE);
                    rightPress.setVisibility(View.VISIBLE);
                } else {
                    leftPress.setVisibility(View.GONE);
                    if (isDrawline) {
                        rightPress.setVisibility(View.GONE);
                    } else {
                        rightPress.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            leftRudder.setMotionBackground(false);
            rightRudder.setMotionBackground(false);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            rockerMode = 2;
        }
    }

    /**
     * 设置经典模式
     *
     * @param boo
     */
    private void setClassicalMode(boolean boo) {
        // Claims rockerMode 0 after turning the other modes off. With draw-line on, a stick rather
        // than a path view replaces the second classic layout.
        if (boo) {
            setHiddenMode(false);
            setRockerMode(false);
            setMotionMode(false);
            rockerMode = 0;
            topRudder.setVisibility(View.VISIBLE);
            if (isRight) {
                classicLeft.setVisibility(View.INVISIBLE);
                classicRight.setVisibility(View.GONE);
                rightClassicLeft.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    rightClassicRight.setVisibility(View.INVISIBLE);
                    leftRudder.setVisibility(View.VISIBLE);
                } else {
                    rightClassicRight.setVisibility(View.VISIBLE);
                }
            } else {
                rightClassicLeft.setVisibility(View.GONE);
                rightClassicRight.setVisibility(View.GONE);
                classicRight.setVisibility(View.VISIBLE);
                classicLeft.setVisibility(View.VISIBLE);
                if (isDrawline) {
                    classicRight.setVisibility(View.INVISIBLE);
                    rightRudder.setVisibility(View.VISIBLE);
                } else {
                    classicRight.setVisibility(View.VISIBLE);
                }
            }
            // Same single-channel rule as mode 0 in setMode: background 1 hides the pitch buttons
            // and the top stick.
            if (rockerBackground == 1) {
                leftRUp.setVisibility(View.INVISIBLE);
                leftRDown.setVisibility(View.INVISIBLE);
                rightLUp.setVisibility(View.INVISIBLE);
                rightLDown.setVisibility(View.INVISIBLE);
                topRudder.setVisibility(View.INVISIBLE);
            } else {
                leftRUp.setVisibility(View.VISIBLE);
                leftRDown.setVisibility(View.VISIBLE);
                rightLUp.setVisibility(View.VISIBLE);
                rightLDown.setVisibility(View.VISIBLE);
            }
        } else {
            // Leaves classicLeft INVISIBLE rather than GONE, so its layout space is kept.
            topRudder.setVisibility(View.INVISIBLE);
            classicLeft.setVisibility(View.INVISIBLE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            rockerMode = 2;
        }
    }

    /**
     * 隐藏摇杆
     *
     * @param boo
     */
    public void setHiddenMode(boolean boo) {
        // Turns the other modes off, claims mode 3, shows both touch areas and hides the sticks
        // until a touch summons them. With draw-line on, one touch area is hidden and a stick is
        // shown in its place.
        if (boo) {
            setRockerMode(false);
            setMotionMode(false);
            setClassicalMode(false);
            rockerMode = 3;
            setGun(true);
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.INVISIBLE);
            leftRudder.setVisibility(View.INVISIBLE);
            hide_left.setVisibility(View.VISIBLE);
            hide_right.setVisibility(View.VISIBLE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
                if (isDrawline) {
                    hide_left.setVisibility(View.INVISIBLE);
                    leftRudder.setVisibility(View.VISIBLE);
                }
            } else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
                if (isDrawline) {
                    hide_right.setVisibility(View.INVISIBLE);
                    rightRudder.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Hides both the sticks and the touch areas, so after this call nothing from hidden
            // mode remains visible.
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.INVISIBLE);
            leftRudder.setVisibility(View.INVISIBLE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            rockerMode = 2;
        }

    }

    /**
     * 设置是否启用画线模式
     *
     * @param boo
     */
    public void setDrawLineEnable(boolean boo) {
        // Stores the flag and reapplies the current mode so the layout picks it up. When
        // disabling, it also stops any running path animation and hides both path views.
        isDrawline = boo;
        setMode(rockerMode);
        if (!boo) {
            leftPathView.finishFlyAnim();
            leftPathView.setVisibility(View.INVISIBLE);
            rightPathView.finishFlyAnim();
            rightPathView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置模式下的哪只手
     *
     * @param isRight 未使用，按当前的左右手设置
     */
    public void setGun(boolean isRight) {
        // Decides only from the field this.isRight; the parameter of the same name shadows it and
        // is not read.
        if (this.isRight) {
            rightRudder.setRightHandBackground(true);
            leftRudder.setRightHandBackground(false);
        } else {
            leftRudder.setRightHandBackground(true);
            rightRudder.setRightHandBackground(false);
        }
    }

    /**
     * 设置摇杆自动回中
     *
     * @param isHold
     */
    public void setHold(boolean isHold) {
        // Only the stick chosen by isRight gets the hold setting (the right stick when true); the
        // other stick keeps its previous setting.
        if (isRight) {
            rightRudder.setHold(isHold);
        } else {
            leftRudder.setHold(isHold);
        }
    }

    /**
     * Stores the argument, but each of the three sticks is given the fixed value 2.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
        leftRudder.setSpeed(2);
        rightRudder.setSpeed(2);
        topRudder.setSpeed(2);
    }

    /**
     * 设置右摇的控制点
     *
     * @param point
     */
    public void setRightRudderPoint(Point point) {
        // In motion mode without a press, the stick is recentred and channel1 to channel3 are set
        // to 128 without being sent, and channel4 is left as it was. Outside motion mode the point
        // is applied unchanged.
        if (isMotion) {
            if (motionPress) {
                rightRudder.setCtrlPoint(point);
            } else {
                rightRudder.setCtrlPoint(new Point(128, 128));
                channel1 = 128;
                channel2 = 128;
                channel3 = 128;
            }
        } else {
            rightRudder.setCtrlPoint(point);
        }
    }

    /**
     * 设置左摇的控制点
     *
     * @param point
     */
    public void setLeftRudderPoint(Point point) {
        // Same rules as setRightRudderPoint, applied to the left stick.
        if (isMotion) {
            if (motionPress) {
                leftRudder.setCtrlPoint(point);
            } else {
                leftRudder.setCtrlPoint(new Point(128, 128));
                channel1 = 128;
                channel2 = 128;
                channel3 = 128;
            }
        } else {
            leftRudder.setCtrlPoint(point);
        }
    }

    public boolean getMotionPress() {
        return motionPress;
    }

    /**
     * 设置重力感应解锁状态
     *
     * @param v
     */
    public void setMotionPress(boolean v) {
        // true enables press-to-tilt: it clears motionPress, recentres both sticks and sends
        // channel1 to channel3 at 128. false forces motionPress on, so tilt drives the channels
        // without holding a press area, and because enableMotionPress becomes false the press
        // areas can no longer clear it.
        enableMotionPress = v;
        if (v) {
            motionPress = false;
            leftRudder.setCtrlPoint(new Point(128, 128));
            rightRudder.setCtrlPoint(new Point(128, 128));
            channel1 = 128;
            channel2 = 128;
            channel3 = 128;
            sendValue();
        } else {
            motionPress = true;
        }
    }

    public boolean getRockerState() {
        // True if either stick reports its state as set.
        return leftRudder.getState() || rightRudder.getState();
    }

    public boolean getLeftMotionReady() {
        return leftRudder.getMotionReady();
    }

    public boolean getRightMotionReady() {
        return rightRudder.getMotionReady();
    }

    public void setPosi() {
        leftRudder.setPosi();
        rightRudder.setPosi();
    }

    /**
     * Maps the touched view's id to a code and forwards the event. Classic buttons get their
     * pressed drawable on every event, including UP; the handler then resets all drawables on UP,
     * so the reset must run after this assignment.
     */
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                // Stays -1 for an id that is not listed; on touch down that still counts a touch
                // and sends the unchanged values.
                int _if = -1;
                int id = v.getId();
                if (id == R.id.hide_left) {
                    _if = 8;
                } else if (id == R.id.hide_right) {
                    _if = 9;
                } else if (id == R.id.leftmotion_press || id == R.id.rightmotion_press) {
                    _if = 7;
                } else if (id == R.id.left_up_img) {
                    leftUp.setBackgroundResource(R.drawable.btn_on1_pre);
                    _if = CHANNEL_UP;
                } else if (id == R.id.left_down_img) {
                    leftDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                    _if = CHANNEL_DOWN;
                } else if (id == R.id.roll_left_img) {
                    leftRLeft.setBackgroundResource(R.drawable.btn_left_pre);
                    _if = CHANNEL_LEFT;
                } else if (id == R.id.roll_right_img) {
                    leftRRight.setBackgroundResource(R.drawable.btn_right_pre);
                    _if = CHANNEL_RIGHT;
                } else if (id == R.id.pitch_up_img) {
                    leftRUp.setBackgroundResource(R.drawable.btn_on2_pre);
                    _if = CHANNEL_UP_R;
                } else if (id == R.id.pitch_down_img) {
                    leftRDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                    _if = CHANNEL_DOWN_R;
                } else if (id == R.id.left_up_imgr) {
                    rightUp.setBackgroundResource(R.drawable.btn_on1_pre);
                    _if = CHANNEL_UP;
                } else if (id == R.id.left_down_imgr) {
                    rightDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                    _if = CHANNEL_DOWN;
                } else if (id == R.id.roll_left_imgr) {
                    rightLLeft.setBackgroundResource(R.drawable.btn_left_pre);
                    _if = CHANNEL_LEFT;
                } else if (id == R.id.roll_right_imgr) {
                    rightLRight.setBackgroundResource(R.drawable.btn_right_pre);
                    _if = CHANNEL_RIGHT;
                } else if (id == R.id.pitch_up_imgr) {
                    rightLUp.setBackgroundResource(R.drawable.btn_on2_pre);
                    _if = CHANNEL_UP_R;
                } else if (id == R.id.pitch_down_imgr) {
                    rightLDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                    _if = CHANNEL_DOWN_R;
                }
                // Code 7 (a press area) uses the single-argument overload; every other code,
                // including -1, goes to the three-argument one.
                if (_if == 7) {
                    LongTouchSendCmd(event);
                } else {
                    LongTouchSendCmd(_if, event, v);
                }
            }
            // Returns true for every event so this listener keeps receiving the MOVE and UP events
            // of the same gesture.
            return true;
        }
    };

    /**
     * Handles only the DOWN and UP values of getAction; ACTION_CANCEL and pointer-indexed values
     * from getAction fall through without any change.
     */
    private void LongTouchSendCmd(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (enableMotionPress) {
                    motionPress = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // On release both sticks return to centre when presses are enabled. resetValue
                // runs either way, and the stick that does not carry the motion background is
                // recentred once more.
                if (enableMotionPress) {
                    motionPress = false;
                    leftRudder.setCtrlPoint(new Point(128, 128));
                    rightRudder.setCtrlPoint(new Point(128, 128));
                }
                resetValue();
                if (isRight) {
                    leftRudder.setCtrlPoint(new Point(128, 128));
                } else {
                    rightRudder.setCtrlPoint(new Point(128, 128));
                }
                break;
        }
    }

    /**
     * Handles classic buttons (codes 0 to 5) and the hidden-mode areas (codes 8 and 9). Touch down
     * counts touches and moves a channel to its extreme, for example the roll-left button sets
     * channel1 to 0, then sends all four channels.
     */
    private void LongTouchSendCmd(int _if, MotionEvent event, View v) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                classicalClickNum++;
                switch (_if) {
                    case CHANNEL_UP:
                        channel3 = 255;
                        break;

                    case CHANNEL_DOWN:
                        channel3 = 0;
                        break;

                    case CHANNEL_LEFT:
                        channel1 = channelClassical_min;
                        break;

                    case CHANNEL_RIGHT:
                        channel1 = channelClassical_max;
                        break;

                    case CHANNEL_UP_R:
                        channel2 = channelClassical_max;
                        break;

                    case CHANNEL_DOWN_R:
                        channel2 = channelClassical_min;
                        break;

                    // Shows the left stick centred on the touch and stores the offset that turns
                    // later MOVE coordinates into positions relative to the stick's top-left
                    // corner. For example, a touch at (300, 200) with radius 100 lays the stick
                    // out at (200, 100, 400, 300) and stores 200 and 100, so a move to (320, 200)
                    // passes (120, 100) to onTouchHide.
                    case 8:
                        mClickhide++;
                        leftRudder.setVisibility(View.VISIBLE);
                        setLeftWheelPosition(event.getX(), event.getY());
                        // Must come after setLeftWheelPosition, which refreshes mWheelRadius from
                        // this stick's width.
                        xLeftEvent = event.getX() - mWheelRadius;
                        yLeftEvent = event.getY() - mWheelRadius;
                        break;
                    case 9:
                        mClickhide++;
                        rightRudder.setVisibility(View.VISIBLE);
                        // setRightWheelPosition adds half the view width to x to place the stick
                        // in the right half; the stored offset is not shifted, so MOVE coordinates
                        // stay relative to the touch area.
                        setRightWheelPosition(event.getX(), event.getY());
                        xRightEvent = event.getX() - mWheelRadius;
                        yRightEvent = event.getY() - mWheelRadius;
                        break;

                    default:
                        break;
                }
                sendValue();
                break;

            // Hidden-mode moves go to the stick, which reports back through its own listener. Any
            // other code re-sends the current values, so a held button keeps sending while the
            // finger moves.
            case MotionEvent.ACTION_MOVE:
                switch (_if) {
                    case 8:
                        leftRudder.onTouchHide(event.getX() - xLeftEvent, event.getY() - yLeftEvent);
                        break;
                    case 9:
                        rightRudder.onTouchHide(event.getX() - xRightEvent, event.getY() - yRightEvent);
                        break;
                    default:
                        sendValue();
                        break;
                }
                break;

            case MotionEvent.ACTION_UP:
                // classicalClickNum counts every touch down and up handled here, not only classic
                // buttons, so it reaches 0 only when all of these touches are lifted.
                classicalClickNum--;
                if (classicalClickNum == 0) {
                    classicalSend = false;
                }
                switch (_if) {
                    // Releasing a button returns only its own channel to 128 and calls resetValue;
                    // the 128 value itself goes out with the next sendValue.
                    case CHANNEL_UP:
                    case CHANNEL_DOWN:
                        channel3 = 128;
                        resetValue();
                        break;

                    case CHANNEL_LEFT:
                    case CHANNEL_RIGHT:
                        channel1 = 128;
                        resetValue();
                        break;

                    case CHANNEL_UP_R:
                    case CHANNEL_DOWN_R:
                        channel2 = 128;
                        resetValue();
                        break;

                    // The stick is hidden and recentred. Once no hidden-mode stick is showing, the
                    // touch area is brought to the front of its parent's z-order so it sits above
                    // the sticks for the next touch.
                    case 8:
                        mClickhide--;
                        leftRudder.setVisibility(View.INVISIBLE);
                        if (mClickhide == 0) {
                            v.bringToFront();
                        }
                        leftRudder.setCtrlPoint(new Point(128, 128));
                        leftRudder.resetRocker();
                        resetValue();
                        break;
                    case 9:
                        mClickhide--;
                        rightRudder.setVisibility(View.INVISIBLE);
                        if (mClickhide == 0) {
                            v.bringToFront();
                        }
                        rightRudder.setCtrlPoint(new Point(128, 128));
                        rightRudder.resetRocker();
                        resetValue();
                        break;
                    default:
                        break;
                }
                // All twelve buttons return to their normal drawable on any release, so lifting
                // one finger also clears the pressed look of a button still held by another.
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
        }
    }

    /**
     * Touch-to-stick offsets recorded on touch down in hidden mode and subtracted from each MOVE
     * position.
     */
    private float xLeftEvent, yLeftEvent;
    private float xRightEvent, yRightEvent;

    /**
     * 隐藏模式下把左摇杆移到触摸位置
     *
     * @param x
     * @param y
     */
    private void setLeftWheelPosition(float x, float y) {
        // Places the stick with layout() directly rather than through layout params, so a later
        // layout pass of this RelativeLayout can move it back to its XML position.
        mWheelRadius = leftRudder.getWidth() / 2;
        int left = (int) x - mWheelRadius;
        int top = (int) y - mWheelRadius;
        int right = (int) x + mWheelRadius;
        int bottom = (int) y + mWheelRadius;
        leftRudder.layout(left, top, right, bottom);
        leftRudder.postInvalidate();
        postInvalidate();
    }

    /**
     * 隐藏模式下把右摇杆移到触摸位置
     *
     * @param x
     * @param y
     */
    private void setRightWheelPosition(float x, float y) {
        mWheelRadius = rightRudder.getWidth() / 2;
        // Adds manualViewWidth so the stick lands in the right half of this view; for example,
        // with width 1000, a touch at x 150 and radius 100 lays it out from 550 to 750.
        int left = (int) x - mWheelRadius + manualViewWidth;
        int top = (int) y - mWheelRadius;
        int right = (int) x + mWheelRadius + manualViewWidth;
        int bottom = (int) y + mWheelRadius;
        rightRudder.layout(left, top, right, bottom);
        rightRudder.postInvalidate();
        postInvalidate();
    }

/*
 *  重力感应
 */

    private Sensor gravitySensor; // 重力感应
    private SensorManager mSensorManager;
    /**
     * Filtered gravity components persist across events and across press cycles, so each new press
     * starts smoothing from the last filtered values.
     */
    private float filteredX = 0f;
    private float filteredY = 0f;
    private float filteredZ = 0f;
    /**
     * Only the value 1 changes behaviour, by mirroring channel4 in the sensor listener.
     */
    private int screenRotation = 1;

    public void initSensor(Context context) {
        // Uses the given context rather than mContext; if the device has no gravity sensor, no
        // listener is registered and tilt never changes the channels.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        if (gravitySensor != null) {
            // SENSOR_DELAY_GAME asks for a fast update rate, so this listener runs often while
            // registered; uninitSensor must be called to stop it.
            mSensorManager.registerListener(mSensorEventListener, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void uninitSensor() {
        if (mSensorManager != null) {
            // unregisterListener with only the listener removes it from every sensor it was
            // registered for.
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Samples are ignored unless pressed and visible, so the filter is not updated between
            // presses.
            if (motionPress && getVisibility() == View.VISIBLE) {

                filteredX = lowPass(event.values[0], filteredX);
                filteredY = lowPass(event.values[1], filteredY);
                filteredZ = lowPass(event.values[2], filteredZ);

                // Tilt angle from the y and z components, clamped to plus or minus 45 degrees and
                // scaled to 0 to 255. For example, 0 degrees gives 127.5, which the int cast
                // truncates to 127; 22.5 degrees gives 191; minus 45 gives 0.
                float angleX = (float) Math.toDegrees((float) Math.atan2(filteredY, filteredZ));
                angleX = clamp(angleX, -45f, 45f);
                // These locals shadow the fields of the same names, so the fields channel3 and
                // channel4 are not changed by tilt.
                int channel3 = (int) map(angleX, -45f, 45f, 0f, 255f);

                float angleY = (float) Math.toDegrees((float) Math.atan2(filteredX, filteredZ));
                angleY = clamp(angleY, -45f, 45f);
                int channel4 = (int) map(angleY, -45f, 45f, 0f, 255f);
                // Mirrors the axis, for example 191 becomes 64.
                if (screenRotation == 1) {
                    channel4 = 255 - channel4;
                }

                if (motionPress) {
                    // Both branches write the same channels: channel1 takes the x-angle value and
                    // channel2 the y-angle value. Only the stick drawn differs (the left stick
                    // when isRight), and its y is drawn inverted as 255 minus the value.
                    if (isRight) {
                        channel1 = channel3;
                        channel2 = channel4;
                        setLeftRudderPoint(new Point(channel3, 255 - channel4));
                    } else {
                        channel1 = channel3;
                        channel2 = channel4;
                        setRightRudderPoint(new Point(channel3, 255 - channel4));
                    }
                    sendValue();
                }

                Dbug.i(TAG, "重力感应-前后倾斜值=" + channel4 + " ,左右倾斜值=" + channel3);
            }
        }
    };

    /**
     * One step of an exponential moving average with weight ALPHA; output is the previous filtered
     * value.
     */
    private float lowPass(float input, float output) {
        return output + ALPHA * (input - output);
    }

    /**
     * Clamps x to the input range and then scales it linearly, for example 0 in -45 to 45 maps to
     * 127.5 in 0 to 255. An input range of zero width would divide by zero.
     */
    private float map(float x, float in_min, float in_max, float out_min, float out_max) {
        x = Math.max(in_min, Math.min(x, in_max));  // 限定范围
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Only the value 1 mirrors the tilt channel; any other value leaves it as read.
     */
    public void setScreenRotation(int screenRotation) {
        this.screenRotation = screenRotation;
    }

}
