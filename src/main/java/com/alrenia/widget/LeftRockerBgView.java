/*
 * A touch joystick view that inflates a wheel image and a knob image. Presses are turned into a
 * (turn, speed) pair in 0..255 and sent to a RudderListener with ACTION_RUDDER. Center, usable
 * radius and offsets come from the image sizes on focus and visibility changes; before that the
 * defaults (185,185) and radius 200 apply. During a drag only the knob's x follows the finger, so
 * turn changes while speed stays at mid-scale. setCtrlPoint moves the knob from values, and
 * setHold chooses where it rests on release.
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

public class LeftRockerBgView extends RelativeLayout {

	public static final int ACTION_RUDDER = 1;  //方向盘
	private Point mRockerPosition = new Point(185,185);
	private Point mCtrlPoint = new Point(185,185);
	private Point centerPoint = new Point(185, 185);

	private int mRudderRadius = 40;
	private int mWheelRadius = 200;
	private float mWheelDiameter = 400;

	private int offsetX;
	private int offsetY;
	private RudderListener listener =null;
	private boolean isHold;//是否挂挡
	private ImageView rudderBtnWheel;
	private ImageView rudderBtn;
	private Context mContext;

	private int queueLen = 9;
	private float []xQueue = new float[queueLen];
	private float []yQueue = new float[queueLen];
	private boolean down = false;

	public LeftRockerBgView(Context context) {
		super(context);
		mContext = context;
		initView();
		initQueue();
	}
	public LeftRockerBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
		initQueue();
		initValue(attrs);
		setKeepScreenOn(true);
		//设置焦点可用
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	public LeftRockerBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
		initQueue();
		initValue(attrs);
	}

	private void initValue(AttributeSet attrs){
	}

	public int getmRudderRadius() {
		if(rudderBtn!=null){
			mRudderRadius = rudderBtn.getWidth()/2;
		}
		return mRudderRadius;
	}
	public int getmWheelRadius(){
		if(rudderBtnWheel!=null){
			mWheelRadius = rudderBtnWheel.getWidth()/2;
			mWheelDiameter = rudderBtnWheel.getWidth();
		}
		return mWheelRadius;
	}

	public void setSpeed(int speed) {

	}

	public int getWheelRadius() {
		return mWheelRadius;
	}

	public void setWheelRadius(int wheelRadius) {
		this.mWheelRadius = wheelRadius;
		this.mWheelDiameter = wheelRadius * 2;
	}

	public Point getCtrlPoint() {
		return mCtrlPoint;
	}

	public void setCtrlPoint(Point mCtrlPoint) {
		// Maps inputs on the same 0..256 scale the view reports: with radius 100, input 128 gives
		// offsetX+100 (the center), 0 gives offsetX, and 256 gives offsetX+200. It replaces
		// mCtrlPoint, so later touches measure from this point until a focus or visibility change
		// recomputes it.
		int x = (int) (mWheelRadius * xAVGf(mCtrlPoint.x)/128f) + offsetX;
		int y = (int) (mWheelRadius * yAVGf(mCtrlPoint.y)/128f) + offsetY;
		this.mCtrlPoint = new Point(x,y);
		this.mRockerPosition = new Point(this.mCtrlPoint);
        setRockerPosition(mRockerPosition);
	    postInvalidate();
	}

	private void initView(){
		 View.inflate(mContext, R.layout.widget_top_rudder, this);
		 rudderBtnWheel = (ImageView) findViewById(R.id.rudderTBtnWheel);
		 rudderBtn = (ImageView) findViewById(R.id.rudderTBtn);
	}

	public void setRudderListener(RudderListener rudderListener){
		this.listener = rudderListener;
	}

	private void setRockerPosition(Point mRockerPosition){
		if (mRockerPosition == null) return;
		int left = mRockerPosition.x-mRudderRadius;
		int top = mRockerPosition.y-mRudderRadius;
		int right = mRockerPosition.x+mRudderRadius;
		int bottom = mRockerPosition.y+mRudderRadius;

		rudderBtn.layout(left, top, right, bottom);
		rudderBtn.postInvalidate();
		postInvalidate();
	}
	/**
	 * Centers the wheel image on the given point, using half its current width.
	 */
	public void setWheelPosition(Point position){
		int width = rudderBtnWheel.getWidth() / 2;
		int left = position.x - width;
		int top = position.y - width;
		int right = position.x + width;
		int bottom = position.y + width;
		rudderBtnWheel.layout(left, top, right, bottom);
		rudderBtnWheel.postInvalidate();
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x0 = event.getX();
		float y0 = event.getY();
		// Distance is measured from centerPoint, which setCtrlPoint does not change, so the press
		// test stays at the laid-out center.
		int length = MathUtils.getLength(centerPoint.x, centerPoint.y, x0, y0);
		int speed = 128;
		int turn = 128;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A press outside the usable radius returns before the listener is called. Inside the
			// radius, the knob snaps to center and the listener gets the default 128/128.
			if (length>mWheelRadius){  //如果一开始按到外面，则不响应
				return true;
			}
			mRockerPosition.set(mCtrlPoint.x, mCtrlPoint.y);
			down = true;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (length <= mWheelRadius) {//如果小球中心点小于摇杆背景图的半径时,小球中心跟随触屏点
				mRockerPosition.set((int) x0, mCtrlPoint.y);
			} else {//小球中心超出摇杆背景的内圆
				Point point  = new Point(mCtrlPoint);
				// Outside the radius, the x of the point on the circle toward the finger caps how
				// far the knob moves; y stays pinned.
				Point borderPoint = MathUtils.getBorderPoint(point, new Point((int) x0, (int) y0), mWheelRadius);
				if (!MathUtils.inCircle(borderPoint.x, borderPoint.y, point, mWheelRadius)) {//如果这个点不再圈内，则尝试另外的点
					borderPoint = MathUtils.getBorderPoint(point, new Point((int) x0, (int) y0), mWheelRadius);
				}
				mRockerPosition.set(borderPoint.x, mCtrlPoint.y);//最大值只能就摇杆背景的宽度了
			}
			// With radius R, offsetY = center.y - R, so the pinned y gives speed = R*256/(2R) =
			// 128. turn is (x - offsetX)*256/(2R). For R = 100 and the finger 50 px right of
			// center: 150*1.28 = 192.
			float c = 256 / mWheelDiameter;
			speed = (int) ((mWheelDiameter - (mRockerPosition.y - offsetY)) * c);
			turn = (int) ((mRockerPosition.x - offsetX) * c);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if( isHold ){
				this.mRockerPosition = new Point(mCtrlPoint.x, mRockerPosition.y);
			}else {
				this.mRockerPosition = new Point(mCtrlPoint);
			}
			// On release, turn and speed are both (position - offset)/(2R)*256, and speed is not
			// inverted as it is during a drag. A held knob one radius below center gives speed
			// 256, clamped to 255.
			turn = (int) ((mRockerPosition.x - offsetX) / (mWheelRadius * 2f) * 256f);
			speed = (int) ((mRockerPosition.y - offsetY) / (mWheelRadius * 2f) * 256f);
			down = false;
		}

		if(mRockerPosition!=null){
			setRockerPosition(mRockerPosition);
			if(listener!=null){
				// Clamps both values to 0..255, since positions on the rim can compute 256.
				if(speed>0xff){
					speed = 0xff;
				}else if(speed < 0){
					speed = 0x0;
				}

				if(turn>0xff){
					turn = 0xff;
				}else if(turn < 0){
					turn = 0x0;
				}
				Point point  = new Point(turn,speed);
				listener.onSteeringWheelChanged(ACTION_RUDDER,point);
			}
		}

		postInvalidate();

		return true;
	}

	public void setHold(boolean isHold) {
		this.isHold =isHold;
		if( isHold ) {
			// In hold mode the knob rests one wheel radius below center, and a release only
			// recenters its x.
			mRockerPosition = new Point(mCtrlPoint.x, mCtrlPoint.y + getWheelRadius());
		}
		else {
			mRockerPosition = new Point(mCtrlPoint);
		}
		setRockerPosition( mRockerPosition );
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(hasWindowFocus&&rudderBtn!=null&&rudderBtn.getWidth() !=0){
			mRudderRadius = rudderBtn.getWidth()/2;
			this.centerPoint = mCtrlPoint = new Point(rudderBtn.getLeft()+mRudderRadius,rudderBtn.getTop()+mRudderRadius);
			// Usable radius is half the wheel width minus 0.8 of the knob width: a 400 px wheel
			// and 80 px knob give 200 - 64 = 136. The offsets make x or y from offset to offset+2R
			// map to 0..256.
			this.mWheelRadius = (int) (rudderBtnWheel.getWidth()/2 - rudderBtn.getWidth() * 0.80);
			this.mWheelDiameter = this.mWheelRadius * 2;
			offsetX = mCtrlPoint.x - mWheelRadius;
			offsetY = mCtrlPoint.y - mWheelRadius;
			postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if(rudderBtn ==null) return;
		// Same geometry as the focus handler, recomputed here without waiting for a nonzero knob
		// width.
		mRudderRadius = rudderBtn.getWidth()/2;
		this.centerPoint = mCtrlPoint = new Point(rudderBtn.getLeft()+mRudderRadius, rudderBtn.getTop() + mRudderRadius);
		this.mWheelRadius = (int) (rudderBtnWheel.getWidth()/2 - rudderBtn.getWidth() * 0.80);
		this.mWheelDiameter = this.mWheelRadius * 2;
		offsetX = mCtrlPoint.x - mWheelRadius;
		offsetY = mCtrlPoint.y - mWheelRadius;
	}
	
	private void initQueue() {
		for (int i = 0; i < queueLen; i++) {
			xQueue[i] = 0;
		}
		for (int i = 0; i < queueLen; i++) {
			yQueue[i] = 0;
		}
	}
	//滑动平均：新值入队后取队列的简单平均
	private float xAVG(float f) {
		float z = 0;
		for(int i = 1; i < queueLen; i++) {
			xQueue[i-1] = xQueue[i];
			z += xQueue[i];
		}
		xQueue[queueLen-1] = f;
		z += f;
		return z/(float)queueLen;
	}
	private float yAVG(float f) {
		float z = 0;
		for(int i = 1; i < queueLen; i++) {
			yQueue[i-1] = yQueue[i];
			z += yQueue[i];
		}
		yQueue[queueLen-1] = f;
		z += f;
		return z/(float)queueLen;
	}
	//新值入队，直接返回输入值
	private float xAVGf(float f) {
		for(int i = 1; i < queueLen; i++) {
			xQueue[i-1] = xQueue[i];
		}
		xQueue[queueLen-1] = f;
		return f;
	}
	private float yAVGf(float f) {
		for(int i = 1; i < queueLen; i++) {
			yQueue[i-1] = yQueue[i];
		}
		yQueue[queueLen-1] = f;
		return f;
	}

	public boolean getState(){
		return down;
	}
}
