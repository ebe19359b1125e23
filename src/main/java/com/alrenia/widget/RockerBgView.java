/*
 * Draws an on-screen joystick from an inflated ring image and button image, and turns touches into
 * a pair of 0..255 values sent to a RudderListener. onTouchEvent keeps the button inside a circle
 * of radius mWheelRadius around mCtrlPoint, maps its offset from the square's corner (offsetX,
 * offsetY) into the span chosen by speed, clamps it and dispatches it. setCtrlPoint moves the
 * button from outside values instead. Centre, radii and offsets are measured from the laid-out
 * images in onWindowFocusChanged or setPosi, so touch mapping matches the images only after one of
 * them has run. Flags for motion, single-channel, gun, hold and draw-line modes choose which axis
 * moves, which images show and what happens on release.
 */
package com.alrenia.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.alrenia.rxdrone.R;

public class RockerBgView extends RelativeLayout {
    /**
     * Passed as the first argument of every onSteeringWheelChanged call made here.
     */
    public static final int ACTION_RUDDER = 1;
    private static final String TAG = "RockerBgView";
    /**
     * When true, each press recentres the ring and button under the finger; clearing it through
     * setDrawLineEnable returns them to cCtrlPoint.
     */
    private boolean isDrawLine;
    /**
     * When true, release recentres only x and keeps the button's height, and the reported y is
     * taken from that kept height.
     */
    private boolean isHold;

    //接收摇杆状态
    private Point mRockerPosition = new Point(185, 185); // 摇杆位置
    //接收摇杆中心状态
    private Point mCtrlPoint = new Point(185, 185); // 摇杆背景中心位置

    /**
     * Top-left corner of the square around the ring (centre minus mWheelRadius), so rocker
     * coordinates minus these fall in 0..2*mWheelRadius; zero until onWindowFocusChanged or
     * setPosi sets them.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Home centre captured with the measured layout; mCtrlPoint goes back to it when draw-line
     * mode is switched off.
     */
    private Point cCtrlPoint = new Point(185, 185); // 摇杆背景中心位置

    /**
     * Replaced by half the button's width once the button has been laid out.
     */
    private int mRudderRadius = 69; // 摇杆半径
    /**
     * Starts at 240 but is recomputed from the image sizes; every value mapping divides by twice
     * this radius.
     */
    private int mWheelRadius = 240; // 摇杆外环半径

    private ImageView rudderBtn;
    private ImageView rudderBtnWheel;

    private RudderListener listener = null;
    /**
     * Window length of the sample queues; xAVG and yAVG divide by it.
     */
    private int queueLen = 9;   // 采样数组大小
    private float[] xQueue = new float[queueLen]; // X值采样数组
    private float[] yQueue = new float[queueLen]; // Y值采样数组
    /**
     * True from a press inside the ring until release; read through getState.
     */
    private     boolean down = false;


    /**
     * Selects the output span of a drag: 2 gives 0..255, 1 gives 50..206, 0 gives 90..166, all
     * centred on 128 at the ring centre; any other value leaves both outputs at 128 while
     * dragging.
     */
    private int speed = 2;


    /**
     * Nothing in this class changes it, so motion mode always moves and reports the vertical axis.
     */
    private boolean isSingleVertical = true;

    /**
     * Restricts the button to one axis outside motion mode; isGun chooses vertical, otherwise
     * horizontal.
     */
    private boolean isSingleChannel = false;

    //若为抓手  设置为true
    private boolean isGun = false;
    /**
     * Assigned before initView in each constructor, since inflation uses it.
     */
    private Context mContext;

    //当前是否开启了体感操作 或者 陀螺仪
    private boolean isMotion;

    /**
     * Set to true by setMotionBackground and setRightHandBackground.
     */
    private boolean mReady;

    /**
     * Clears the queues before inflating the images and, unlike the three-argument constructor,
     * also keeps the screen on and makes the view focusable.
     */
    public RockerBgView(Context context){
        super(context);
        mContext = context;
        isMotion = false;
        mReady = false;
        initQueue();
        setKeepScreenOn(true);
        initView();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Inflates and clears the queues but does not keep the screen on or set focusability, unlike
     * the other two constructors.
     */
    public RockerBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        isMotion = false;
        mReady = false;
        initView();
        initQueue();
        initValue(attrs);
    }

