package com.alrenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fh.listener.RudderListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Flight-path pad of the manual-control screen. The user draws a path with one finger; when the
 * finger lifts, the drone flies it: every STEP_MS the direction to the next path point is reported
 * like a stick position (action 1, 0..255 per axis, 128 centre, y growing downwards), and at the
 * end the stick is released (action 0). finishFlyAnim stops a flight and clears the path.
 */
public class PathView extends View {
    private static final int ACTION_RELEASE = 0;
    private static final int ACTION_RUDDER = 1;
    private static final long STEP_MS = 100;
    /** Points closer than this to the previous one are not kept. */
    private static final float MIN_SPACING = 20f;
    /** Stick deflection from the centre while flying. */
    private static final int DEFLECTION = 80;

    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<PointF> points = new ArrayList<>();
    private RudderListener listener;
    private int flyIndex = -1;

    private final Runnable flyStep = new Runnable() {
        @Override
        public void run() {
            if (flyIndex + 1 >= points.size()) {
                finishFlyAnim();
                return;
            }
            PointF from = points.get(flyIndex);
            PointF to = points.get(flyIndex + 1);
            float dx = to.x - from.x, dy = to.y - from.y;
            float len = (float) Math.hypot(dx, dy);
            report(ACTION_RUDDER, new Point(128 + Math.round(dx / len * DEFLECTION), 128 + Math.round(dy / len * DEFLECTION)));
            flyIndex++;
            invalidate();
            postDelayed(this, STEP_MS);
        }
    };

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setColor(Color.YELLOW);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(6);
        dotPaint.setColor(Color.RED);
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    /** Stops a running flight, releases the stick and clears the path. */
    public void finishFlyAnim() {
        removeCallbacks(flyStep);
        if (flyIndex >= 0) {
            report(ACTION_RELEASE, new Point(128, 128));
        }
        flyIndex = -1;
        points.clear();
        path.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                finishFlyAnim();
                points.add(new PointF(x, y));
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                PointF last = points.get(points.size() - 1);
                if (Math.hypot(x - last.x, y - last.y) >= MIN_SPACING) {
                    points.add(new PointF(x, y));
                    path.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (points.size() > 1) {
                    flyIndex = 0;
                    post(flyStep);
                } else {
                    finishFlyAnim();
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, pathPaint);
        if (flyIndex >= 0 && flyIndex < points.size()) {
            PointF p = points.get(flyIndex);
            canvas.drawCircle(p.x, p.y, 16, dotPaint);
        }
    }

    private void report(int action, Point position) {
        if (listener != null) {
            listener.onSteeringWheelChanged(action, position);
        }
    }
}
