/*
 * A trim control made of a SeekBar and two pairs of minus/plus targets (image buttons and plain
 * views). Its orientation, maximum and starting value come from XML attributes. Each press moves
 * the shared counter pos by one within 0..max and writes it to the bar. The bar's change listener
 * then copies the progress back into pos and passes it to the registered ICallBack. Direct touches
 * on the bar are consumed, so the value changes only through the buttons or setPosition.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alrenia.rxdrone.R;

public class MicroTrimView extends LinearLayout {

	private static final String TAG = "MicroTrimView_TAG";
	private Context mContext;
	private ICallBack iCallBack = null;
	private boolean isHorizontal;
	/**
	 * Starting progress used when the view is built without attributes; initValue replaces it,
	 * defaulting to 128 when the attribute is absent.
	 */
	private int position = 127;
	/**
	 * Step counter shared by all four click handlers; it stays 0 until the first progress change
	 * or window-focus sync copies the bar's progress into it.
	 */
	private int pos;
	private int ctrlY = 127;
	private int minRange = 0;
	private int maxRange = 255;
	private int mPos;
	private String title = "";
	private ImageButton subBtn;
	private ImageButton addBtn;
	private View vsub;
	private View vadd;
	private ImageView bg;
	private SeekBar seekBar;
	
	/**
	 * initValue is not called here, so isHorizontal stays false (vertical layout) and the bar
	 * starts at progress 127 with max 255.
	 */
	public MicroTrimView(Context context) {
		super(context);
		mContext = context;
		initView(context);
	}
	public MicroTrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initValue(attrs);
		initView(context);
	}
	public MicroTrimView(Context context, AttributeSet attrs,int defStyle){
		super(context, attrs, defStyle);
		mContext = context;
		initValue(attrs);
		initView(mContext);
	}
	private void initValue(AttributeSet attrs){
		TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.RxMicroTrim);
		maxRange = ta.getInteger(R.styleable.RxMicroTrim_max, 255);
		position = ta.getInteger(R.styleable.RxMicroTrim_position, 128);
		isHorizontal = ta.getBoolean(R.styleable.RxMicroTrim_horizontal, true);
		ta.recycle();
	}
	/**
	 * Plays the device's default notification sound once, returning quietly when no default is
	 * configured.
	 */
	private static void startAlarm(Context context){
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if(alert == null){
			return;
		}
		Ringtone rt = RingtoneManager.getRingtone(context, alert);
		rt.play();
	}
	/**
	 * Same as startAlarm but with the default alarm sound.
	 */
	private static void startAlarm1(Context context){
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if(alert == null){
			return;
		}
		Ringtone rt = RingtoneManager.getRingtone(context, alert);
		rt.play();
	}
	private void initView(Context context){
		if(isHorizontal){
			inflate(context, R.layout.widget_rx_microtrim_h, this);
			seekBar = (SeekBar)findViewById(R.id.seekBar);
		}else{
			inflate(context, R.layout.widget_rx_microtrim, this);
			seekBar = (VerticalSeekBar)findViewById(R.id.seekBar);
		}
		// The max is set before the progress, so a start value such as 127 is not clamped against
		// SeekBar's default max of 100.
		seekBar.setMax(maxRange);
		seekBar.setProgress(position);
		subBtn = (ImageButton)findViewById(R.id.subBtn);
		addBtn = (ImageButton)findViewById(R.id.addBtn);
		vsub = findViewById(R.id.trim_vsub);
		vadd = findViewById(R.id.trim_vadd);
		// setProgress fires onProgressChanged, which re-copies pos and notifies the callback, so a
		// press reports the new value without calling it here.
		vsub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pos > 0){
					pos--;
					int s = pos;
					seekBar.setProgress(pos);
				}
			}
		});
		vadd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The upper bound is read from the bar, so it follows the max attribute (255 by
				// default).
				if(pos < seekBar.getMax()){
					pos++;
					int s = pos;
					seekBar.setProgress(pos);
				}
			}
		});
		subBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pos > 0){
					pos--;
					int s = pos;
					seekBar.setProgress(pos);
				}
			}
		});
		addBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(pos < seekBar.getMax()){
					pos++;
					int s = pos;
					seekBar.setProgress(pos);
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This runs for every progress change, including setPosition and button presses,
				// so the callback sees programmatic changes too.
				pos = progress;
				if (iCallBack != null) {
					 iCallBack.onClickButton(pos);
				}
			}
		});
		// Returning true consumes every touch on the bar, so it cannot be dragged and only the
		// buttons and setPosition move it.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
	}
	public int getPosition(){
		return pos;
	}
	/**
	 * pos takes the raw argument, while the bar keeps its progress within 0..max.
	 */
	public void setPosition(int it){
		pos = it;
		seekBar.setProgress(pos);
	}
	
	public interface ICallBack{
		public void onClickButton(int position);
	}
	
	/**
	 * Only one callback is held; a later call replaces the earlier one, and null stops
	 * notifications.
	 */
	public void onClickEvent(ICallBack m) {
		iCallBack = m;
	}
    
    @Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Syncs the counter with the bar's progress, so the first button press steps from the
		// shown value (e.g. 127 to 126) rather than from 0.
		if(hasWindowFocus){
			 pos = seekBar.getProgress();
		}
	}
}
