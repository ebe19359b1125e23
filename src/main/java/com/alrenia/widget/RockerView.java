/*
 * Draws a circular joystick: a cyan ring with four inward arrowheads, an outlined centre knob, and
 * a translucent filled knob at the current rocker position. It reads no touches itself. Callers
 * push a position through setRockerPosition, which scales it against the wheel's bounding square
 * and smooths each axis over the last nine samples before handing it to the RudderListener.
 * Geometry comes from the RxRudder attributes in initValue, which sets the offsets and
 * attachRadius. The one-argument constructor skips initValue, so it keeps the field defaults and
 * zero offsets.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.alrenia.rxdrone.R;

public class RockerView extends ImageView {
	public final static int ACTION_RUDDER = 1;
	public final static int ACTION_ATTACK = 2;
	private static final String TAG = "RockerView";
	private boolean isStop = false;
	private Context mContext;
	private Paint mPaint;
	/**
	 * Centre used by inCircle. It is set from the attributes and is not moved by setCtrlPoint.
	 */
	private Point mWheelPoint=new Point(185, 185);
	/**
	 * Where the filled knob is drawn. setRockerPosition and setRockerBack replace it rather than
	 * mutate it.
	 */
	private Point mRockerPosition;
	private Point mCtrlPoint = new Point(185, 185);
	private int mRudderRadius = 35;
	private int mWheelRadius = 128;
	/**
	 * Wheel radius plus the knob's diameter. With the attribute defaults it is 255 + 2·40 = 335.
	 * It is only read through getAttachRadius.
	 */
	private float attachRadius;
	/**
	 * Moving-average window length. The two arrays below hold the latest samples for each axis,
	 * oldest at index 0.
	 */
	private int queueLen = 9;
	private float[] xQueue = new float[queueLen];
	private float[] yQueue = new float[queueLen];
	private RudderListener listener = null;
	/**
	 * Top-left corner of the wheel's bounding square, so a position minus its offset runs from 0
	 * to twice the radius.
	 */
	private int offsetX;
	private int offsetY;



	public RockerView(Context context) {

		super(context);
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setAlpha(0);
		mPaint.setAntiAlias(true);
		mRockerPosition = new Point(mCtrlPoint);
		mContext = context;
		initQueue();

	}

	public RockerView(Context context, AttributeSet attrs) {

		super(context, attrs);
		mContext = context;
		initQueue();
		initValue(attrs);
		setKeepScreenOn(true);

		// 创建画笔，声明画笔的一些属性
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setAlpha(0);
		mPaint.setAntiAlias(true);
		mRockerPosition = new Point(mCtrlPoint);

		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public RockerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initQueue();
		initValue(attrs);
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setAlpha(0);
		mPaint.setAntiAlias(true);
		mRockerPosition = new Point(mCtrlPoint);
	}

	public float getAttachRadius() {
		return attachRadius;
	}

	public int getWheelRadius() {
		return mWheelRadius;
	}

	public void setWheelRadius(int wheelRadius) {
		this.mWheelRadius = wheelRadius;
	}

	public Point getCtrlPoint() {
		return mCtrlPoint;
	}

	public Point getmWheelPoint() {
		return mWheelPoint;
	}

	public Point getmRockerPosition() {
		return mRockerPosition;
	}

	/**
	 * The knob gets a copy of p, so knob and centre are separate objects. The offsets and
	 * mWheelPoint keep their old values.
	 */
	public void setCtrlPoint(Point p) {
		this.mCtrlPoint = p;
		this.mRockerPosition = new Point(p);

	}

	/**
	 * No invalidate is issued here, so the knob moves on screen only at the next redraw.
	 */
	public void setRockerPosition(Point position) {
		this.mRockerPosition = position;
		if (listener != null) {

			// Maps the bounding square onto 0..256 before smoothing. With centre 300 and radius
			// 255, offsetX is 45, so x = 300 gives 255 / 510 · 256 = 128 and the right edge x =
			// 555 gives 256. The averaged result is truncated to int.
			int wx = (int) xAVG((mRockerPosition.x - offsetX) / (float) (mWheelRadius * 2) * 256);
			int wy = (int) yAVG((mRockerPosition.y - offsetY) / (float) (mWheelRadius * 2) * 256);
			Point np = new Point(wx, wy);
			listener.onSteeringWheelChanged(ACTION_RUDDER, np);
		}
	}

	public void setRockerBack() {
		// Shares the mCtrlPoint object rather than copying it, and does not notify the listener.
		this.mRockerPosition = mCtrlPoint;

	}

	private void initValue(AttributeSet attrs) {

		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RxRudder);
		int ctrlX = a.getInteger(R.styleable.RxRudder_ctrlX, 300);
		int ctrlY = a.getInteger(R.styleable.RxRudder_ctrlY, 300);
		this.mCtrlPoint = new Point(ctrlX, ctrlY);
		this.mWheelPoint=new Point(ctrlX, ctrlY);
		this.mRudderRadius = a.getInteger(R.styleable.RxRudder_rudderRadius, 40);
		this.mWheelRadius = a.getInteger(R.styleable.RxRudder_wheelRadius, 255);
		a.recycle();
		// Computed after the radius is read, so the offsets match the attribute values rather than
		// the field defaults.
		offsetX = mCtrlPoint.x - mWheelRadius;
		offsetY = mCtrlPoint.y - mWheelRadius;
		attachRadius = mWheelRadius + (mRudderRadius * 2);
	}

	public void setRudderListener(RudderListener listener) {
		this.listener = listener;
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each call rebuilds the whole picture. First the ring, then four arrowheads whose tips
		// sit 6 px inside the ring and whose 24 px bases sit 18 px inside, then the knob outline
		// at the centre, then the filled knob at the rocker position.
		canvas.drawColor(Color.TRANSPARENT);
		mPaint.setColor(Color.CYAN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(5);
		canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
		Path path = new Path();
		path.moveTo(mCtrlPoint.x, mCtrlPoint.y - mWheelRadius + 6);
		path.lineTo(mCtrlPoint.x + 12, mCtrlPoint.y - mWheelRadius + 18);
		path.lineTo(mCtrlPoint.x - 12, mCtrlPoint.y - mWheelRadius + 18);
		path.close();
		canvas.drawPath(path, mPaint);
		path = new Path();
		path.moveTo(mCtrlPoint.x, mCtrlPoint.y + mWheelRadius - 6);
		path.lineTo(mCtrlPoint.x + 12, mCtrlPoint.y + mWheelRadius - 18);
		path.lineTo(mCtrlPoint.x - 12, mCtrlPoint.y + mWheelRadius - 18);
		path.close();
		canvas.drawPath(path, mPaint);
		path = new Path();
		path.moveTo(mCtrlPoint.x - mWheelRadius + 6, mCtrlPoint.y);
		path.lineTo(mCtrlPoint.x - mWheelRadius + 18, mCtrlPoint.y + 12);
		path.lineTo(mCtrlPoint.x - mWheelRadius + 18, mCtrlPoint.y - 12);
		path.close();
		canvas.drawPath(path, mPaint);
		path = new Path();
		path.moveTo(mCtrlPoint.x + mWheelRadius - 6, mCtrlPoint.y);
		path.lineTo(mCtrlPoint.x + mWheelRadius - 18, mCtrlPoint.y + 12);
		path.lineTo(mCtrlPoint.x + mWheelRadius - 18, mCtrlPoint.y - 12);
		path.close();
		canvas.drawPath(path, mPaint);
		canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mRudderRadius, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		// Alpha 80 of 255 keeps the filled knob see-through, so the centre outline still shows
		// beneath it when the knob is centred.
		mPaint.setColor(Color.argb(80, 191, 144, 0));
		canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);


	}
	/**
	 * 判断是否在控制区里面
	 */
	public boolean inCircle(float x, float y)
	{
		return  MathUtils.inCircle(x,y,mWheelPoint,mWheelRadius);

	}

	/**
	 * Zeroes both windows, so early averages start low: the first sample s yields s / 9.
	 */
	private void initQueue() {
		for (int i = 0; i < queueLen; i++) {
			xQueue[i] = 0;
		}
		for (int i = 0; i < queueLen; i++) {
			yQueue[i] = 0;
		}

	}

	// Moving average over the last queueLen x samples
	private float xAVG(float num) {
		float avr = 0;
		// Shifts every stored sample one slot toward index 0, dropping the oldest, and sums the
		// eight that remain; the new sample then fills the last slot. Example: from an all-zero
		// window, inputs 128 then 128 give 128/9 ≈ 14.2 and then 256/9 ≈ 28.4. Only after nine
		// equal inputs does the result reach 128.
		for (int i = 1; i < queueLen; i++) {
			xQueue[i - 1] = xQueue[i];
			avr += xQueue[i];
		}

		xQueue[queueLen - 1] = num;

		return (avr + num) / queueLen;
	}

	// Moving average over the last queueLen y samples
	private float yAVG(float num) {
		float avr = 0;
		// Same shift-and-sum as xAVG on a separate window, so the two axes are smoothed
		// independently.
		for (int i = 1; i < queueLen; i++) {
			yQueue[i - 1] = yQueue[i];
			avr += yQueue[i];
		}

		yQueue[queueLen - 1] = num;

		return (avr + num) / queueLen;
	}

}
