package com.alrenia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrenia.widget.media.BitmapSurfaceTexture;
import com.alrenia.widget.media.GLTextureRenderView;
import com.alrenia.widget.media.IMediaController;
import com.alrenia.widget.media.IMediaGles;
import com.alrenia.widget.media.IRenderView;
import com.alrenia.widget.media.RecordingCallback;
import com.fh.util.Dbug;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view of the HD control screen and of the player screen: a GLTextureRenderView in a
 * FrameLayout. A URI plays through the IJK player into the render view's GL renderer; the Wi-Fi
 * and BLE streams arrive as decoded frames and are drawn with drawBitmap. Zoom, filters, VR mode,
 * screenshots (take) and the texture for recording all go to the renderer the render view holds.
 */
public class IjkVideoView extends FrameLayout {

    private static final String TAG = "IjkVideoView";

    /**
     * Set before the HD screen opens: true when the stream is drawn from decoded bitmaps (BLE, the
     * QZ board, JieLi with image stabilisation) instead of the player's surface.
     */
    public static boolean isBitmapShow = false;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private Uri mUri;
    private IMediaPlayer mMediaPlayer;
    private GLTextureRenderView mRenderView;
    private boolean mBitmapRender;
    private IRenderView.ISurfaceHolder mSurfaceHolder;
    private SurfaceHolder.Callback mSurfaceHolderCallback;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaController mMediaController;
    private int mSeekWhenPrepared;
    private boolean mRealtime;
    // ms between the frames handed to the bitmap renderer, for their presentation times
    private int mPerFrameTime = 1000 / 30;
    private int mFrameCount;
    private int mAspectRatio;
    private int mGLWidth;
    private int mGLHeight;

