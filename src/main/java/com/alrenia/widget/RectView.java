/*
 * Draws detection frames over an image: callers pass one rectangle, a list or an array through the
 * setValue overloads, which store them in mRect and mRects, rebuild the corner-mark array while
 * isLines is set and call invalidate. onDraw then picks one rendering from that shared state. A
 * frame with left and right both 0 draws nothing visible; otherwise isLines draws eight short
 * corner strokes, isPalm outlines mRect alone, and the remaining case outlines every rect in
 * mRects. setVR and setLines change how later setValue calls build that state, so they should be
 * called before it.
 */
package com.alrenia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RectView extends AppCompatImageView {

    /**
     * Primary frame; it drives the empty check, the corner marks and the label position. The list
     * and array overloads may make it the caller's own first Rect rather than a copy, so clean()
     * and getShow() then zero that caller object too.
     */
    Rect mRect = new Rect();
    private Paint mPaint;
    private String mColor;
    public String text;
    private boolean isPalm;
    /**
     * Segments for Canvas.drawLines, four floats per segment (x0, y0, x1, y1), so 32 floats give
     * eight strokes, two per corner.
     */
    private float[] points = { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rectangles outlined when neither isLines nor isPalm is set; it holds the caller's list or an
     * array view, not a copy.
     */
    List<Rect> mRects = new ArrayList<>();
    private Rect[] sRect;
    private boolean isVR = false;
    private boolean isShowp = false;
    private boolean isShowf = false;
    private boolean isLines = true;
    private boolean clearL = false;
    private float screenWidth, screenHeight;

    public RectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }



    public RectView(Context context) {
        super(context);
        init();
    }

    /**
     * Single paint shared by frames, corner marks and label: a green 8 px stroke with 40 px text
     * until a setValue overload recolours it.
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setColor(0xff00ff00);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        mPaint.setTextSize(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // A frame counts as empty when both its left and right edges are 0, which clean(),
        // getShow() and the empty-input branches of setValue produce; a zero-width frame at x=0
        // also lands here.
        if (mRect.right == 0 && mRect.left == 0){
            // nothing to show: clear a single pixel instead of drawing a frame
            Paint mPaint = new Paint();
            mPaint.setAlpha(0);
            mPaint.setColor(Color.TRANSPARENT);
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawCircle(1f, 1f, 1f, mPaint);
        }else if(isLines) {
            canvas.drawLines(points, mPaint);
        }else if (isPalm){
            canvas.drawRect(mRect, mPaint);
        }else {
            for (int i = 0 ; i < mRects.size(); i++){
                canvas.drawRect(mRects.get(i),mPaint);
            }
        }

        // The label's baseline sits at the frame's top-right corner in the frame's colour; it is
        // drawn even for an empty frame, at (0,0).
        if (null != text) {
            canvas.drawText(text, mRect.right, mRect.top, mPaint);
        }


    }


    /**
     * Single-rect path: forces red, copies the values into mRect so the caller's Rect is not kept,
     * and selects the isPalm rendering for when isLines is off.
     */
    public void setValue(Rect rect) {
        isPalm = true;
        mPaint.setColor(Color.RED);
        // In isVR mode x is halved and a quarter of the height is trimmed from top and bottom:
        // rect (100,200,300,600) gives drift 100 and mRect (50,300,150,500).
        if (isVR){
            int drift = (rect.bottom - rect.top) / 4;
            mRect.set(rect.left / 2 ,rect.top + drift, rect.right / 2, rect.bottom - drift);
        }else {
            mRect.set(rect);
        }
        // Marks are only rebuilt while isLines is on; each stroke is 20 px and points inward, e.g.
        // the top-right corner gets one stroke down to top+20 and one left to right-20.
        if (isLines){
            // corner marks: two short strokes at each corner of mRect
            points = new float[]{mRect.right,mRect.top,mRect.right,mRect.top+20 ,
                                 mRect.right,mRect.top,mRect.right-20,mRect.top,

                                 mRect.right,mRect.bottom,mRect.right,mRect.bottom-20,
                                 mRect.right,mRect.bottom,mRect.right-20,mRect.bottom,

                                 mRect.left,mRect.top,mRect.left,mRect.top+20,
                                 mRect.left,mRect.top,mRect.left+20,mRect.top,

                                 mRect.left,mRect.bottom,mRect.left,mRect.bottom-20,
                                 mRect.left,mRect.bottom,mRect.left+20,mRect.bottom};
        }

        invalidate();
    }

    /**
     * List path: color must be non-null; only "G" and "R" change the paint, and any other code
     * keeps the current colour. An empty list zeroes mRect, which onDraw treats as nothing to
     * show.
     */
    public void setValue(List<Rect> toRect, String color) {
        isPalm = false;
        if (!color.isEmpty()) {
            mColor = color;
            setColor();
        }
        if (toRect.size() > 0) {
            // In isVR mode only the first rect's x values are halved, with no vertical trim, and
            // copied into mRect; otherwise mRect becomes the list's first Rect itself. mRects
            // keeps the whole list unscaled either way.
            if (isVR){
                mRects = toRect;
                mRect.set(toRect.get(0).left / 2 , toRect.get(0).top, toRect.get(0).right / 2, toRect.get(0).bottom);
            }else {
                mRects = toRect;
                mRect = toRect.get(0);
            }
        } else {
            mRect.set(0, 0, 0, 0);
        }
        if (isLines){
            points = new float[]{mRect.right,mRect.top,mRect.right,mRect.top+20 ,
                    mRect.right,mRect.top,mRect.right-20,mRect.top,

                    mRect.right,mRect.bottom,mRect.right,mRect.bottom-20,
                    mRect.right,mRect.bottom,mRect.right-20,mRect.bottom,

                    mRect.left,mRect.top,mRect.left,mRect.top+20,
                    mRect.left,mRect.top,mRect.left+20,mRect.top,

                    mRect.left,mRect.bottom,mRect.left,mRect.bottom-20,
                    mRect.left,mRect.bottom,mRect.left+20,mRect.bottom};
        }
        invalidate();
    }

    /**
     * Array path: same colour and empty handling as the list overload but with no isVR scaling;
     * mRects becomes a fixed-size view backed by the caller's array and mRect its first element.
     */
    public void setValue(Rect[] sdRect, String color) {
        isPalm = false;
        if (!color.isEmpty()) {
            mColor = color;
            setColorr();
        }
        if (sdRect.length > 0) {
            sRect = sdRect;
            mRects = Arrays.asList(sdRect);
            mRect = sdRect[0];
        } else {
            mRect.set(0, 0, 0, 0);
        }
        if (isLines){
            points = new float[]{mRect.right,mRect.top,mRect.right,mRect.top+20 ,
                    mRect.right,mRect.top,mRect.right-20,mRect.top,

                    mRect.right,mRect.bottom,mRect.right,mRect.bottom-20,
                    mRect.right,mRect.bottom,mRect.right-20,mRect.bottom,

                    mRect.left,mRect.top,mRect.left,mRect.top+20,
                    mRect.left,mRect.top,mRect.left+20,mRect.top,

                    mRect.left,mRect.bottom,mRect.left,mRect.bottom-20,
                    mRect.left,mRect.bottom,mRect.left+20,mRect.bottom};
        }
        invalidate();
    }

    /**
     * Maps the stored code to a paint colour; unknown codes leave the paint unchanged.
     */
    private void setColor() {
        if (mColor.equals("G"))
            mPaint.setColor(Color.GREEN);
        else if (mColor.equals("R"))
            mPaint.setColor(Color.RED);
    }

    /**
     * Same mapping as setColor, checked in the opposite order.
     */
    private void setColorr() {
        if (mColor.equals("R"))
            mPaint.setColor(Color.RED);
        else if (mColor.equals("G"))
            mPaint.setColor(Color.GREEN);
    }

    /**
     * Stores the isVR flag read by setValue and the screen size used by drawVrRect; sw is unboxed,
     * so it must not be null.
     */
    public void setVR(boolean is,Float sw,float sh){
        isVR = is;
        screenWidth = sw;
        screenHeight = sh;
    }

    /**
     * Builds corner marks for r shifted right by half the screen width, e.g. left 100 on a
     * 1920-wide screen becomes 1060; it overwrites the points field and returns that same array.
     */
    private float[] drawVrRect(Rect r){
        Rect mr = new Rect(
                (int) (r.left + screenWidth / 2),
                r.top,
                (int) (r.right + screenWidth / 2),
                r.bottom
        );
        float right = mr.right;
        float top = mr.top;
        float bottom = mr.bottom;
        float left = mr.left;
        points = new float[]{
                right,top,right,top+20 ,
                right,top,right-20,top,

                right,bottom,right,bottom-20,
                right,bottom,right-20,bottom,

                left,top,left,top+20,
                left,top,left+20,top,

                left,bottom,left,bottom-20,
                left,bottom,left+20,bottom

        };

        return points;
    }

    /**
     * Empties the frame and schedules a redraw; with isLines on, the marks collapse around (0,0),
     * but onDraw skips them because the frame is empty.
     */
    public void clean(){
        mRect.set(0,0,0,0);
        if (isLines){
            points = new float[]{mRect.right,mRect.top,mRect.right,mRect.top+20 ,
                    mRect.right,mRect.top,mRect.right-20,mRect.top,

                    mRect.right,mRect.bottom,mRect.right,mRect.bottom-20,
                    mRect.right,mRect.bottom,mRect.right-20,mRect.bottom,

                    mRect.left,mRect.top,mRect.left,mRect.top+20,
                    mRect.left,mRect.top,mRect.left+20,mRect.top,

                    mRect.left,mRect.bottom,mRect.left,mRect.bottom-20,
                    mRect.left,mRect.bottom,mRect.left+20,mRect.bottom};
        }
        invalidate();
    }

    public void setShowf(boolean show) {
        isShowf = show;
    }

    public void setShowp(boolean show) {
        isShowp = show;
    }

    /**
     * Zeroes the frame unless setShowp(true) was called, refreshes the marks and always returns
     * true; it does not invalidate, so the change shows only on the next redraw triggered
     * elsewhere.
     */
    public boolean getShow(){
        if (!isShowp){
            mRect.bottom = 0;
            mRect.top = 0;
            mRect.left = 0;
            mRect.right = 0;
        }
        if (isLines){
            points = new float[]{mRect.right,mRect.top,mRect.right,mRect.top+20 ,
                    mRect.right,mRect.top,mRect.right-20,mRect.top,

                    mRect.right,mRect.bottom,mRect.right,mRect.bottom-20,
                    mRect.right,mRect.bottom,mRect.right-20,mRect.bottom,

                    mRect.left,mRect.top,mRect.left,mRect.top+20,
                    mRect.left,mRect.top,mRect.left+20,mRect.top,

                    mRect.left,mRect.bottom,mRect.left,mRect.bottom-20,
                    mRect.left,mRect.bottom,mRect.left+20,mRect.bottom};
        }
        return true;
    }

    /**
     * Chooses corner marks over rectangles for later draws; points are only rebuilt while this is
     * on, so turning it on after setValue reuses whatever marks were last built.
     */
    public void setLines(boolean islines) {
        isLines = islines;
    }

    public void clearLines(boolean clear) {
        clearL = clear;
    }
}
