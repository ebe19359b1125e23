/*
 * Draws a GL texture into a recordable EGL window surface on a dedicated Looper thread, using a
 * context shared with the caller's so the texture is visible. startEgl starts the thread and waits
 * until its handler exists. It then posts a start message that builds the EGL core and surface and
 * sets up a pass-through flip filter. Other threads post texture ids and frame-available messages,
 * and each drawn frame is stamped with a time derived from a frame counter and the frame rate.
 * stopEgl posts a release and then a quit, and mSyncLock guards the ready, running and handler
 * state these threads share.
 */
package com.alrenia.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.fh.util.Dbug;
import com.martin.ads.vrlib.constant.PanoMode;
import com.martin.ads.vrlib.constant.PanoStatus;
import com.martin.ads.vrlib.filters.base.PassThroughFlipFilter;
import com.martin.ads.vrlib.utils.StatusHelper;
import com.yang.camera.gles.EglCore;
import com.yang.camera.gles.WindowSurface;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareGLSurfaceTexture implements Runnable {
	private static final String TAG = "ShareGLSurfaceTexture";
	private final Object mSyncLock = new Object(); // guards ready/running
	
	/**
	 * A value of 1 turns on back-face culling with clockwise front faces during each draw; any
	 * other value leaves culling off.
	 */
	public int planeMode = 0;
	
	private boolean mReady;
	private boolean mRunning;
	private volatile EglHandler mHandler;
	private EglCore mEglCore;
	private WindowSurface mRecorderInputSurface;
	private SurfaceTexture mSurfaceTexture;
	private int mFrameTextureId;
	/**
	 * Output surface size. Together with the source size below and renderSizeType, it decides
	 * resolvedWidth and resolvedHeight.
	 */
	private int mSurfaceWidth = 1920;
	private int mSurfaceHeight = 1080;
	private int srcWidth = 1280;
	private int srcHeight = 720;
	
	int mFrameRate = 25;
	/**
	 * Drives the presentation timestamps. It starts at 1, so the first frame is stamped one frame
	 * interval in rather than at zero.
	 */
	int mFrameCount = 1;
	
	/**
	 * Incremented on the render thread after each swap, and readable from any thread through
	 * getDrawnFrameCount.
	 */
	private AtomicInteger drawnFrameCount = new AtomicInteger(0);
	private PassThroughFlipFilter screenDrawer;
	/**
	 * Selects the sizing rule in adjustResolve; the default of 7 fills the whole surface.
	 */
	private int renderSizeType = 7;
	
	private int resolvedWidth = 1920;
	private int resolvedHeight = 1080;
	
	private Surface mInputSurface;
	private Context ctx;
	
	private StatusHelper statusHelper;
	
	
	
	/**
	 * This SurfaceTexture is used only by the EGLContext form of handleStartEgl, and only when no
	 * input Surface is set.
	 */
	public ShareGLSurfaceTexture(Context context, SurfaceTexture surfaceTexture, int surfaceWidth, int surfaceHeight) {
		this.ctx = context;
		this.mSurfaceTexture = surfaceTexture;
		this.mSurfaceWidth = surfaceWidth;
		this.mSurfaceHeight = surfaceHeight;
		statusHelper = new StatusHelper(ctx);
		
		
		Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
	}
	
	public ShareGLSurfaceTexture(Context context, Surface inputSurface, int surfaceWidth, int surfaceHeight) {
		this.ctx = context;
		this.mInputSurface = inputSurface;
		this.mSurfaceWidth = surfaceWidth;
		this.mSurfaceHeight = surfaceHeight;
		statusHelper = new StatusHelper(ctx);
		mFrameCount = 1;
		Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
	}
	
	/**
	 * frameRate must be non-zero because computePresentationTimeNsec divides by it.
	 */
	public ShareGLSurfaceTexture(Context context, Surface inputSurface, int surfaceWidth, int surfaceHeight, int
			frameRate) {
		this.ctx = context;
		this.mInputSurface = inputSurface;
		this.mSurfaceWidth = surfaceWidth;
		this.mSurfaceHeight = surfaceHeight;
		this.mFrameRate = frameRate;
		statusHelper = new StatusHelper(ctx);
		mFrameCount = 1;
		Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth + " ,mSurfaceHeight= " + mSurfaceHeight);
	}
	
	/**
	 * Only recomputes resolvedWidth and resolvedHeight. The filter receives sizes only when
	 * initGLComponents runs on the render thread. adjustResolve throws if both the new width and
	 * the source width are zero.
	 */
	public void setSize(int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		setSizeChanged();
	}
	
	/**
	 * Only stored here; it takes effect at the next adjustResolve.
	 */
	public void setVideoSize(int srcWidth, int srcHeight) {
		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;
	}
	
	public void setSizeChanged() {
		adjustResolve();
	}
	
	public boolean isRunning() {
		synchronized (mSyncLock) {
			return mRunning;
		}
	}
	
	public int getDrawnFrameCount() {
		return drawnFrameCount.get();
	}
	
	/**
	 * Creates the handler on this thread's Looper and wakes startEgl. It then loops until MSG_QUIT
	 * and clears the flags, unless a later startEgl has already started a fresh thread.
	 */
	@Override
	public void run() {
		// The handler must be created on this thread, after prepare, so that every message it
		// receives is handled here.
		Looper.prepare();
		final EglHandler handler;
		synchronized (mSyncLock) {
			// mHandler is assigned before mReady is set under the same lock, so startEgl finds a
			// usable handler once its wait ends.
			mHandler = handler = new EglHandler(this);
			mReady = true;
			mSyncLock.notify();
		}
		
		Looper.loop();
		
		
		// MSG_QUIT clears mHandler before the loop returns, so after a normal quit this check
		// returns early. The reset below runs only if the loop ended while this handler was still
		// registered.
		synchronized (mSyncLock) {
			if (mHandler != handler) {
				return;
			}
			mRunning = false;
			mReady = false;
			mHandler = null;
		}
	}
	
	/**
	 * Only one thread runs at a time. While mRunning is set, later calls log and return without
	 * posting another start.
	 */
	public void startEgl() {
		synchronized (mSyncLock) {
			if (mRunning) {
				Dbug.w(TAG, "Encoder thread already running");
				return;
			}
			mRunning = true;
			new Thread(this, "CameraRecorder").start();
			while (!mReady) {
				try {
					// wait releases mSyncLock, which lets run take it and set mReady. An interrupt
					// is logged, and the loop then waits again.
					mSyncLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		// This message carries no object, so the handler passes a null context to handleStartEgl.
		mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_START_EGL));
	}
	
	public void startEgl(EGLContext eglContext) {
		synchronized (mSyncLock) {
			if (mRunning) {
				Dbug.w(TAG, "Encoder thread already running");
				return;
			}
			mRunning = true;
			new Thread(this, "CameraRecorder").start();
			while (!mReady) {
				try {
					mSyncLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
		mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_START_EGL, 0, 0, eglContext));
	}
	
	/**
	 * Releases the EGL surface and quits the render thread.  (Call from non-render thread.)
	 * <p>
	 * Returns immediately; the render thread may not yet be finished.
	 */
	public void stopEgl() {
		EglHandler handler = mHandler;
		if (handler != null) {
			// Both messages run in order on one thread, so the surface and core are released
			// before the Looper stops.
			handler.sendMessage(handler.obtainMessage(EglHandler.MSG_STOP_EGL));
			handler.sendMessage(handler.obtainMessage(EglHandler.MSG_QUIT));
		}
		// We don't know when these will actually finish (or even start).  We don't want to
		// delay the UI thread though, so we return immediately.
		
	}
	
	public void frameAvailable() {
		final EglHandler handler;
		synchronized (mSyncLock) {
			// Frames posted before startEgl has completed, or after the quit, are dropped without
			// notice.
			if (!mReady) {
				return;
			}
			handler = mHandler;
		}
		handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE));
	}
	
	public void forceDraw() {
		EglHandler handler = mHandler;
		if (handler != null) {
			handler.sendEmptyMessage(EglHandler.MSG_FORCE_DRAW);
		}
	}
	
	
	/**
	 * Tells the recorder what texture name to draw from.  (Call from non-render thread.)
	 */
	public void setTextureId(int id) {
		final EglHandler handler;
		synchronized (mSyncLock) {
			// An id sent before startEgl returns is discarded. Ids sent afterwards queue behind
			// the start message, so they apply once the surface exists.
			if (!mReady) {
				return;
			}
			handler = mHandler;
		}
		handler.sendMessage(handler.obtainMessage(EglHandler.MSG_SET_TEXTURE_ID, id,
				0, null));
	}
	
	
	/**
	 * @param renderSizeType how the frame is sized to the surface, see adjustResolve()
	 */
	public void setRenderSizeType(int renderSizeType) {
		// Only stored here; the filter sees it the next time alignRenderingAreaWithTexture runs.
		this.renderSizeType = renderSizeType;
	}
	
	
	/**
	 * Handles frame updates.  (Runs on encoder thread.)
	 */
	private void handleForceDraw() {
		// Advances the same frame counter as handleFrameAvailable, so each forced draw shifts
		// later timestamps by one interval.
		if (mRecorderInputSurface == null || screenDrawer == null) {
			return;
		}
		mRecorderInputSurface.makeCurrent();
		
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		if (planeMode == 1) {
			GLES20.glFrontFace(GLES20.GL_CW);
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
		} else {
			GLES20.glFrontFace(GLES20.GL_CW);
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}
		
		screenDrawer.onDrawFrame(mFrameTextureId);
		
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		mRecorderInputSurface.setPresentationTime(computePresentationTimeNsec(mFrameCount++));
		mRecorderInputSurface.swapBuffers();
		
		
		drawnFrameCount.incrementAndGet();
		
	}
	
	private void handleStartEgl() {
		Dbug.i(TAG, "handleStartRecording ");
		if (mInputSurface == null) {
			return;
		}
		// Shares with whichever context is current on the thread running this method.
		EGLContext eglCtx = EGL14.eglGetCurrentContext();
		
		//create new LocalGLContext and egl surface, internal EGL and create shared context
		mEglCore = new EglCore(eglCtx, EglCore.FLAG_RECORDABLE);
		mRecorderInputSurface = new WindowSurface(mEglCore, mInputSurface, true);
		mRecorderInputSurface.makeCurrent();
		
		initGLComponents();
		
	}
	
	private void handleStartEgl(EGLContext eglContext) {
		Dbug.i(TAG, "handleStartRecording ");
		// If neither an input Surface nor a SurfaceTexture is set, no EGL surface is created, and
		// later draws return early because mRecorderInputSurface stays null.
		if (mInputSurface != null) {
			
			//create new LocalGLContext and egl surface, internal EGL and create shared context
			mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
			mRecorderInputSurface = new WindowSurface(mEglCore, mInputSurface, true);
			mRecorderInputSurface.makeCurrent();
		} else if (mSurfaceTexture != null) {
			mEglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE);
			mRecorderInputSurface = new WindowSurface(mEglCore, mSurfaceTexture);
			mRecorderInputSurface.makeCurrent();
		}
		initGLComponents();
		
	}
	
	private void handleStopEgl() {
		Dbug.i(TAG, "handleStopRecording");
		releaseEgl();
		
	}
	
	
	/**
	 * The window surface is released before the core that created it. Both fields are nulled, so a
	 * repeat call does nothing.
	 */
	private void releaseEgl() {
		if (mRecorderInputSurface != null) {
			mRecorderInputSurface.release();
			mRecorderInputSurface = null;
			
		}
		if (mEglCore != null) {
			mEglCore.release();
			mEglCore = null;
		}
	}
	
	/**
	 * Runs on the render thread right after the surface is made current, and rebuilds the filter
	 * on every start.
	 */
	protected void initGLComponents() {
		initFilter();
		screenDrawer.init();
		alignRenderingAreaWithTexture();
		screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
		
		screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
	}
	
	public void initFilter() {
		statusHelper.setPanoStatus(PanoStatus.IDLE);
		statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
		statusHelper.setPanoInteractiveMode(PanoMode.TOUCH);
		screenDrawer = new PassThroughFlipFilter(statusHelper);
	}
	
	/**
	 * If both widths are zero this throws; if only one is zero, the previous resolved size is
	 * kept. Type 9 on a 1080x1920 surface with a 1280x720 source takes the taller-than-wide
	 * branch: width 1080 and height 1080 * 0.5625 = 607.5, truncated to 607.
	 */
	private void adjustResolve() {
		if (mSurfaceWidth == 0 && srcWidth == 0) {
			Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 && videoWidth == 0");
			throw new RuntimeException();
		}
		if (mSurfaceWidth == 0 || srcWidth == 0) {
			Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 || videoWidth == 0");
			return;
		}
		if (renderSizeType == 9) {
			
			if (mSurfaceHeight > mSurfaceWidth) {
				resolvedWidth = mSurfaceWidth;
				resolvedHeight = (int) (resolvedWidth * ((double) srcHeight / (double)
						srcWidth));
			} else {
				resolvedWidth = (int) (mSurfaceHeight * ((double) srcWidth / (double)
						srcHeight));
				resolvedHeight = mSurfaceHeight;
			}
		} else if (renderSizeType == 8) { //高全屏
			if (mSurfaceHeight > mSurfaceWidth) {
				resolvedHeight = mSurfaceHeight;
				resolvedWidth = (int) (resolvedHeight / ((double) srcWidth / (double)
						srcHeight));
			} else {
				resolvedWidth = mSurfaceWidth;
				resolvedHeight = (int) (resolvedWidth / ((double) srcWidth / (double)
						srcHeight));
			}
		} else if (renderSizeType == 7) {//全屏
			resolvedWidth = mSurfaceWidth;
			resolvedHeight = mSurfaceHeight;
		} else if (renderSizeType == 6) {//原始大小
			resolvedWidth = srcWidth;
			resolvedHeight = srcHeight;
		} else {
			resolvedWidth = mSurfaceWidth;
			resolvedHeight = mSurfaceHeight;
		}
		
		Dbug.i(TAG, "ShareGLSurfaceTexture-resolvedWidth = " + resolvedWidth + " ,resolvedHeight= "
				+ resolvedHeight + " ,renderSizeType= " + renderSizeType);
		Dbug.i(TAG, "ShareGLSurfaceTexture-srcWidth = " + this.srcWidth + " ,srcHeight= " + this.srcHeight);
		Dbug.i(TAG, "ShareGLSurfaceTexture-mSurfaceWidth = " + this.mSurfaceWidth + " ,mSurfaceHeight= "
				+ this.mSurfaceHeight);
	}
	
	private void alignRenderingAreaWithTexture() {
		adjustResolve();
		screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
		screenDrawer.setRenderType(renderSizeType);
		screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
		Dbug.i(TAG, "resolvedWidth=" + resolvedWidth + " ,resolvedHeight=" + resolvedHeight
				+ " ,mSurfaceWidth=" + mSurfaceWidth + " ,mSurfaceHeight=" + mSurfaceHeight + " ," +
				"renderSizeType=" + renderSizeType);
	}
	
	private void handleSetTexture(int id) {
		mFrameTextureId = id;
	}
	
	/**
	 * Handles frame updates.  (Runs on encoder thread.)
	 */
	private void handleFrameAvailable() {
		// mRecorderInputSurface is null before start and after release, so no draw happens then.
		if (mRecorderInputSurface == null) {
			return;
		}
		
		mRecorderInputSurface.makeCurrent();
		
		if (screenDrawer == null) {
			return;
		}
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		
		if (planeMode == 1) {
			GLES20.glFrontFace(GLES20.GL_CW);
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
		} else {
			GLES20.glFrontFace(GLES20.GL_CW);
			GLES20.glDisable(GLES20.GL_CULL_FACE);
		}
		// mFrameTextureId stays 0 until a MSG_SET_TEXTURE_ID has been handled.
		screenDrawer.onDrawFrame(mFrameTextureId);
		
		// Culling is switched off after each draw so it does not carry over into later GL work on
		// this context.
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		mRecorderInputSurface.setPresentationTime(computePresentationTimeNsec(mFrameCount++));
		mRecorderInputSurface.swapBuffers();
		
		drawnFrameCount.incrementAndGet();
	}
	
	/**
	 * frameCount is widened to long before the multiply, so the product cannot overflow int. At 25
	 * fps, frame 1 is 40,000,000 ns and frame 50 is 2,000,000,000 ns.
	 */
	private long computePresentationTimeNsec(int frameCount) {
		final long ONE_BILLION = 1000000000;
		return frameCount * ONE_BILLION / mFrameRate;
	}
	
	
	/**
	 * Handler for EncoderThread.  Used for messages sent from the UI thread (or whatever
	 * is driving the encoder) to the encoder thread.
	 * <p>
	 * The object is created on the encoder thread.
	 */
	class EglHandler extends Handler {
		static final int MSG_START_EGL = 0;
		static final int MSG_STOP_EGL = 1;
		static final int MSG_QUIT = 2;
		static final int MSG_SET_TEXTURE_ID = 3;
		static final int MSG_FRAME_AVAILABLE = 4;
		static final int MSG_FORCE_DRAW = 5;
		
		// This shouldn't need to be a weak ref, since we'll go away when the Looper quits,
		// but no real harm in it.
		private WeakReference<ShareGLSurfaceTexture> mWeakEncoder;
		
		public EglHandler(ShareGLSurfaceTexture encoder) {
			mWeakEncoder = new WeakReference<ShareGLSurfaceTexture>(encoder);
		}
		
		@Override  // runs on encoder thread
		public void handleMessage(Message msg) {
			int what = msg.what;
			
			ShareGLSurfaceTexture encoder = mWeakEncoder.get();
			if (encoder == null) {
				Dbug.w(TAG, "EglHandler.handleMessage: encoder is null");
				return;
			}
			// Only MSG_START_EGL reads the message object, as the shared EGL context.
			Object ctx = msg.obj;
			switch (what) {
				case MSG_START_EGL:
					encoder.handleStartEgl((EGLContext) ctx);
					break;
				case MSG_STOP_EGL:
					encoder.handleStopEgl();
					break;
				case MSG_QUIT:
					// The flags are reset under the lock as the Looper quits, so a startEgl from
					// now on starts a fresh thread and waits for its handler.
					Looper.myLooper().quit();
					synchronized (mSyncLock) {
						mRunning = false;
						mReady = false;
						mHandler = null;
					}
					break;
				case MSG_SET_TEXTURE_ID:
					// The texture id travels in arg1.
					encoder.handleSetTexture(msg.arg1);
					break;
				case MSG_FRAME_AVAILABLE:
					encoder.handleFrameAvailable();
					break;
				case MSG_FORCE_DRAW:
					encoder.handleForceDraw();
				default:
					break;
			}
			
		}
	}
	
}
