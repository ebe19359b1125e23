/*
 * Renders incoming frames onto a window surface built from a SurfaceTexture, on a dedicated GL
 * thread, and can read pixels back or hand the rendered texture to a callback. startEgl spawns the
 * thread, and run() creates an EglHandler on that thread's own Looper. Every frameAvailable
 * overload, setTextureId and stopEgl only post messages to that handler, so all EGL and GLES work
 * happens on that one thread. Bitmap frames pass through a filter chain into an FBO, and a flip
 * pass then draws the FBO texture to the surface; other frame types are drawn straight with simple
 * rect drawers. Setters for size, mode and filter either change state read on the next draw or
 * queue pre-draw tasks on a filter group that exists only after the start message is handled.
 */
package com.alrenia.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.fh.util.Dbug;
import com.martin.ads.vrlib.constant.PanoMode;
import com.martin.ads.vrlib.constant.PanoStatus;
import com.martin.ads.vrlib.filters.advanced.FilterFactory;
import com.martin.ads.vrlib.filters.advanced.FilterType;
import com.martin.ads.vrlib.filters.base.AbsFilter;
import com.martin.ads.vrlib.filters.base.FBO;
import com.martin.ads.vrlib.filters.base.FilterGroup;
import com.martin.ads.vrlib.filters.base.Image2DFilter;
import com.martin.ads.vrlib.filters.base.OrthoFilter;
import com.martin.ads.vrlib.filters.base.PassThroughFilter;
import com.martin.ads.vrlib.filters.base.PassThroughFlipFilter;
import com.martin.ads.vrlib.filters.vr.AbsHotspot;
import com.martin.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.martin.ads.vrlib.filters.vr.ImageHotspot;
import com.martin.ads.vrlib.filters.vr.Sphere2DPlugin;
import com.martin.ads.vrlib.math.PositionOrientation;
import com.martin.ads.vrlib.utils.StatusHelper;
import com.martin.ads.vrlib.utils.TextImageGenerator;
import com.yang.camera.TouchRenderHelper;
import com.yang.camera.gles.EglCore;
import com.yang.camera.gles.WindowSurface;
import com.yang.camera.objects.BitmapFrameRect;
import com.yang.camera.objects.FBOFrameRect;
import com.yang.camera.objects.FrameRect;
import com.yang.camera.objects.WaterSignature;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapSurfaceTexture implements Runnable, IMediaGles {

    private static final String TAG = "BitmapSurfaceTexture";
    /**
     * Guards the hand-off between startEgl and the GL thread: mRunning, mReady and mHandler are
     * set and read under it.
     */
    private final Object mSyncLock = new Object();
    /**
     * Projection selector read by initFilter, setMode and onDrawFrame: 0 is flat ortho, 1 sphere,
     * 2 cylinder; no projection stage is added for other values.
     */
    public int planeMode = 0;
    private SurfaceTexture mSurfaceTexture;
    private WindowSurface mRecorderInputSurface;
    private EglCore mEglCore;
    private BitmapFrameRect mBitmapFrameRect;
    private FrameRect mFrameRect;
    private FBOFrameRect mFBOFrameRect;
    /**
     * Created on the GL thread inside run() and cleared when its looper ends; volatile so caller
     * threads see the latest instance.
     */
    private volatile EglHandler mHandler;
    private boolean mReady;
    private boolean mRunning;
    private Context ctx;
    private int mSurfaceWidth = 1920;
    private int mSurfaceHeight = 1080;
    private int srcVideoWidth = 1280;
    private int srcVideoHeight = 720;
    private int dstVideoWidth = 1920;
    private int dstVideoHeight = 1080;
    /**
     * Output size computed by adjustResolve from the surface size, source size and renderSizeType;
     * used as the viewport for direct draws, as the screen-pass size and as the readPixels area.
     */
    private int resolvedWidth;
    private int resolvedHeight;
    /**
     * Read by the task queued in setFilterNumb when that task runs, not when it was queued.
     */
    private int curentNumber = 0;
    private int mFrameTextureId;
    private int mSignTexId;
    private RecordingCallback recordingCallback;
    private boolean mRecording;
    /**
     * One-shot photo request set by takePhoto and cleared in readPixels once a callback has
     * received the pixels.
     */
    private boolean shouldTake;
    private FilterGroup filterGroup;
    private PassThroughFlipFilter screenDrawer;
    private boolean isReadPixels;
    private FilterGroup customizedFilters;
    private FBO fbo;
    private AbsFilter firstPassFilter;
    private StatusHelper statusHelper;
    private OrthoFilter orthoFilter;
    private Sphere2DPlugin spherePlugin;
    private Cylinder2DPlugin cylinder2DPlugin;
    private WaterSignature mWaterSign;
    private List<AbsHotspot> hotspotList;

    /**
     * Filled by frameAvailable(SurfaceTexture) with the texture transform and passed as the
     * message object to the GL thread.
     */
    private volatile float[] transform = new float[16];
    private TouchRenderHelper touchHelper = null;
    private boolean isFirst = false;
    /**
     * Selects the sizing rule in adjustResolve; 9, the default, fits the source aspect ratio to
     * one side of the surface.
     */
    private int renderSizeType = 9;

/**
 * Only stores the surface and sizes and builds helpers that need no GL; no EGL context exists
 * until startEgl has posted MSG_START_EGL to the GL thread.
 */
public BitmapSurfaceTexture(Context context, SurfaceTexture texture, final int w, final int h) {
        ctx = context;
        mSurfaceTexture = texture;
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        statusHelper = new StatusHelper(ctx);

        // These helpers exist before GL init so setters such as setRotationMode can be called
        // early; initFilter later replaces orthoFilter, keeping its rotation and adjusting mode,
        // and touchHelper.
        orthoFilter = new OrthoFilter(statusHelper, 1);
        spherePlugin = new Sphere2DPlugin(statusHelper);
        cylinder2DPlugin = new Cylinder2DPlugin(statusHelper);
        touchHelper = new TouchRenderHelper(statusHelper, orthoFilter, spherePlugin, cylinder2DPlugin);
        Dbug.i(TAG, "-mSurfaceWidth = " + mSurfaceWidth+" ,mSurfaceHeight= "+mSurfaceHeight);
    }

    public SurfaceTexture getmSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void setmSurfaceTexture(SurfaceTexture mSurfaceTexture) {
        this.mSurfaceTexture = mSurfaceTexture;
    }

    /**
     * Returns the current helper. initFilter replaces it with one bound to the new OrthoFilter, so
     * a reference taken before GL init still points to the early instance.
     */
    public TouchRenderHelper getTouchRenderHelper() {
        return touchHelper;
    }

    /**
     * The swap runs as a pre-draw task of filterGroup, so it takes effect before the next chain
     * draw; filterGroup is null until GL init, so this needs the start message handled first.
     */
    public void switchFilter(final FilterType filterType) {
        filterGroup.addPreDrawTask(new Runnable() {


            @Override
            public void run() {
                customizedFilters.switchLastFilter(FilterFactory.createFilter(filterType,
                        statusHelper.getContext()));
                alignRenderingAreaWithTexture();
            }
        });
    }


  


    public void setAdjustingMode(int c) {
        orthoFilter.setAdjustingMode(c);

    }

    /**
     * screenDrawer is created in initFilter, so this setter and setScale need GL init to have
     * happened first.
     */
    public void setDegrees(float p, int xplane, int y, int z) {
        screenDrawer.setDegrees(p, xplane, y, z);
    }

    public void setScale(float scale) {
        screenDrawer.setScale(scale);
    }




    public boolean isReadPixels() {
        return isReadPixels;
    }

    public void setReadPixels(boolean isReadPixels) {
        this.isReadPixels = isReadPixels;
    }

    @Override
    public void setFilterNumb(int curentNumber) {
        // Ignored until GL init. The number is stored in a field that the task reads when it runs,
        // so two calls before one draw queue two tasks that both build the filter for the second
        // number.
        if (filterGroup != null) {
            this.curentNumber = curentNumber;
            filterGroup.addPreDrawTask(new Runnable() {
                @Override
                public void run() {
                    customizedFilters.switchLastFilter(FilterFactory.createFilter(
                            BitmapSurfaceTexture.this.curentNumber,
                            statusHelper.getContext()));
                    alignRenderingAreaWithTexture();
                }
            });

        }

    }

    @Override
    public void setRecordingCallback(RecordingCallback callback, boolean isP) {
        // With isP true the callback always replaces the current one; otherwise it is set only
        // when none is set yet, so it never replaces an existing callback.
        if (isP) {
            recordingCallback = callback;
        } else {
            if (recordingCallback == null)
                recordingCallback = callback;
        }
    }

    @Override
    public void setSize(final int w, final int h) {
        // The new surface size feeds adjustResolve at once, while the ortho projection is rebuilt
        // from the source size. alignRenderingAreaWithTexture dereferences filterGroup, so this
        // needs GL init first.
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        if (orthoFilter != null) {
            orthoFilter.updateProjection(srcVideoWidth, srcVideoHeight);
        }
        alignRenderingAreaWithTexture();
    }

    @Override
    public void setDstSize(final int dstW, final int dstH) {
        dstVideoWidth = dstW;
        dstVideoHeight = dstH;
    }

    @Override
    public void setVideoSize(final int width, final int height) {
        // The new source size is applied only when setSizeChanged or setSize next recomputes the
        // resolved size and recreates the FBO.
        srcVideoWidth = width;
        srcVideoHeight = height;

    }

    @Override
    public void setMode(final int mode) {
        // planeMode is stored even before GL init so that initFilter picks the matching
        // projection. After init the projection stage is swapped at once and the pano matrix mode
        // is set to match. Values outside 0 to 2 change planeMode but not the chain.
        planeMode = mode;
        if (filterGroup != null) {
            if (mode == 0) {
                statusHelper.setPanoMatrixAtMode(0);
                filterGroup.changeMode(orthoFilter);
            } else if (mode == 1) {
                statusHelper.setPanoMatrixAtMode(1);
                filterGroup.changeMode(spherePlugin);
            } else if (mode == 2) {
                statusHelper.setPanoMatrixAtMode(2);
                // Cylinder mode resets the plugin's drag offsets and translation to zero, so each
                // switch starts from an unshifted view.
                cylinder2DPlugin.setMode();
                cylinder2DPlugin.setDeltaY(0f);
                cylinder2DPlugin.setDeltaX(0f);
                cylinder2DPlugin.setmTransX(0f);
                filterGroup.changeMode(cylinder2DPlugin);

            }
        }
    }

    @Override
    public void setRoSc(float r, float s, float x, float y) {

    }

    @Override
    public void setScreenMode(int type) {
        // Type 1 maps to dual screen, 2 to fit, 3 to fill, and every other type except 4 and 5 to
        // single screen.
        if (type == 1) {
            statusHelper.setPanoDisPlayMode(PanoMode.DUAL_SCREEN);
        } else if (type == 2) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FIT);

        } else if (type == 3) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FILL);

        } else if (type == 4 || type == 5) {
            // these types keep the current display mode
        } else {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
        }
    }

    @Override
    public void takePhoto() {
        // Taken on the next bitmap frame drawn by onDrawFrame, which then calls readPixels.
        shouldTake = true;

    }

    @Override
    public void setRecordState(boolean s) {
        mRecording = s;

    }

    @Override
    public void setSizeChanged() {
        // The resolved size is recomputed on the calling thread; the FBO and filter sizes follow
        // in a pre-draw task, which is queued only if the filter group exists.
        adjustResolve();
        if (filterGroup != null) {
            filterGroup.addPreDrawTask(new Runnable() {
                @Override
                public void run() {
                    Dbug.i(TAG, "setSizeChanged-srcWidth= " + srcVideoWidth + " ,srcHeight= "
                            + srcVideoHeight);
                    // A new FBO at the source size replaces the old one: the chain renders at the
                    // source size, while the screen pass uses the resolved size.
                    fbo = FBO.newInstance().create(srcVideoWidth, srcVideoHeight);
                    filterGroup.setRenderType(renderSizeType);
                    filterGroup.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                    filterGroup.onFilterChanged(srcVideoWidth, srcVideoHeight);
                    screenDrawer.setRenderType(renderSizeType);
                    screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                    screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);

                }
            });

        }
    }

    @Override
    public void setScreenRenderType(int t) {
    }


    @Override
    public int getWidth() {
        return resolvedWidth;
    }

    @Override
    public int getHeight() {
        return resolvedHeight;
    }



    public boolean isRunning() {
        synchronized (mSyncLock) {
            return mRunning;
        }
    }

    @Override
    public void run() {
        // Looper.prepare must run before the handler is created, so that the handler binds to this
        // thread's queue.
        Looper.prepare();
        synchronized (mSyncLock) {
            mHandler = new EglHandler(BitmapSurfaceTexture.this);
            mReady = true;
            mSyncLock.notify(); // wake the thread waiting in startEgl()
        }

        // Processes messages until MSG_QUIT calls quit. The state below is then cleared, so a
        // later startEgl can spawn a new thread.
        Looper.loop();

        synchronized (mSyncLock) {
            mRunning = false;
            mReady = false;
            mHandler = null;
        }
    }

    public void startEgl() {
        synchronized (mSyncLock) {
            // A second call while the thread runs only logs a warning and returns.
            if (mRunning) {
                Dbug.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "CameraRecordEncoder").start();

            // Waits in a loop, so a spurious wake-up cannot return before the handler exists; an
            // interrupt is printed and the wait goes on.
            while (!mReady) {
                try {
                    mSyncLock.wait();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }

        // Sent after the lock is released; the handler creates the EGL context on its own thread.
        mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_START_EGL));
    }

    public void stopEgl() {
        // Stop is queued before quit, so the EGL objects are released on the GL thread before its
        // looper ends. If the thread never started, nothing is sent.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_STOP_EGL));
            mHandler.sendMessage(mHandler.obtainMessage(EglHandler.MSG_QUIT));
        }
    }

    public void frameAvailable(SurfaceTexture mSurfaceTexture) {

        final EglHandler handler;
        synchronized (mSyncLock) {
            // Frames that arrive before the GL thread is ready are dropped.
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }

        Matrix.setIdentityM(transform, 0);
        mSurfaceTexture.getTransformMatrix(transform);

        final long timestamp = mSurfaceTexture.getTimestamp();
        // A frame with a zero timestamp is dropped here and in the texture-id overload; the
        // bitmap, byte and buffer overloads only log it and still post the frame.
        if (timestamp == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
            return;
        }

        // Message args are ints, so the 64-bit timestamp is split into its high 32 bits in arg1
        // and its low 32 bits in arg2.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, transform));
    }





    public void frameAvailable(int perFrameTime, int timestampNanos, int textureID) {

        final EglHandler handler;
        synchronized (mSyncLock) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }

        if (timestampNanos == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
            return;
        }

        // textureID is boxed to an Integer, and handleMessage uses that type to route the frame to
        // the FBOFrameRect path.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE, perFrameTime,
                timestampNanos, textureID));
    }

    public void frameAvailable(int perFrameTime, int timestampNanos, Bitmap bitmap) {

        final EglHandler handler;
        synchronized (mSyncLock) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }

        if (timestampNanos == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
        }

        // Bitmap frames use their own message and go to onDrawFrame, the only path through the
        // filter chain and FBO.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE_BITMAP,
                perFrameTime, timestampNanos, bitmap));
    }

    public void frameAvailable(int perFrameTime, int timestampNanos, byte[] bitmapByte) {

        final EglHandler handler;
        synchronized (mSyncLock) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }

        if (timestampNanos == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
        }

        // The byte array shares MSG_FRAME_AVAILABLE with matrix frames and texture-id frames;
        // handleMessage tells them apart by the type of the object.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE, perFrameTime,
                timestampNanos, bitmapByte));
    }

    public void frameAvailable(int perFrameTime, int timestampNanos, IntBuffer bitmapBuffer) {

        final EglHandler handler;
        synchronized (mSyncLock) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }

        if (timestampNanos == 0) {
            Dbug.w(TAG, "NOTE: got SurfaceTexture with timestamp of zero");
        }

        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_FRAME_AVAILABLE_BUFFER,
                perFrameTime, timestampNanos, bitmapBuffer));
    }


    public void setTextureId(int id) {
        final EglHandler handler;
        synchronized (mSyncLock) {
            if (!mReady) {
                return;
            }
            handler = mHandler;
        }
        // Posted so that mFrameTextureId is written on the GL thread; ignored before the thread is
        // ready.
        handler.sendMessage(handler.obtainMessage(EglHandler.MSG_SET_TEXTURE_ID, id, 0, null));
    }

    @Override
    public void setRenderSizeType(int renderSizeType) {
        this.renderSizeType = renderSizeType;
    }
    
    @Override
    public void setRotationMode(int d) {
        orthoFilter.setRotation(d);

    }

    /**
     * Null before MSG_START_EGL is handled and after stop.
     */
    public EGLContext getEglContext() {
        if (mEglCore != null)
            return mEglCore.getEglContext();
        return null;
    }

    /**
     * Runs on the GL thread and turns each message into a call on the encoder. It holds the
     * encoder weakly, so queued messages do not keep it alive, and it drops messages once the
     * encoder is gone.
     */
    class EglHandler extends Handler {
        static final int MSG_START_EGL = 0;
        static final int MSG_STOP_EGL = 1;
        static final int MSG_QUIT = 2;
        static final int MSG_FRAME_AVAILABLE = 3;
        static final int MSG_FRAME_AVAILABLE_BITMAP = 5;
        static final int MSG_FRAME_AVAILABLE_BUFFER = 6;
        static final int MSG_SET_TEXTURE_ID = 4;

        private WeakReference<BitmapSurfaceTexture> mWeakEncoder;

        public EglHandler(BitmapSurfaceTexture encoder) {
            mWeakEncoder = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            BitmapSurfaceTexture encoder = mWeakEncoder.get();
            if (encoder == null) {
                Dbug.w(TAG, "EglHandler.handleMessage: encoder is null");
                return;
            }
            final Object obj = msg.obj;
            switch (what) {
                case MSG_START_EGL:
                    encoder.handleStartEgl();
                    break;
                case MSG_STOP_EGL:
                    encoder.handleStopEgl();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Type checks route the shared message: a float[] is a SurfaceTexture
                    // transform, an Integer is an FBO texture id, and anything else is cast to
                    // byte[].
                    if (obj instanceof float[]) {
                        encoder.handleFrameAvailable(msg.arg1, msg.arg2, (float[]) obj);
                    } else if (obj instanceof Integer) {
                        encoder.handleFrameAvailable(msg.arg1, msg.arg2, ((Integer) obj).intValue());
                    } else {
                        encoder.handleFrameAvailable(msg.arg1, msg.arg2, (byte[]) obj);
                    }
                    break;
                case MSG_FRAME_AVAILABLE_BITMAP:
                    encoder.onDrawFrame(msg.arg1, msg.arg2, (Bitmap) obj);
                    break;
                case MSG_FRAME_AVAILABLE_BUFFER:
                    encoder.handleFrameAvailable(msg.arg1, msg.arg2, (IntBuffer) obj);
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.handleSetTexture(msg.arg1);
                    break;
                case MSG_QUIT:
                    // Ends the loop; run() then clears mReady and mHandler.
                    Looper.myLooper().quit();
                    mRunning = false;
                    break;
                default:

            }
        }
    }

    private void handleStartEgl() {
        // EglCore is made with no shared context and a recordable config. The window surface wraps
        // mSurfaceTexture and must be current before initGLComponents issues GL calls.
        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        Surface surface = new Surface(mSurfaceTexture);
        mRecorderInputSurface = new WindowSurface(mEglCore, surface, true);
        mRecorderInputSurface.makeCurrent();
        initGLComponents();
    }

    private void handleStopEgl() {
        releaseEgl();
    }

    private void releaseEgl() {
        if (mRecorderInputSurface != null) {
            // The surface is released before the core it was made from.
            mRecorderInputSurface.release();
            mRecorderInputSurface = null;
        }
        // The rects belong to the released context and are made again in the next one.
        mFrameRect = null;
        mFBOFrameRect = null;
        mBitmapFrameRect = null;
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
        // The callback learns of the stop through onError with "stop".
        if (recordingCallback != null) {
            recordingCallback.onError("stop");
        }
    }

    protected void initGLComponents() {
        // Order matters here. initFilter builds the chain, and the init calls run with the new
        // context current. alignRenderingAreaWithTexture then computes the resolved size and
        // queues the FBO, and the screen pass gets the resolved size at once.
        initFilter();
        filterGroup.init();
        screenDrawer.init();
        alignRenderingAreaWithTexture();
        screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
        screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
    }

    public void initFilter() {
        hotspotList = new ArrayList<>();

        statusHelper.setPanoStatus(PanoStatus.IDLE);
        statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
        statusHelper.setPanoInteractiveMode(PanoMode.TOUCH);

        // Two hotspots go into the list shared by the sphere and cylinder plugins: a text image
        // above at Y 15 and a logo below at Y -15.
        hotspotList
                .add(ImageHotspot
                        .with(statusHelper.getContext())
                        .setPositionOrientation(
                                PositionOrientation.newInstance().setY(15f).setAngleX(90f)
                                        .setAngleY(-90f))
                        .setBitmap(
                                TextImageGenerator
                                        .newInstance()
                                        .setPadding(25)
                                        .setTextColor(Color.parseColor("#FFCE54"))
                                        .setBackgroundColor(Color.parseColor("#22000000"))
                                        .setTypeface(
                                                Typeface.createFromAsset(statusHelper.getContext()
                                                        .getAssets(), "fonts/font_26.ttf"))
                                        .setTextSize(55)
                                        .addTextToImage(
                                                ""
                                                )));
        hotspotList.add(ImageHotspot
                .with(statusHelper.getContext())
                .setPositionOrientation(
                        PositionOrientation.newInstance().setY(-15f).setAngleX(-90f)
                                .setAngleY(-90f)).setImagePath("imgs/hotspot_logo.png"));

        // init
        filterGroup = new FilterGroup();
        // Chain order: Image2DFilter takes the bitmap, then comes the projection for planeMode,
        // then customizedFilters, whose last filter is replaced by switchFilter and setFilterNumb.
        customizedFilters = new FilterGroup();

        firstPassFilter = new Image2DFilter(statusHelper.getContext());
        filterGroup.addFilter(firstPassFilter);

        spherePlugin.setHotspotList(hotspotList);
        spherePlugin.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);

        cylinder2DPlugin.setHotspotList(hotspotList);
        cylinder2DPlugin.setSurfaceSize(mSurfaceWidth, mSurfaceHeight);

        // 初始化正交投影
        OrthoFilter earlyFilter = orthoFilter;
        // The early OrthoFilter from the constructor is replaced, keeping its adjusting mode and
        // rotation; touchHelper is rebuilt so that it drives the new instance.
        orthoFilter = new OrthoFilter(statusHelper, earlyFilter.getAdjustingMode(), false, true);
        orthoFilter.setRotation(earlyFilter.getRotation());
        orthoFilter.updateProjection(srcVideoWidth, srcVideoHeight);
        touchHelper = new TouchRenderHelper(statusHelper, orthoFilter, spherePlugin,
                cylinder2DPlugin);
        if (planeMode == 0) {
            filterGroup.addFilter(orthoFilter);
        } else if (planeMode == 1) {
            filterGroup.addFilter(spherePlugin);
        } else if (planeMode == 2) {
            filterGroup.addFilter(cylinder2DPlugin);

        }
        // A PassThroughFilter is the last stage until a filter switch replaces it.
        customizedFilters.addFilter(new PassThroughFilter(statusHelper.getContext()));
        filterGroup.addFilter(customizedFilters);
        // The flip pass that draws the FBO texture to the window surface.
        screenDrawer = new PassThroughFlipFilter(statusHelper.getContext());
    }

    private void onDrawFrame(int perFrameTime, int timestampNanos, Bitmap bitmap) {
        // Returns while no EGL surface exists, such as before start or after stop.
        if (mRecorderInputSurface == null) {
            return;
        }
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Sphere mode culls back faces, with clockwise winding as front; other modes draw both
        // sides.
        if (planeMode == 1) {
            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
        } else {

            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        // Renders the bitmap through the whole chain into fbo.
        filterGroup.drawBitmapToFBO(0, fbo, bitmap);

        // fbo is made by a queued pre-draw task; while it is null, nothing reaches the surface or
        // the callback.
        if (fbo != null) {
            screenDrawer.onDrawFrame(fbo.getFrameBufferTextureId());

            if (recordingCallback != null)
                recordingCallback.onTextureID(fbo.getFrameBufferTextureId());

        }
        GLES20.glDisable(GLES20.GL_CULL_FACE);// 禁用剔除

        // Pixels are read after the screen pass and before swapBuffers, so they hold this frame.
        if (shouldTake || mRecording||isFirst) {
            readPixels();
        }
        // Presentation time is timestampNanos times perFrameTime, scaled by 1,000,000; for example
        // 40 and 2 give 80,000,000.
        long time = timestampNanos * (long) perFrameTime;
        mRecorderInputSurface.setPresentationTime(time * 1000 * 1000);
        mRecorderInputSurface.swapBuffers();
    }


    private void adjustResolve() {
        // When exactly one of surface width and source width is zero, the resolved size keeps its
        // previous value; when both are zero this throws.
        if (mSurfaceWidth == 0 || srcVideoWidth == 0) {
            if (mSurfaceWidth == 0 && srcVideoWidth == 0) {
                Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 && videoWidth == 0");
                throw new RuntimeException();
            }
            Dbug.i(TAG, "alignRenderingAreaWithTexture mSurfaceWidth == 0 || videoWidth == 0");

        } else {
            // Example: surface 1920x1080 and source 1280x720. h is not greater than w, so the
            // height is 1080 and the width is 1080*1280/720 = 1920. A portrait surface of
            // 1080x1920 gives width 1080 and height 1080*720/1280 = 607.
            if (renderSizeType == 9) {
                int w = mSurfaceWidth;
                int h = mSurfaceHeight;
                double wRatio = (double) srcVideoWidth / srcVideoHeight;
                double hRatio = (double) srcVideoHeight / srcVideoWidth;
                if (h > w) {
                    // 高拉长按比例
                    resolvedWidth = w;
                    resolvedHeight = (int) (w * hRatio);

                } else {
                    // 宽拉长按比例
                    resolvedHeight = h;
                    resolvedWidth = (int) (h * wRatio);

                }
            } else if (renderSizeType == 8) {
                // Type 8 fits the other side: a portrait 1080x1920 surface with a 1280x720 source
                // gives height 1920 and width 3413, wider than the surface.
                int w = mSurfaceWidth;
                int h = mSurfaceHeight;
                double wRatio = (double) srcVideoWidth / srcVideoHeight;
                double hRatio = (double) srcVideoHeight / srcVideoWidth;
                if (h > w) {
                    // 用高宽按比例
                    resolvedHeight = h;
                    resolvedWidth = (int) (h * wRatio);

                } else {
                    // 宽高按比例
                    resolvedWidth = w;
                    resolvedHeight = (int) (w * hRatio);

                }
            } else if (renderSizeType == 7) {
                // Type 7 and any unlisted type use the surface size; type 6 uses the source size.
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = mSurfaceHeight;
            } else if (renderSizeType == 6) {
                resolvedWidth = srcVideoWidth;
                resolvedHeight = srcVideoHeight;
            } else {
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = mSurfaceHeight;
            }

            Dbug.i(TAG, "BitmapSurfaceTexture-resolvedWidth = " + resolvedWidth
                    + " ,resolvedHeight= " + resolvedHeight + " ,renderSizeType= " + renderSizeType);
            Dbug.i(TAG, "BitmapSurfaceTexture-srcWidth = " + srcVideoWidth + " ,srcHeight= "
                    + srcVideoHeight);
            Dbug.i(TAG, "BitmapSurfaceTexture-mSurfaceWidth = " + mSurfaceWidth
                    + " ,mSurfaceHeight= " + mSurfaceHeight);

        }
    }
    
    private void alignRenderingAreaWithTexture() {
        // The resolved size changes at once on the calling thread, while the FBO and filter sizes
        // change only when the queued task runs before the next chain draw. filterGroup must
        // already exist.
        adjustResolve();

        filterGroup.addPreDrawTask(new Runnable() {
            @Override
            public void run() {
                fbo = FBO.newInstance().create(srcVideoWidth, srcVideoHeight);
                filterGroup.setRenderType(renderSizeType);
                filterGroup.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                filterGroup.onFilterChanged(srcVideoWidth, srcVideoHeight);
                screenDrawer.setRenderType(renderSizeType);
                screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
                screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
            }
        });
    }

    private void handleSetTexture(int id) {
        mFrameTextureId = id;
    }

    private void handleSetTexture() {
        mFrameTextureId = ((Image2DFilter) firstPassFilter).getGl2DTexture().getTextureId();
    }

    private void handleFrameAvailable(int perFrameTime, int timestampNanos, Bitmap bitmap) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        if (mBitmapFrameRect == null) mBitmapFrameRect = new BitmapFrameRect();
        mBitmapFrameRect.drawFrame(mFrameTextureId, bitmap);
        Dbug.i(TAG, "handleFrameAvailable: " + mFrameTextureId);

        mRecorderInputSurface.setPresentationTime(timestampNanos * (long) perFrameTime * 1000
                * 1000);
        mRecorderInputSurface.swapBuffers();
    }

    private void handleFrameAvailable(int perFrameTime, int timestampNanos, byte[] bitmapByte) {
        // The direct draw paths clear to white and draw at the resolved size with rect drawers
        // made lazily; releaseEgl nulls these drawers, so they are rebuilt in the next context.
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        if (mBitmapFrameRect == null) mBitmapFrameRect = new BitmapFrameRect();
        mBitmapFrameRect.drawFrame(mFrameTextureId, bitmapByte);

        mRecorderInputSurface.setPresentationTime(timestampNanos * (long) perFrameTime * 1000
                * 1000);
        mRecorderInputSurface.swapBuffers();
    }

    private void handleFrameAvailable(int perFrameTime, int timestampNanos, IntBuffer bitmapBuffer) {
        mRecorderInputSurface.makeCurrent();
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        if (mBitmapFrameRect == null) mBitmapFrameRect = new BitmapFrameRect();
        mBitmapFrameRect.drawFrame(mFrameTextureId, resolvedWidth, resolvedHeight, bitmapBuffer);

        mRecorderInputSurface.setPresentationTime(timestampNanos * (long) perFrameTime * 1000
                * 1000);
        mRecorderInputSurface.swapBuffers();
    }

    private void handleFrameAvailable(int perFrameTime, int timestampNanos, int id) {
        mRecorderInputSurface.makeCurrent();
        if (mFBOFrameRect == null) mFBOFrameRect = new FBOFrameRect();
        // glClear runs before glClearColor here, so this frame is cleared with the colour left by
        // an earlier call, and the black set here applies to later clears.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        mFBOFrameRect.drawFrame(id);
        mRecorderInputSurface.setPresentationTime(timestampNanos * (long) perFrameTime * 1000
                * 1000);
        mRecorderInputSurface.swapBuffers();
    }

    private void handleFrameAvailable(int perFrameTime, int timestampNanos, float[] matrix) {
        mRecorderInputSurface.makeCurrent();
        if (mFrameRect == null) mFrameRect = new FrameRect();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glClearColor(0, 0, 0, 1.0f);
        GLES20.glViewport(0, 0, resolvedWidth, resolvedHeight);
        // Draws the texture set through setTextureId, using the transform carried with the
        // message.
        mFrameRect.drawFrame(mFrameTextureId, matrix);
        mRecorderInputSurface.setPresentationTime(timestampNanos * (long) perFrameTime * 1000
                * 1000);
        mRecorderInputSurface.swapBuffers();

    }



    public void readPixels() {

        // Reads RGBA from the current framebuffer at the resolved size, one int per pixel; after
        // onDrawFrame that framebuffer is the window surface. shouldTake is cleared only when a
        // callback exists, so a photo request stays pending until one is set.
        IntBuffer mPixelBuf = IntBuffer.allocate(resolvedWidth * resolvedHeight);
        GLES20.glReadPixels(0, 0, resolvedWidth, resolvedHeight, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, mPixelBuf);
        if (recordingCallback != null) {
            Dbug.i("VideoTextureRender", "mRecording: " + mRecording);
            shouldTake = false;
            recordingCallback.onBuffer(mPixelBuf);
        }
    }
}