    public IjkVideoView(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    private void initVideoView(Context context) {
        setRenderView(new GLTextureRenderView(context, isBitmapShow), isBitmapShow);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void setRenderView(GLTextureRenderView renderView, boolean bitmapRender) {
        if (mRenderView != null) {
            stopRunning(true);
            mRenderView.removeRenderCallback(mSHCallback);
            removeView(mRenderView);
            mSurfaceHolder = null;
            renderView.setAspectRatio(mAspectRatio);
        }
        mRenderView = renderView;
        mBitmapRender = bitmapRender;
        addView(renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        renderView.addRenderCallback(mSHCallback);
    }

    private final IRenderView.IRenderCallback mSHCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            if (holder.getRenderView() != mRenderView) {
                return;
            }
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                holder.bindToMediaPlayer(mMediaPlayer);
            } else {
                openVideo();
            }
            startBitmapRenderer();
            if (mSurfaceHolderCallback != null) {
                mSurfaceHolderCallback.surfaceCreated(holder.getSurfaceHolder());
            }
        }

        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int width, int height) {
            if (holder.getRenderView() != mRenderView) {
                return;
            }
            if (mSurfaceHolderCallback != null) {
                mSurfaceHolderCallback.surfaceChanged(holder.getSurfaceHolder(), format, width, height);
            }
        }

        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            if (holder.getRenderView() != mRenderView) {
                return;
            }
            // The bitmap renderer's window is gone; the next surface gets a new one.
            stopRunning(true);
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(null);
            }
            mSurfaceHolder = null;
            if (mSurfaceHolderCallback != null) {
                mSurfaceHolderCallback.surfaceDestroyed(holder.getSurfaceHolder());
            }
        }
    };

    public void setmSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        mSurfaceHolderCallback = callback;
    }

    public void setVideoURI(Uri uri) {
        // A file from the album always plays through the player's surface, whatever the last live
        // stream was drawn with.
        if (!mRealtime && mBitmapRender) {
            setRenderView(new GLTextureRenderView(getContext(), false), false);
        }
        mUri = uri;
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    /**
     * Opens the player once both the URI and the surface are there; each of them calls it.
     */
    private void openVideo() {
        if (mUri == null || mSurfaceHolder == null) {
            return;
        }
        release(false);
        try {
            mMediaPlayer = new IjkMediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setDataSource(getContext(), mUri);
            mSurfaceHolder.bindToMediaPlayer(mMediaPlayer);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Dbug.w(TAG, "Unable to open content: " + mUri + " " + e.getMessage());
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mMediaPlayer, 1, 0);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            mRenderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mSeekWhenPrepared != 0) {
                seekTo(mSeekWhenPrepared);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Dbug.e(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mp, what, extra);
            }
            return true;
        }
    };

    /**
     * The controller is enabled once the stream shows: the player is prepared or the first decoded
     * frame is drawn.
     */
    public void setMediaController(IMediaController controller) {
        mMediaController = controller;
        if (controller != null) {
            controller.setEnabled(isInPlaybackState());
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * A live stream can be neither paused nor sought.
     */
    public void setRealtime(boolean realtime) {
        mRealtime = realtime;
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return !mRealtime;
    }

    public boolean canSeekBackward() {
        return !mRealtime;
    }

    public boolean canSeekForward() {
        return !mRealtime;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    /**
     * There is no background player in this app, so playback ends with the view.
     */
    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    /**
     * Keeps the player going without a picture.
     */
    public void enterBackground() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
    }

    /**
     * Ends what enterBackground left playing.
     */
    public void stopBackgroundPlay() {
        release(true);
    }

    /**
     * Stops what draws into the view: the bitmap renderer's GL thread (drawBitmap starts it again)
     * and, unless keepPlayer, the player. A video renderer is replaced when the next player binds.
     */
    public void stopRunning(boolean keepPlayer) {
        IMediaGles renderer = mRenderView.getVideoTextureRenderer();
        if (renderer instanceof BitmapSurfaceTexture) {
            ((BitmapSurfaceTexture) renderer).stopEgl();
        }
        if (!keepPlayer) {
            stopPlayback();
        }
    }

    /**
     * Frames per second of the stream drawn with drawBitmap; 0 (not known yet) keeps the last one.
     */
    public void setFrameRate(int frameRate) {
        if (frameRate > 0) {
            mPerFrameTime = 1000 / frameRate;
        }
    }

    /**
     * Starts the bitmap renderer's GL thread if it is not running; the renderer must have GL set
     * up before its sizes are changed.
     */
    private void startBitmapRenderer() {
        IMediaGles renderer = mRenderView.getVideoTextureRenderer();
        if (renderer instanceof BitmapSurfaceTexture && !((BitmapSurfaceTexture) renderer).isRunning()) {
            mFrameCount = 0;
            ((BitmapSurfaceTexture) renderer).startEgl();
        }
    }

    /**
     * Draws one decoded frame; a renderer stopped by stopRunning starts again here.
     */
    public void drawBitmap(Bitmap bitmap) {
        startBitmapRenderer();
        IMediaGles renderer = mRenderView.getVideoTextureRenderer();
        if (renderer instanceof BitmapSurfaceTexture) {
            ((BitmapSurfaceTexture) renderer).frameAvailable(mPerFrameTime, ++mFrameCount, bitmap);
            if (mFrameCount == 1 && mMediaController != null) {
                mMediaController.setEnabled(true);
            }
        }
    }

    /**
     * The next drawn frame goes to the record callback's onBuffer.
     */
    public void take() {
        mRenderView.take();
    }

    public void setRecordCallback(RecordingCallback callback, boolean replace) {
        mRenderView.setRenderCallback(callback, replace);
    }

    public IMediaGles getVideoTextureRenderer() {
        return mRenderView.getVideoTextureRenderer();
    }

    public int getSurfaceWidth() {
        return mRenderView.getSurfaceWidth();
    }

    public int getSurfaceHeight() {
        return mRenderView.getSurfaceHeight();
    }

    public void setVideoDstSize(int width, int height) {
        mRenderView.setDstSize(width, height);
    }

    /**
     * The surface's new size, as handed to the screen's surfaceChanged.
     */
    public void setVideoSize(int width, int height) {
        mRenderView.setVSize(width, height);
    }

    public void setSizeChanged() {
        mRenderView.setSizeChanged();
    }

    public void initGLSize(int width, int height) {
        mRenderView.initGLSize(width, height);
    }

    /**
     * Size of the stream's frames. The renderer lays out again when it changes.
     */
    public void setGLSize(int width, int height) {
        mRenderView.setGLSize(width, height);
        if (width != mGLWidth || height != mGLHeight) {
            mGLWidth = width;
            mGLHeight = height;
            mRenderView.setSizeChanged();
        }
    }

    /**
     * 0 fits the video in the view, 3 fills the view; the renderer lays out again when it changes.
     */
    public void setAspectRatio(int aspectRatio) {
        mRenderView.setAspectRatio(aspectRatio);
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            mRenderView.setSizeChanged();
        }
    }

    public void setFilter(int filterNumber) {
        mRenderView.setFilter(filterNumber);
    }

    public void setMode(int mode) {
        mRenderView.setMode(mode);
    }

    /**
     * 1 shows the picture twice side by side (VR headset).
     */
    public void setScreenMode(int mode) {
        mRenderView.setScreenMode(mode);
    }

    public void setScreenRenderType(int type) {
        mRenderView.setScreenRenderType(type);
    }

    public void setRotationMode(int degrees) {
        mRenderView.setRotationMode(degrees);
    }

    public void setRS(float angle, float scale, float x, float y) {
        mRenderView.setRAS(angle, scale, x, y);
    }

    /**
     * Scales the whole view about its pivot.
     */
    public void setSize(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }

    /**
     * Sets the pivot the view scales and turns about.
     */
    public void setXY(float x, float y) {
        setPivotX(x);
        setPivotY(y);
    }
}
