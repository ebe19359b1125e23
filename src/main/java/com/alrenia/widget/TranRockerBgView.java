package com.alrenia.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.alrenia.rxdrone.R;

/**
 * Half-transparent joystick over the video: a knob (rudderTBtn_t) inside a ring (rudderTBtnWheel_t)
 * follows the finger and reports 0..255 per axis to the RudderListener, 128 at the centre, larger
 * x to the right and larger y upward. Released, it springs back and reports 128,128.
 */
public class TranRockerBgView extends RelativeLayout {
    private static final int ACTION_RUDDER = 1;
    private ImageView rudderBtnWheel;
    private ImageView rudderBtn;
    private RudderListener listener = null;
    private Point mCtrlPoint = new Point();
    private int mRudderRadius;
    private int mWheelRadius;
    private boolean down = false;

    public TranRockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.widget_tran_rudder, this);
        rudderBtnWheel = (ImageView) findViewById(R.id.rudderTBtnWheel_t);
        rudderBtn = (ImageView) findViewById(R.id.rudderTBtn_t);
    }

    public void setRudderListener(RudderListener rudderListener) {
        this.listener = rudderListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // The knob travels until its edge meets the ring's edge.
            mRudderRadius = rudderBtn.getWidth() / 2;
            mWheelRadius = rudderBtnWheel.getWidth() / 2 - mRudderRadius;
            mCtrlPoint = new Point(rudderBtnWheel.getLeft() + rudderBtnWheel.getWidth() / 2,
                    rudderBtnWheel.getTop() + rudderBtnWheel.getHeight() / 2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - mCtrlPoint.x;
        float dy = event.getY() - mCtrlPoint.y;
        double length = Math.hypot(dx, dy);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the ring does not take the stick.
                down = mWheelRadius > 0 && length <= mWheelRadius + mRudderRadius;
                if (!down) {
                    return true;
                }
                // Fall through: the knob jumps to the finger.
            case MotionEvent.ACTION_MOVE:
                if (!down) {
                    return true;
                }
                if (length > mWheelRadius) {
                    dx = (float) (dx * mWheelRadius / length);
                    dy = (float) (dy * mWheelRadius / length);
                }
                setRockerPosition((int) (mCtrlPoint.x + dx), (int) (mCtrlPoint.y + dy));
                report(toRange(dx), toRange(-dy));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (down) {
                    down = false;
                    setRockerPosition(mCtrlPoint.x, mCtrlPoint.y);
                    report(128, 128);
                }
                return true;
            default:
                return true;
        }
    }

    // -R..R onto 0..255 with 128 at 0.
    private int toRange(float offset) {
        int value = (int) (128 + offset * 128 / mWheelRadius);
        return Math.max(0, Math.min(255, value));
    }

    private void report(int x, int y) {
        if (listener != null) {
            listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(x, y));
        }
    }

    private void setRockerPosition(int x, int y) {
        rudderBtn.layout(x - mRudderRadius, y - mRudderRadius, x + mRudderRadius, y + mRudderRadius);
        rudderBtn.postInvalidate();
    }
}
