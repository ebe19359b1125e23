package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alrenia.rxdrone.R;

/**
 * SeekBar laid out vertically. seekBarRotation CW270 (default) has the maximum at the top, CW90 at
 * the bottom.
 */
public class VerticalSeekBar extends SeekBar {
    private static final int ROTATION_CW90 = 90;
    private int mRotation;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalSeekBar);
        mRotation = ta.getInt(R.styleable.VerticalSeekBar_seekBarRotation, 270);
        ta.recycle();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured as a horizontal bar with width and height swapped.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (mRotation == ROTATION_CW90) {
            canvas.rotate(90);
            canvas.translate(0, -getWidth());
        } else {
            canvas.rotate(-90);
            canvas.translate(-getHeight(), 0);
        }
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb of the rotated bar is placed from the swapped size, so it is applied again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
