package com.daldanex.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Play button of a song row that turns like a record while the song plays.
 */
public class MusicButton extends ImageView {
    private static final long TURN_DURATION_MS = 3000;
    private ObjectAnimator mAnimator;

    public MusicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Size the list measured for the button; it turns about the centre of it.
     */
    public void setViewWidthAndHeight(int width, int height) {
        // 0 until the list has drawn a row; the view's own centre is used meanwhile.
        if (width > 0 && height > 0) {
            setPivotX(width / 2f);
            setPivotY(height / 2f);
        }
    }

    public void playMusic() {
        if (mAnimator == null) {
            mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            mAnimator.setDuration(TURN_DURATION_MS);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        if (!mAnimator.isRunning()) {
            mAnimator.start();
        }
    }

    public void stopMusic() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        setRotation(0f);
    }
}
