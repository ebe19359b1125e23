package com.alrenia.widget.media;

import android.view.View;

/**
 * Measures a video view from the space offered and the aspect ratio code: 0 fits the video inside
 * the space, 1 fills the space (cropping the video), 2 uses the video size (at most the space), 3
 * takes the whole space. Until the video size is known the whole space is used.
 */
public class MeasureHelper {

    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mVideoRotationDegree;
    private int mMeasuredWidth;
    private int mMeasuredHeight;
    private int mCurrentAspectRatio = 0;

    /**
     * The view measures itself through doMeasure, so no reference to it is kept.
     */
    public MeasureHelper(View view) {
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
    }

    public void setVideoRotation(int videoRotationDegree) {
        mVideoRotationDegree = videoRotationDegree;
    }

    public void setAspectRatio(int aspectRatio) {
        mCurrentAspectRatio = aspectRatio;
    }

    public int getAspectRatio() {
        return mCurrentAspectRatio;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A view turned a quarter lies across the space, so it measures against the swapped sides.
        if (mVideoRotationDegree == 90 || mVideoRotationDegree == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        int videoWidth = mVideoWidth;
        if (mVideoSarNum > 0 && mVideoSarDen > 0) {
            videoWidth = videoWidth * mVideoSarNum / mVideoSarDen;
        }
        if (mCurrentAspectRatio == 3 || videoWidth <= 0 || mVideoHeight <= 0 || width <= 0 || height <= 0) {
            mMeasuredWidth = width;
            mMeasuredHeight = height;
            return;
        }
        float videoAspect = (float) videoWidth / mVideoHeight;
        if (mCurrentAspectRatio == 2 && videoWidth <= width && mVideoHeight <= height) {
            mMeasuredWidth = videoWidth;
            mMeasuredHeight = mVideoHeight;
            return;
        }
        // Fitting matches the side along which the video is relatively longer; filling the other.
        boolean videoWider = videoAspect > (float) width / height;
        if (videoWider != (mCurrentAspectRatio == 1)) {
            mMeasuredWidth = width;
            mMeasuredHeight = (int) (width / videoAspect);
        } else {
            mMeasuredHeight = height;
            mMeasuredWidth = (int) (height * videoAspect);
        }
    }
}
