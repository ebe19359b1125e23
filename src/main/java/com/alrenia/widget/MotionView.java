/*
 * A control surface that turns joystick drags and phone sensor data into two channel values plus
 * step and heading fields, and sends them as one Message. When the joystick moves, its point is
 * copied straight into channel1/channel2. Accelerometer samples are smoothed by 16-sample moving
 * averages and move the joystick's knob. In follow mode the samples also feed a peak/valley step
 * detector. Every path ends in sendValue, which packs the current fields into a Bundle for the
 * MsgCallback. Sensors are active only between startSensor and finishSensor.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.Common;
import com.fh.util.MathUtils;
import com.fh.util.MsgCallback;
import com.alrenia.rxdrone.R;

public class MotionView extends RelativeLayout {

	private Context mContext;
	private MsgCallback msgCallback;
	private GestureDetector mGesture = null;
	private SensorManager sensorMgr;
	private Sensor aSensor, mSensor;
	private float x, y, z;
	private float x_min, x_max;
	private float y_min, y_max;
	/**
	 * Scales the averaged tilt into a pixel offset for the knob; initSensor replaces it with the
	 * stored "sensitivity" preference, defaulting to 64.
	 */
	private int sensitivity_value = 32;
	/**
	 * Length of both averaging windows; xAVG and yAVG divide by it, so it must stay non-zero.
	 */
	private int queueLen = 16;
	private float [] xQueue = new float[queueLen];
	private float [] yQueue = new float[queueLen];
	private SharedPreferences sp;
	private int rockerX = 128;
	private int rockerY = 128;
	private int height = 128;
	private int power = 128;
	private int channel1 = 128;
	private int channel2 = 128;
	private int channel3 = 128;
	private int channel4 = 128;
	private byte keep6 = 0;
	private byte keep7 = 0;
	private boolean followFlag = false;
	private boolean grayFlag = false;
	private RockerView rockerView;
	float accelerometerValues[] = new float[3];
	float magneticFieldValues[] = new float[3];
	private int time = 0;
	private Thread thread = null;
	private int speed;
	private int degree;
	private boolean step;
	
	public MotionView(Context context) {
		super(context);
		mContext = context;
		initView(context);
	}

	public MotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
	}

	public MotionView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(context);
	}

	private void initView(Context context) {
		initQueue();
		inflate(context, R.layout.view_rx_motion, this);
		rockerView = (RockerView)findViewById(R.id.rockerView);
		rockerView.setRudderListener(listener);
		// Refresh has an empty body, so this thread ends as soon as it starts.
		if(thread == null){
                	thread = new Thread(Refresh);
                	thread.start();
		}
		
	}

	private void initSensor(){	 
		// Only the accelerometer is registered, at game rate; the preference is re-read on each
		// startSensor call.
		sp = mContext.getSharedPreferences("ctrlSetting", 0);
		sensitivity_value = sp.getInt("sensitivity", 64);
		sensorMgr = (SensorManager) mContext
				.getSystemService(mContext.SENSOR_SERVICE);
		aSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMgr.registerListener(sensorListener, aSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}
	
	public void setGrayFlagr(boolean flag) {
		grayFlag = flag;
	}
	
	
	private boolean _motiveState = true;
	private double _oriValue;
	private double _lstValue;
	private double _curValue;
	/**
	 * Hysteresis peak/valley step detection on the acceleration magnitude. Example: magnitudes
	 * 9.8, 11.0, then 9.2 fall 1.8 (more than 1.6) below the 11.0 peak, which switches to falling;
	 * a later 8.5 becomes the valley, and a rise to 10.3 (1.8 above it) sets step and switches
	 * back to rising. Both blocks can run in one call, so the sample that flips the state also
	 * seeds the next extreme.
	 */
	private void detectStep(float[] value) {
		double tempValue = 0.0f;
		
		tempValue = magnitude(value[0], value[1], value[2]);
		_curValue = tempValue;
		if(_motiveState) {
			if(_curValue >= _lstValue) {
				_lstValue = _curValue;
			} else {
				if(Math.abs(_curValue - _lstValue) > 1.6){
					_oriValue = _curValue;
					_motiveState = false;
				}
			}
		}
		if(!_motiveState) {
			if(_curValue <= _lstValue) {
				_lstValue = _curValue;
			} else {
				if(Math.abs(_curValue - _lstValue) > 1.6) {
					_oriValue = _curValue;
					_motiveState = true;
					step = true;					
				}
			}
		}
		
	}
	
	public double magnitude(float a, float b, float c) {
		return Math.sqrt(a * a + b * b + c * c);
	}
	
	public void setFollowFlag(boolean flag) {
		followFlag = flag;
		
	}
	
	private int accelMagnitude;
	private int last_a;
	private void count(float[] value) {
		float x_value = value[0];
		float y_value = value[1];
		float z_value = value[2];
		double a = Math.sqrt(x_value * x_value + y_value * y_value
				+ z_value * z_value);
		
		// The magnitude is kept in tenths, so resting gravity of about 9.8 gives 98.
		accelMagnitude = (int) (a * 10);
		
		channel1 = 128;
		channel2 = 128;
		
		// 95..105 is a dead band around gravity. Example: 120 gives (200-120)*90/95 = 75, and a
		// positive x over 1 mirrors it to 180. A weak 80 is first reflected to 120 and maps the
		// same way, and anything past 200 pins to 0.
		if (accelMagnitude > 105 || accelMagnitude < 95) {
			if(accelMagnitude < 95) {
				accelMagnitude = 200 - accelMagnitude;
			}
			channel2 = (200 - accelMagnitude) * 90 / 95;
			if(accelMagnitude > 200) {
				channel2 = 0;
			}
			
			if(value[0] > 1) {
				channel2 = 255 - channel2;
			}
		}
		
		sendValue();
	}
	
	private void count1(float[] value) {
		float x_value = value[0];
		float y_value = value[1];
		float z_value = value[2];
		double a = Math.sqrt(x_value * x_value + y_value * y_value
				+ z_value * z_value);
		
		accelMagnitude = (int) (a * 10);
		
		// Acts only on a magnitude above 105 that exceeds the last accepted one; last_a is updated
		// only here, so it works as a running peak. Channels are centred only while no peak has
		// been recorded.
		if(last_a < accelMagnitude  && accelMagnitude > 105) {
			if(value[0] < -3 || value[0] > 5) {
				channel2 = (200 - accelMagnitude) * 90 / 95;
				if(accelMagnitude > 200) {
					channel2 = 0;
				}
			
				if(value[0] > 5) {
					channel2 = 255 - channel2;
				} 
			}
			
			if(value[1] < -5) {
				channel1 = (200 - accelMagnitude) * 90 / 95;
				if(accelMagnitude > 200) {
					channel1 = 0;
				}
			} else if(value[1] > 5) {
				channel1 = (200 - accelMagnitude) * 90 / 95;
				if(accelMagnitude > 200) {
					channel1 = 0;
				}
				channel1 = 255 - channel1;
			}
			
			sendValue();
			last_a = accelMagnitude;			
		} else if(last_a == 0) {
			channel2 = 128;
			channel1 = 128;
			
			sendValue();
		}
	}
	private void count2(float[] value) {
		float x_value = value[0];
		float y_value = value[1];
		float z_value = value[2];
		double a = Math.sqrt(x_value * x_value + y_value * y_value
				+ z_value * z_value);
		
		accelMagnitude = (int) (a * 10);
		
		// stand / accelMagnitude is integer division with stand at most 152 and the magnitude
		// above 105, so the quotient is 0 or 1: 136/120 gives 100, and 152/160 gives 0. The other
		// branch scales up, e.g. 136*120/100 = 163, capped at 255.
		if(last_a < accelMagnitude  && accelMagnitude > 105) {
			int stand = 128;
			if(accelMagnitude > 150) {
				stand = 152;
			} else if(accelMagnitude > 110) {
				stand = 136;
			}
			if(value[0] < 1) {
				channel2 = stand / accelMagnitude * 100;
				if(channel2 < 0) {
					channel2 = 0;
				}
			} else {
				channel2 = stand * accelMagnitude / 100;
				if(channel2 > 255) {
					channel2 = 255;
				}
			}
		
			sendValue();
			last_a = accelMagnitude;			
		} else if(last_a == 0) {
			channel2 = 128;
			sendValue();
		}
	}
	
	private void calculateOrientation() {
		float[] values = new float[3];
		float[] R = new float[9];
		SensorManager.getRotationMatrix(R, null, accelerometerValues,
				magneticFieldValues);
		SensorManager.getOrientation(R, values);
		// Azimuth in degrees, rounded. Values in (-180, 0) are shifted into 0..360, so -90 becomes
		// 270, while exactly -180 stays as is.
		values[0] = (float) Math.toDegrees(values[0]);
		degree = Math.round(values[0]);
		if(degree > -180 && degree < 0) {
			degree += 360;
		}
		
		sendValue();
	}
	
	SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Sensor input is ignored entirely while Common reports manual mode.
			if (!Common.isManualmode()) {
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Tilt mode (grayFlag without followFlag) only moves the knob. Follow mode
					// (followFlag without grayFlag) also runs step detection. With both flags
					// equal, neither branch runs.
					if (!followFlag && grayFlag) {
						// The axes are swapped: the knob's x follows the sensor's y axis and vice
						// versa.
						x = xAVG(event.values[1]);
						y = yAVG(event.values[0]);
						drawBySensor();
					}
					if(followFlag && !grayFlag) {
						detectStep(event.values);
						
						x = xAVG(event.values[1]);
						y = yAVG(event.values[0]);
						drawBySensor();					
					}
					accelerometerValues = event.values;
				}
				if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					magneticFieldValues = event.values;
					calculateOrientation();
				}
			}
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	
	private RudderListener listener = new RudderListener() {
		@Override
		public void onSteeringWheelChanged(int action, Point rockerPosition) {
			// Joystick coordinates are sent unchanged as channel1/channel2 and also stored for the
			// sensor path to reuse.
			rockerX = rockerPosition.x;
			rockerY = rockerPosition.y;
			
			channel1 = rockerX;
			channel2 = rockerY;
			sendValue();
			
		}
	};
	
	Runnable Refresh = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	private void drawBySensor() {
		int pointX;
		int pointY;

		// A dead zone: if both averaged tilts are under 0.2, the knob is returned to centre and
		// the last joystick channels are re-sent.
		if (Math.abs(x) < 0.2 && Math.abs(y) < 0.2) {
			channel1 = rockerX;
			channel2 = rockerY;
			sendValue();
			rockerView.setRockerBack();
			rockerView.postInvalidate();
			return;
		}
		// Offset from the wheel centre is tilt times sensitivity, e.g. 0.5 * 64 = 32 pixels.
		float posX = x * sensitivity_value + rockerView.getmWheelPoint().x;
		float posY = y * sensitivity_value + rockerView.getmWheelPoint().y;
		pointX = (int) posX;
		pointY = (int) posY;

		Point point = null;
		// A target beyond the attach radius is ignored. Within it, a point inside the circle is
		// used as is, and one outside is clamped to the wheel's border.
		if (MathUtils.getLength(rockerView.getmWheelPoint(), new Point(pointX,
				pointY)) <= rockerView.getAttachRadius()) {
			boolean isInCircle = rockerView.inCircle(posX, posY);
			if (isInCircle) {
				point = new Point(pointX, pointY);
				channel1 = rockerX;
				channel2 = rockerY;
				sendValue();
				rockerView.setRockerPosition(point);
				rockerView.postInvalidate();
			} else {
				point = MathUtils.getBorderPoint(rockerView.getmWheelPoint(), new Point(
						pointX, pointY), rockerView.getWheelRadius());
				channel1 = rockerX;
				channel2 = rockerY;
				sendValue();
				rockerView.setRockerPosition(point);
				rockerView.postInvalidate();
			}
		}
	}

	public void startSensor() {
		initSensor();
	}

	public void finishSensor() {
		// Requires a prior startSensor, because sensorMgr is assigned only in initSensor.
		sensorMgr.unregisterListener(sensorListener);
	}

	public void setMsgCallback(MsgCallback call) {
		msgCallback = call;
	}

	private void sendValue() {
		// With no callback set, nothing is sent and a pending step flag is kept for the next send.
		if (msgCallback != null) {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("Channel1", channel1);
			bundle.putInt("Channel2", channel2);
			bundle.putByte("Keep6", keep6);
			bundle.putBoolean("step", step);
			bundle.putInt("degree", degree);
			message.what = 131077;
			message.setData(bundle);
			msgCallback.onCallback(message);
			// Clearing after sending means each detected step appears in exactly one message.
			step = false;
		}
	}
	
	public void setSpeed(int s) {
		speed = s;
	}
	
	private void initQueue() {
		for(int i = 0; i < queueLen; i++) {
			xQueue[i] = 0;
		}
		for(int i = 0; i < queueLen; i++) {
			yQueue[i] = 0;
		}
	}
	/**
	 * A sliding-window average: the oldest sample is shifted out and v appended. The window starts
	 * zeroed, so a first sample of 1.6 averages to 0.1.
	 */
	private float xAVG(float v) {
		float val = 0.0f;
		for(int i = 1; i < queueLen;  i++) {
			xQueue[i-1] = xQueue[i];
			val += xQueue[i];
		}
		xQueue[queueLen-1] = v;
		
		return (val+xQueue[queueLen-1])/queueLen;
	}
	private float yAVG(float v) {
		float val = 0.0f;
		for(int i = 1; i < queueLen;  i++) {
			yQueue[i-1] = yQueue[i];
			val += yQueue[i];
		}
		yQueue[queueLen-1] = v;
		
		return (val+yQueue[queueLen-1])/queueLen;
	}
}
