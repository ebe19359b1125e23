/*
 * Draws a toggle switch on a CompoundButton, so tapping and checked state come from the base
 * class. Colours come from XML attributes with fallbacks, the size defaults to 50 by 30 dp, and
 * onDraw paints a pill-shaped track in the on or off colour. Then it paints a round thumb sitting
 * at the right end when checked and the left end when not.
 */
package com.alrenia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.alrenia.rxdrone.R;

/**
 * Toggle switch: a rounded track (kswTintColor when on, kswBackColor when off) with a round thumb
 * (kswThumbColor) at the right end when checked and at the left when not. A tap toggles it like any
 * CompoundButton.
 */
public class SwitchButton extends CompoundButton {
    private static final int DEFAULT_WIDTH_DP = 50;
    private static final int DEFAULT_HEIGHT_DP = 30;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private int mTintColor;
    private int mBackColor;
    private int mThumbColor;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each colour falls back to its default when the attribute is absent; the TypedArray is
        // recycled once read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        mTintColor = ta.getColor(R.styleable.SwitchButton_kswTintColor, Color.rgb(0x33, 0x99, 0xff));
        mBackColor = ta.getColor(R.styleable.SwitchButton_kswBackColor, Color.rgb(0xcc, 0xcc, 0xcc));
        mThumbColor = ta.getColor(R.styleable.SwitchButton_kswThumbColor, Color.WHITE);
        ta.recycle();
        setClickable(true);
        // The drawing is the whole widget: no button drawable and no text.
        setButtonDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the wish is 100 by 60 px; resolveSize keeps that unless the parent's spec
        // fixes the size or caps it lower.
        int width = resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec);
        int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the content height makes both track ends semicircles, for example height 60 gives
        // radius 30.
        float radius = height / 2;
        mTrack.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
        mPaint.setColor(isChecked() ? mTintColor : mBackColor);
        if (!isEnabled()) {
            // Only the track is dimmed: the next setColor also sets alpha, so the thumb keeps its
            // own colour's alpha.
            mPaint.setAlpha(0x80);
        }
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        // For height 60 the thumb radius is 30 - 6 = 24, leaving a 6 px band of track around it.
        float margin = height / 10;
        // One radius in from the track's end puts the thumb concentric with that round end.
        float cx = isChecked() ? mTrack.right - radius : mTrack.left + radius;
        mPaint.setColor(mThumbColor);
        canvas.drawCircle(cx, mTrack.centerY(), radius - margin, mPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws so the thumb jumps to the other end; nothing animates it.
        super.setChecked(checked);
        invalidate();
    }
}
