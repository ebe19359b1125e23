/*
 * Renders a joystick on a transparent SurfaceView placed above other views, and moves its knob
 * from touch input. drawBg builds a background bitmap with the ring and arrowheads each time the
 * centre is set. A worker thread started in surfaceCreated repaints that bitmap plus a red knob
 * about every 30 ms, until surfaceDestroyed sets isStop and joins it. onTouchEvent runs on the UI
 * thread. It keeps mRockerPosition inside or on the ring and reports the knob's position, relative
 * to the wheel's bounding square, to the RudderListener.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.alrenia.rxdrone.R;

public class RudderView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
	public final static int ACTION_RUDDER = 1;
	public final static int ACTION_ATTACK = 2;
	private static final String TAG = "RudderView";
	/**
	 * Volatile so the drawing loop sees the value that surfaceDestroyed writes on the UI thread.
	 */
	private volatile boolean isStop = false;
	private Context mContext;
	private Paint mPaint;
	private SurfaceHolder mHolder;
	private Thread mThread;
	/**
	 * Drags mutate this point in place with set(). Resets therefore assign a copy of the centre
	 * rather than mCtrlPoint itself; sharing it would let a drag move the centre too.
	 */
	private Point mRockerPosition;
	private Point mCtrlPoint = new Point(185, 185);
	private int mRudderRadius = 35;
	private int mWheelRadius = 128;
	/**
	 * Prebuilt ring and arrowheads, drawn every frame so the loop only has to add the knob.
	 */
	private Bitmap bgBitmap = null;
	private RudderListener listener = null;
	private int offsetX;
	private int offsetY;


	public RudderView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		mContext = context;

		initValue(attrs);
		setKeepScreenOn(true);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// surfaceCreated replaces this thread with a new one and resets isStop, so drawing runs
		// for every surface lifetime.
		mThread = new Thread(this);

		// 创建画笔，声明画笔的一些属性
		mPaint = new Paint();
		mPaint.setColor(Color.GRAY);
		mPaint.setAlpha(0);
		mPaint.setAntiAlias(true);
		mRockerPosition = new Point(mCtrlPoint);

		setFocusable(true);
		setFocusableInTouchMode(true);


		// Putting the surface on top with a transparent pixel format lets the pixels the loop
		// clears show what lies behind the view.
		this.setZOrderOnTop(true);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		// Needs mPaint and the attribute geometry, so it must run after both are set.
		drawBg();
	}

	public RudderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RudderView(Context context) {

		super(context);
		mContext = context;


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
	/**
	 * Rebuilds the background and the offsets for the new centre.
	 */
	public void setCtrlPoint(Point p) {
		this.mCtrlPoint=p;
		this.mRockerPosition=new Point(p);
		// The offsets are recomputed because reported coordinates are measured from them.
		offsetX = mCtrlPoint.x - mWheelRadius;
		offsetY = mCtrlPoint.y - mWheelRadius;
		drawBg();
	}

	private void initValue(AttributeSet attrs) {

		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RxRudder);
		int x = a.getInteger(R.styleable.RxRudder_ctrlX, 300);
		int y = a.getInteger(R.styleable.RxRudder_ctrlY, 300);
		mCtrlPoint = new Point(x,y);
		this.mRudderRadius = a.getInteger(R.styleable.RxRudder_rudderRadius, 40);
		this.mWheelRadius = a.getInteger(R.styleable.RxRudder_wheelRadius, 255);
		a.recycle();
		offsetX = mCtrlPoint.x - mWheelRadius;
		offsetY = mCtrlPoint.y - mWheelRadius;
	}

	public void setRudderListener(RudderListener listener) {
		this.listener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isStop = false;
		// A Thread can be started only once, so each new surface gets a fresh one.
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The loop checks isStop once per pass, so join returns after at most the current frame
		// and its 30 ms sleep.
		isStop = true;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fixed 640×640 canvas. With the default centre 300 and radius 255 the ring spans 45..555 plus
	 * its stroke; anything drawn beyond 640 is not kept in the bitmap.
	 */
	private void drawBg() {
		// 绘制选择控制区
		bgBitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(bgBitmap);
		mPaint.setColor(Color.CYAN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(5);
		canvas.drawCircle(mCtrlPoint.x, mCtrlPoint.y, mWheelRadius, mPaint);
		mPaint.setColor(Color.CYAN);
		// The arrowheads are filled, and the paint stays in FILL style, which the knob in run then
		// uses.
		mPaint.setStyle(Paint.Style.FILL);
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

	}

	@Override
	public void run() {

		Canvas canvas = null;
		while (!isStop) {

			try {
				// lockCanvas can return null when the surface is not valid. The exception from
				// drawColor is then caught and printed, and the finally block skips unlocking.
				canvas = mHolder.lockCanvas();
				// CLEAR mode wipes the previous frame to transparent. Drawing TRANSPARENT in the
				// default blending mode would leave the old pixels in place.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				//绘背景
				canvas.drawBitmap(bgBitmap, 0, 0, mPaint);
				mPaint.setColor(Color.RED);
				//绘控制摇臂
				canvas.drawCircle(mRockerPosition.x, mRockerPosition.y, mRudderRadius, mPaint);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (canvas != null) {
					mHolder.unlockCanvasAndPost(canvas);// 保证每次都将绘图的内容提交
				}
			}
			try {
				// Limits the loop to roughly 33 frames per second.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int len = MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y, x, y);
		// A press outside the wheel is consumed without moving the knob or notifying. Because it
		// still returns true, the later MOVE events of that gesture arrive and pull the knob to
		// the ring.
		if (event.getAction() == MotionEvent.ACTION_DOWN && (len > mWheelRadius)) {
			return true;}
		Log.i(TAG, "len=" + len + ",x=" + x + ",y=" + y + ",cx=" + mCtrlPoint.x + ",cy=" + mCtrlPoint.y);

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (len <= mWheelRadius) {
				// Inside the wheel the knob follows the finger exactly, truncated to whole pixels.
				mRockerPosition.set((int) x, (int) y);
			}else {
				// Outside the wheel the knob is placed by MathUtils.getBorderPoint from the
				// centre, the finger point and the radius.
				mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) x, (int) y), mWheelRadius);


				if (!MathUtils.inCircle(mRockerPosition.x, mRockerPosition.y, mCtrlPoint, mWheelRadius)) {
					mRockerPosition = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) x, (int) y), mWheelRadius);
				}
			}

		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger springs the knob back to the centre, and that position is
			// reported below.
			mRockerPosition = new Point(mCtrlPoint);
		}
		if (listener != null) {
			// Each axis reports a value from 0 to twice the radius. With centre (300, 300) and
			// radius 255 the offsets are 45, so the centre reports (255, 255) and the right edge
			// (510, 255). Every event that gets here reports, including a DOWN inside the wheel,
			// which sends the unchanged position.
			int wx = mRockerPosition.x - offsetX;
			int wy = mRockerPosition.y - offsetY;
			Point np = new Point(wx, wy);

			listener.onSteeringWheelChanged(ACTION_RUDDER, np);

		}

		return true;
	}

}