    /**
     * Receives the XML attributes but reads none of them, so the field defaults stay in effect.
     */
    private void initValue(AttributeSet attrs) {

    }


    /**
     * Refreshes the cached radius from the button's width on each call; before layout that width
     * is 0, so it stores and returns 0 in place of the default 69.
     */
    public int getmRudderRadius() {
        if(rudderBtn != null){
            mRudderRadius = rudderBtn.getWidth()/2;
        }
        return mRudderRadius;
    }

    public int getmWheelRadius() {
        return mWheelRadius;
    }

    /**
     * Takes effect on the next drag event; values sent on release always use the 0..255 scale.
     */
    public void setSpeed(int speed){
        this.speed = speed;
    }

    /**
     * Used for XML inflation; inflates the images before clearing the queues, then keeps the
     * screen on and makes the view focusable.
     */
    public RockerBgView(Context context, AttributeSet attrs){

        super(context,attrs);
        mContext = context;
        isMotion = false;
        mReady = false;

        initView();

        initQueue();
        initValue(attrs);

        setKeepScreenOn(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    public int getWheelRadius() {
        return mWheelRadius;
    }

    /**
     * The next onWindowFocusChanged or setPosi overwrites this, and offsetX/offsetY are not
     * recomputed here, so the mapping's corner still reflects the old radius.
     */
    public void setWheelRadius(int mWheelRadius) {
        this.mWheelRadius = mWheelRadius;
    }

    public Point getCtrlPoint() {
        return mCtrlPoint;
    }

    /**
     * Maps an external pair on a 0..256 scale, 128 being the centre, to view coordinates and moves
     * both the centre and the button there. Example with mWheelRadius 120 and offsetX 80: x 128
     * gives 128*120/128+80 = 200, the measured centre, and x 0 gives 80, the left edge. y is not
     * inverted, so 0 is the top. Later touches measure distance from this new centre.
     */
    public void setCtrlPoint(Point point) {
        int x = (int) (xAVGf(point.x) * mWheelRadius / 128) + offsetX;
        int y = (int) (yAVGf(point.y) * mWheelRadius / 128) + offsetY;
        this.mCtrlPoint = new Point(x, y);
        // Copied so that the mRockerPosition.set calls made during touches move the button without
        // dragging mCtrlPoint along.
        Point point1 = new Point(mCtrlPoint);
        this.mRockerPosition = point1;

        this.setRockerPosition(this.mRockerPosition);

        postInvalidate();
    }

    /**
     * Reports centred values (128,128) to the listener but leaves the button image where it is.
     */
    public void resetRocker(){
        if (listener != null) {
            listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(128, 128));
        }
    }


    /**
     * Must run before any method that touches rudderBtn or rudderBtnWheel, since they are
     * dereferenced without null checks.
     */
    private void initView(){
        View.inflate(mContext, R.layout.widget_rx_rudder, this);
        rudderBtnWheel  = (ImageView) findViewById(R.id.rudderBtnWheel);
        rudderBtn = (ImageView) findViewById(R.id.rudderBtn);
    }

    /**
     * With isMotion the ring and button switch to the body-feeling images; otherwise the ring
     * image is chosen from isGun and isSingleChannel as in setRightHandBackground, so those flags
     * must be set first. The stored isMotion also switches onTouchEvent to single-axis movement
     * and reporting.
     */
    public void setMotionBackground(boolean isMotion) {
        mReady = true;
        if(isMotion){
            this.isMotion = isMotion;
            rudderBtnWheel.setBackgroundResource(R.mipmap.bg_body_feeling1);
            rudderBtn.setBackgroundResource(R.drawable.bg_oval);
        }else {
            this.isMotion = isMotion;
            if(isGun && isSingleChannel){
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_v_bg);
            }else if(isGun && !isSingleChannel){
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel_y);
            }else if(!isGun && isSingleChannel){
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_h_bg);
            }else if(!isGun && !isSingleChannel){
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel);
            }
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }
    }


    /**
     * 设置单通道模式
     */
    public void setSingleChannalBackgroundState(boolean isSingleChannel){
        // Stores the flag only; images change on the next setMotionBackground or
        // setRightHandBackground call.
        this.isSingleChannel = isSingleChannel;
    }

    /**
     * 设置抓手样式
     */
    public void setRightHandBackground(boolean isGun){
        // Stores isGun, which selects vertical single-channel movement in onTouchEvent, and picks
        // the ring image for the four gun/single-channel combinations, always with the plain
        // button image.
        mReady = true;
        this.isGun = isGun;
        if(isGun && isSingleChannel){
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_v_bg);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }else if(isGun && !isSingleChannel){
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel_y);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }else if(!isGun && isSingleChannel){
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_h_bg);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }else if(!isGun && !isSingleChannel){
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }
    }

    /**
     * Swaps images only; isGun and isSingleChannel stay as they are, so touch behaviour does not
     * change.
     */
    public void setBackgroundRise(boolean ctrl) {
        if(ctrl){
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel_y);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }else{
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }
    }

    /**
     * Hides or shows the ring and button together; touch handling keeps running while they are
     * hidden.
     */
    public void setWheelVisib(boolean visibility) {
        if(visibility){
            rudderBtnWheel.setVisibility(View.VISIBLE);
            rudderBtn.setVisibility(View.VISIBLE);
        }else{
            rudderBtnWheel.setVisibility(GONE);
            rudderBtn.setVisibility(GONE);
        }
    }

    public void setRudderListener(RudderListener rudderListener) {
        this.listener = rudderListener;
    }

    /**
     * Places the button directly with layout(), centred on point with mRudderRadius, rather than
     * through layout params; a null point is ignored.
     */
    private void setRockerPosition(Point point) {
        if (point == null) {
            return;
        }
        rudderBtn.layout(point.x - mRudderRadius, point.y - mRudderRadius, point.x + mRudderRadius, point.y
                + mRudderRadius);
        rudderBtn.postInvalidate();
        postInvalidate();
    }

    /**
     * Centres the ring on point using its current laid-out width; before layout that width is 0
     * and the ring gets zero size.
     */
    public void setWheelPosition(Point point) {
        int radius = rudderBtnWheel.getWidth()/2;
        rudderBtnWheel.layout(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
        rudderBtnWheel.postInvalidate();
        postInvalidate();
    }

    /**
     * Shift of the draw-line centre from cCtrlPoint, subtracted in every mapping so the moved
     * centre still maps to 128; cleared by setDrawLineEnable(false).
     */
    int offetx = 0;
    int offety = 0;

    /**
     * True only while the latest drag sample lies inside the ring; release, a press outside the
     * ring and drag samples outside it clear it, and onTouchHide never sets it.
     */
    private boolean motionReady = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Centre values, left as they are for a press and for any action other than move or
        // release.
        int xavg = 128, yavg = 128;

        float x = event.getX();
        float y = event.getY();

        // Measured against mCtrlPoint as it was before this event; on an isDrawLine ACTION_DOWN
        // the ring moves to the finger, so the press counts as inside.
        int length = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, x, y); // 触屏位置点到摇杆中心距离

        // Compares the raw action value, so only these two exact codes are skipped without
        // dispatch; every other action reaches the branches below.
        if (event.getAction() == 261 || event.getAction() == 262) {
            // 多点触摸，这里无视
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if(isDrawLine){
                // Records how far the press lies from the home centre so the mappings can subtract
                // it. Example: home 200,200 and press at 260,180 give 60,-20, and the new centre
                // still maps to 128.
                offetx = (int)x - cCtrlPoint.x;
                offety = (int)y - cCtrlPoint.y;
                setWheelPosition(new Point((int)x ,(int)y));
                setRockerPosition(new Point((int)x ,(int)y));
                mCtrlPoint = new Point((int)x ,(int)y);
                length = 0;

            }
            // 摇杆背景的touch落点不在摇杆背景内，不处理
            if (length > mWheelRadius) {
                motionReady = false;
                return true;
            }
            // The gesture starts with the button at the centre, and xavg/yavg are still 128, so a
            // press reports (128,128).
            mRockerPosition.set(mCtrlPoint.x, mCtrlPoint.y);
            down = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //若是体感/陀螺仪 或者抓手系列(抓手 升降 控制板 需求一致 为上下运动,滚轮为水平运动 与体感陀螺仪抓手相反)
            if(length <= mWheelRadius){
                motionReady = true;
                // 触屏位置在摇杆背景内
                if(isMotion){
                    if(isSingleVertical){
                        mRockerPosition.set(mCtrlPoint.x,(int)y);
                    }else{
                        mRockerPosition.set((int)x,mCtrlPoint.y);
                    }
                }else if(isSingleChannel){
                    if(isGun){
                        mRockerPosition.set(mCtrlPoint.x,(int)y);
                    }else{
                        mRockerPosition.set((int)x,mCtrlPoint.y);
                    }
                }else{
                    mRockerPosition.set((int) x, (int) y);
                }
            } else {
                motionReady = false;
                // 触屏位置在摇杆背景外
                Point point = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) x, (int) y), mWheelRadius);
                //判断边界点是否在中心点外 否则 跟随
                if (!MathUtils.inCircle(point.x, point.y, mCtrlPoint, mWheelRadius))
                    point = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) x, (int) y), mWheelRadius);

                // Outside the ring, the point from MathUtils.getBorderPoint for the centre, finger
                // and radius replaces the finger position, and the same per-mode axis locking then
                // applies.
                if(isMotion){
                    if(isSingleVertical){
                        mRockerPosition.set(mCtrlPoint.x,point.y);
                    }else{
                        mRockerPosition.set(point.x,mCtrlPoint.y);
                    }
                }else if(isSingleChannel){
                    if(isGun){
                        mRockerPosition.set(mCtrlPoint.x,point.y);
                    }else{
                        mRockerPosition.set(point.x,mCtrlPoint.y);
                    }
                }else{
                    mRockerPosition.set(point.x,point.y);
                }
            }

            // Maps the position to output, with y inverted so up is larger. Example with
            // mWheelRadius 100, offsets 100 and no draw-line shift: x 250 gives (250-100)*256/200
            // = 192, y 150 gives (200-50)*1.28 = 192, and the centre 200,200 gives 128 on both
            // axes.
            if(speed == 2 ){
                xavg = (int) (((float) mRockerPosition.x - offetx - offsetX) * (256f / (float) (mWheelRadius * 2)) + 0f);
                yavg = (int) (((float) (mWheelRadius * 2) - ((float) mRockerPosition.y - offety - offsetY))
                        * (256f / (float) (mWheelRadius * 2)) + 0f);
            }
            // Same mapping narrowed to 156 units over the diameter plus 50: the centre gives
            // 100*156/200+50 = 128 and the span is 50..206.
            if(speed == 1){
                xavg = (int) (((float) mRockerPosition.x - offetx - offsetX) * (156f / (float) (mWheelRadius * 2)) + 50f);
                yavg = (int) (((float) (mWheelRadius * 2) - ((float) mRockerPosition.y - offety - offsetY))
                        * (156f / (float) (mWheelRadius * 2)) + 50f);
            }
            // 76 units plus 90: the centre gives 38+90 = 128 and the span is 90..166.
            if(speed == 0){
                xavg = (int) (((float) mRockerPosition.x - offetx - offsetX) * (76f / (float) (mWheelRadius * 2)) + 90f);
                yavg = (int) (((float) (mWheelRadius * 2) - ((float) mRockerPosition.y - offety - offsetY))
                        * (76f / (float) (mWheelRadius * 2)) + 90f);
            }
        }


        if(event.getAction() == MotionEvent.ACTION_UP){
            motionReady = false;
            // Hold keeps the button's height and reports y on the 0..255 scale whatever speed is:
            // with radius 100, a release 50 px above centre gives (200-50)*1.28 = 192, while x
            // returns to 128.
            if(isHold){
                mRockerPosition = new Point(mCtrlPoint.x,mRockerPosition.y);
                int x1 = (int) ((mRockerPosition.x - offetx - offsetX) * 256 / (float) (mWheelRadius * 2));
                int y1 = (int) (((mWheelRadius * 2) - (mRockerPosition.y - offety - offsetY)) * 256 / (float) (mWheelRadius * 2));
                xavg = x1;
                yavg = y1;
            }else{
                // With the button back on the centre, both values come out as R*256/(2R), e.g.
                // 100*256/200 = 128.
                mRockerPosition = new Point(mCtrlPoint);
                int x1 = (int) ((mRockerPosition.x - offetx - offsetX) * 256 / (float) (mWheelRadius * 2));
                int y1 = (int) ((mRockerPosition.y - offety - offsetY) * 256 / (float) (mWheelRadius * 2));
                xavg = x1;
                yavg = y1;
            }
            down = false;
        }

        if (mRockerPosition != null) {
            setRockerPosition(mRockerPosition);
            if (listener != null) {
                // Values are clamped to 0..255 before dispatch.
                if (yavg > 255)
                    yavg = 255;
                else if (yavg < 0)
                    yavg = 0;

                if (xavg > 255)
                    xavg = 255;
                else if (xavg < 0)
                    xavg = 0;
                // In motion mode the other axis is forced to 128 wherever the button sits.
                if(isMotion){
                    if(isSingleVertical){
                        listener.onSteeringWheelChanged(ACTION_RUDDER,
                                new Point(128,yavg));
                    }else{
                        listener.onSteeringWheelChanged(ACTION_RUDDER,
                                new Point(xavg,128));
                    }
                }else{
                    listener.onSteeringWheelChanged(ACTION_RUDDER,
                            new Point(xavg,yavg));
                }
            }
        }

        postInvalidate();
        return true;
    }

    /**
     * Drives the button from a supplied point instead of a MotionEvent, using the same ring
     * clamping and speed mapping as a drag but without motion-mode handling or press and release
     * steps. Both axes go to the listener, clamped to 0..255.
     */
    public void onTouchHide(float x, float y){
        if (MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, x, y) <= mWheelRadius) {
            if(isSingleChannel){
                if(isGun){
                    mRockerPosition.set(mCtrlPoint.x,(int)y);
                }else{
                    mRockerPosition.set((int)x,mCtrlPoint.y);
                }
            }else{
                mRockerPosition.set((int) x, (int) y);
            }
        } else {
            motionReady = false;
            // 触屏位置在摇杆背景外
            Point point = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) x, (int) y), mWheelRadius);
            //判断边界点是否在中心点外 否则 跟随
            if (!MathUtils.inCircle(point.x, point.y, mCtrlPoint, mWheelRadius))
                point = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) x, (int) y), mWheelRadius);
            if(isSingleChannel){
                if(isGun){
                    mRockerPosition.set(mCtrlPoint.x,point.y);
                }else{
                    mRockerPosition.set(point.x,mCtrlPoint.y);
                }
            }else{
                mRockerPosition.set(point.x, point.y);
            }
        }

        int xavg = 128, yavg = 128;

        if(speed == 2 ){
            xavg = (int) (((float) mRockerPosition.x - offetx - offsetX) * (256f / (float) (mWheelRadius * 2)) + 0f);
            yavg = (int) (((float) (mWheelRadius * 2) - ((float) mRockerPosition.y - offety - offsetY))
                    * (256f / (float) (mWheelRadius * 2)) + 0f);
        }
        if(speed == 1){
            xavg = (int) (((float) mRockerPosition.x - offetx - offsetX) * (156f / (float) (mWheelRadius * 2)) + 50f);
            yavg = (int) (((float) (mWheelRadius * 2) - ((float) mRockerPosition.y - offety - offsetY))
                    * (156f / (float) (mWheelRadius * 2)) + 50f);
        }
        if(speed == 0){
            xavg = (int) (((float) mRockerPosition.x - offetx - offsetX) * (76f / (float) (mWheelRadius * 2)) + 90f);
            yavg = (int) (((float) (mWheelRadius * 2) - ((float) mRockerPosition.y - offety - offsetY))
                    * (76f / (float) (mWheelRadius * 2)) + 90f);
        }

        if (mRockerPosition != null) {
            setRockerPosition(mRockerPosition);
            if (listener != null) {
                xavg = Math.max(0, Math.min(255, xavg));
                yavg = Math.max(0, Math.min(255, yavg));
                listener.onSteeringWheelChanged(ACTION_RUDDER,
                        new Point(xavg,yavg));
            }
        }
        postInvalidate();
    }

    /**
     * Turning the mode off clears the press shift and puts the centre, ring and button back at
     * cCtrlPoint; turning it on changes nothing until the next press.
     */
    public void setDrawLineEnable(boolean isDrawLine) {
        this.isDrawLine = isDrawLine;
        if(!isDrawLine){
            offetx = 0;
            offety = 0;
            mCtrlPoint = cCtrlPoint;
            setWheelPosition(mCtrlPoint);
            setRockerPosition(mCtrlPoint);
        }
    }

    /**
     * Hold parks the button at the bottom edge of the ring (centre y plus the radius), which the
     * inverted y mapping reads as 0; turning hold off recentres the button on a copy of
     * mCtrlPoint. Neither branch dispatches to the listener.
     */
    public void setHold(boolean isHold) {
        this.isHold = isHold;
        if(isHold){
            mRockerPosition = new Point(mCtrlPoint.x,mCtrlPoint.y+ getWheelRadius());
            setRockerPosition(mRockerPosition);
        }else{
            mRockerPosition = new Point(mCtrlPoint);
            setRockerPosition(mRockerPosition);
        }
    }

    /**
     * Measures the geometry on focus gain once the button has a non-zero width: the button radius
     * is half its width, the centre is the ring's centre, and the active radius leaves room for
     * the button.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if(hasWindowFocus){
            if(rudderBtn != null && rudderBtn.getWidth() != 0){
                mRudderRadius = rudderBtn.getWidth()/2;
                mCtrlPoint =new Point(rudderBtnWheel.getLeft()+rudderBtnWheel.getWidth()/2,rudderBtnWheel.getTop()+rudderBtnWheel.getHeight()/2);
                cCtrlPoint = mCtrlPoint;

                // Example: a 400 px ring and a 100 px button give 200 - 80 = 120, and with centre
                // 300,300 the corner offsets become 180,180.
                mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - rudderBtn.getWidth() * 0.8);
                offsetX = mCtrlPoint.x  - mWheelRadius;
                offsetY = mCtrlPoint.y  - mWheelRadius;
                postInvalidate();

            }
        }

    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Same measurement as the focus handler but unconditional; called before layout it reads 0
     * widths, giving a button radius of 0.
     */
    public void setPosi(){
        mRudderRadius = rudderBtn.getWidth()/2;
        mCtrlPoint =new Point(rudderBtnWheel.getLeft()+rudderBtnWheel.getWidth()/2,rudderBtnWheel.getTop()+rudderBtnWheel.getHeight()/2);
        cCtrlPoint = mCtrlPoint;

        mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - rudderBtn.getWidth() * 0.8);
        offsetX = mCtrlPoint.x  - mWheelRadius;
        offsetY = mCtrlPoint.y  - mWheelRadius;
        postInvalidate();
    }

    /**
     * Zeroes both sample windows so the first averages count the empty slots as 0.
     */
    private void initQueue() {
        for(int i = 0; i< queueLen; i++){
            xQueue[i] = 0;
        }
        for(int i = 0; i< queueLen; i++){
            yQueue[i] = 0;
        }
    }

    /**
     * Averages the new sample with the eight newest stored ones, then shifts the window and stores
     * the sample last. Example with an all-zero window: x 90 returns 90/9 = 10.
     */
    private float xAVG(float x){
        float xx = x;
        for(int i = 1; i< queueLen; i++){
            xx += xQueue[i];
            xQueue[i-1] = xQueue[i];
        }
        xQueue[queueLen-1] = x;
        return xx/queueLen;
    }

    /**
     * Same window logic for y, using yQueue.
     */
    private float yAVG(float y){
        float yy = y;
        for(int i = 1; i< queueLen; i++){
            yy += yQueue[i];
            yQueue[i-1] = yQueue[i];
        }
        yQueue[queueLen-1] = y;
        return yy/queueLen;
    }

    /**
     * Records x in the window like xAVG but returns it unchanged, so setCtrlPoint gets no
     * smoothing.
     */
    private float xAVGf(float x){
        for(int i = 1; i< queueLen; i++){
            xQueue[i-1] = xQueue[i];
        }
        xQueue[queueLen-1] = x;
        return x;
    }

    private float yAVGf(float y){
        for(int i = 1; i< queueLen; i++){
            yQueue[i-1] = yQueue[i];
        }
        yQueue[queueLen-1] = y;
        return y;
    }

    /**
     * True between a press that lands inside the ring and the following release.
     */
    public boolean getState(){
        return down;
    }

    /**
     * True only while the latest drag sample was inside the ring.
     */
    public boolean getMotionReady(){
        return motionReady;
    }
}
