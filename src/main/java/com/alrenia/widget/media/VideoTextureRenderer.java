package com.alrenia.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.fh.util.Dbug;
import com.martin.ads.vrlib.constant.PanoMode;
import com.martin.ads.vrlib.filters.advanced.FilterFactory;
import com.martin.ads.vrlib.filters.base.AbsFilter;
import com.martin.ads.vrlib.filters.base.FBO;
import com.martin.ads.vrlib.filters.base.FilterGroup;
import com.martin.ads.vrlib.filters.base.OrthoFilter;
import com.martin.ads.vrlib.filters.base.PassThroughFilter;
import com.martin.ads.vrlib.filters.base.PassThroughFlipFilter;
import com.martin.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.martin.ads.vrlib.filters.vr.Sphere2DPlugin;
import com.martin.ads.vrlib.utils.StatusHelper;
import com.yang.camera.TouchRenderHelper;
import com.yang.camera.objects.FrameRect;

import java.nio.IntBuffer;

/**
 * Renders the player's video onto the view's SurfaceTexture, on the render thread of
 * TextureSurfaceRendererT. The player decodes into getVideoTexture(); each new frame goes through
 * the same chain as BitmapSurfaceTexture (projection with touch zoom, then the chosen filter) into
 * an FBO, whose texture is drawn on screen and handed to the recorder through onTextureID.
 */
public class VideoTextureRenderer extends TextureSurfaceRendererT implements IMediaGles,
        SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "VideoTextureRenderer";

    private volatile SurfaceTexture videoTexture;
    private int videoTextureId;
    private volatile boolean frameAvailable;
    private final float[] videoMatrix = new float[16];
    private FrameRect frameRect;
    private FilterGroup filterGroup;
    private FilterGroup customizedFilters;
    private PassThroughFlipFilter screenDrawer;
    private FBO fbo;
    private volatile boolean sizeChanged;
    private final StatusHelper statusHelper;
    private final OrthoFilter orthoFilter;
    private final Sphere2DPlugin spherePlugin;
    private final Cylinder2DPlugin cylinder2DPlugin;
    private final TouchRenderHelper touchHelper;
    private volatile AbsFilter modeFilter;
    private RecordingCallback recordingCallback;
    private int srcVideoWidth = 1280;
    private int srcVideoHeight = 720;
    private int renderSizeType = 9;

    /**
     * Starts the render thread at once; the video texture exists once that thread has set up GL.
     */
    public VideoTextureRenderer(Context context, SurfaceTexture texture, int width, int height) {
        super(context, texture, width, height);
        statusHelper = new StatusHelper(context);
        orthoFilter = new OrthoFilter(statusHelper, 1);
        spherePlugin = new Sphere2DPlugin(statusHelper);
        cylinder2DPlugin = new Cylinder2DPlugin(statusHelper);
        touchHelper = new TouchRenderHelper(statusHelper, orthoFilter, spherePlugin, cylinder2DPlugin);
        modeFilter = orthoFilter;
        startThread();
    }

    /**
     * Null until the render thread has made it.
     */
    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }

    public TouchRenderHelper getTouchRenderHelper() {
        return touchHelper;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    @Override
    protected void initGLComponents() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        videoTextureId = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        SurfaceTexture st = new SurfaceTexture(videoTextureId);
        st.setOnFrameAvailableListener(this);

        // decoded frame (external texture) -> projection with touch -> chosen filter
        frameRect = new FrameRect();
        filterGroup = new FilterGroup();
        customizedFilters = new FilterGroup();
        customizedFilters.addFilter(new PassThroughFilter(ctx));
        filterGroup.addFilter(frameRect);
        filterGroup.addFilter(modeFilter);
        filterGroup.addFilter(customizedFilters);
        screenDrawer = new PassThroughFlipFilter(statusHelper);
        filterGroup.init();
        screenDrawer.init();
        alignRenderingAreaWithTexture();
        // Published last: GLTextureRenderView waits for it before handing the player a Surface.
        videoTexture = st;
    }

    @Override
    protected void deinitGLComponents() {
        filterGroup.destroy();
        screenDrawer.destroy();
        if (fbo != null) {
            fbo.destroy();
            fbo = null;
        }
        videoTexture.release();
        GLES20.glDeleteTextures(1, new int[]{videoTextureId}, 0);
        if (recordingCallback != null) {
            recordingCallback.onError("stop");
        }
    }

    @Override
    protected boolean draw() {
        if (!frameAvailable) {
            return false;
        }
        frameAvailable = false;
        if (sizeChanged) {
            sizeChanged = false;
            if (fbo != null) {
                fbo.destroy();
            }
            // The FBO keeps the video's size; the screen drawer scales it to the resolved size.
            fbo = FBO.newInstance().create(srcVideoWidth, srcVideoHeight);
            filterGroup.onFilterChanged(srcVideoWidth, srcVideoHeight);
            screenDrawer.setScreenSize(mSurfaceWidth, mSurfaceHeight);
            screenDrawer.onFilterChanged(resolvedWidth, resolvedHeight);
        }
        videoTexture.updateTexImage();
        videoTexture.getTransformMatrix(videoMatrix);
        frameRect.setTransformMatrix(videoMatrix);
        filterGroup.drawToFBO(videoTextureId, fbo);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        screenDrawer.onDrawFrame(fbo.getFrameBufferTextureId());
        if (recordingCallback != null) {
            recordingCallback.onTextureID(fbo.getFrameBufferTextureId());
        }
        // Read before the swap, while the back buffer still holds this frame.
        if (shouldTake || mRecording) {
            readPixels();
        }
        return true;
    }

    /**
     * Reads the drawn picture (centred on the surface) for the callback.
     */
    @Override
    protected void readPixels() {
        IntBuffer buffer = IntBuffer.allocate(resolvedWidth * resolvedHeight);
        GLES20.glReadPixels((mSurfaceWidth - resolvedWidth) / 2, (mSurfaceHeight - resolvedHeight) / 2,
                resolvedWidth, resolvedHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        if (recordingCallback != null) {
            shouldTake = false;
            recordingCallback.onBuffer(buffer);
        }
    }

    /**
     * Runs on the render thread when the filter number has changed.
     */
    @Override
    protected void setFilter() {
        customizedFilters.switchLastFilter(FilterFactory.createFilter(curentNumber, ctx));
    }

    // Recording takes the FBO texture through onTextureID (see Recorder), so the swap itself
    // records nothing and there is no separate still path.
    @Override
    protected void record() {
    }

    @Override
    protected void startRecord() {
    }

    @Override
    protected void endRecord() {
    }

    @Override
    protected void getBitmap() {
    }

    private void adjustResolve() {
        if (mSurfaceWidth == 0 || mSurfaceHeight == 0) {
            return;
        }
        double ratio = (double) srcVideoWidth / srcVideoHeight;
        if (renderSizeType == 9) {
            // the video's shape on the surface's shorter side
            if (mSurfaceHeight > mSurfaceWidth) {
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = (int) (mSurfaceWidth / ratio);
            } else {
                resolvedHeight = mSurfaceHeight;
                resolvedWidth = (int) (mSurfaceHeight * ratio);
            }
        } else if (renderSizeType == 8) {
            // the video's shape on the surface's longer side
            if (mSurfaceHeight > mSurfaceWidth) {
                resolvedHeight = mSurfaceHeight;
                resolvedWidth = (int) (mSurfaceHeight * ratio);
            } else {
                resolvedWidth = mSurfaceWidth;
                resolvedHeight = (int) (mSurfaceWidth / ratio);
            }
        } else if (renderSizeType == 6) {
            resolvedWidth = srcVideoWidth;
            resolvedHeight = srcVideoHeight;
        } else {
            resolvedWidth = mSurfaceWidth;
            resolvedHeight = mSurfaceHeight;
        }
        Dbug.i(TAG, "resolvedWidth= " + resolvedWidth + " ,resolvedHeight= " + resolvedHeight
                + " ,renderSizeType= " + renderSizeType);
    }

    /**
     * The resolved size is set at once; the FBO and the filters follow before the next frame.
     */
    private void alignRenderingAreaWithTexture() {
        adjustResolve();
        sizeChanged = true;
    }

    @Override
    public int getHeight() {
        return resolvedHeight;
    }

    @Override
    public int getWidth() {
        return resolvedWidth;
    }

    /**
     * The recorder takes its own output size (Recorder.setVideoSize).
     */
    @Override
    public void setDstSize(int w, int h) {
    }

    @Override
    public void setFilterNumb(int numb) {
        setFilterNumber(numb);
    }

    /**
     * 0 flat, 1 sphere, 2 cylinder.
     */
    @Override
    public void setMode(int mode) {
        if (mode == 0) {
            modeFilter = orthoFilter;
        } else if (mode == 1) {
            modeFilter = spherePlugin;
        } else if (mode == 2) {
            modeFilter = cylinder2DPlugin;
        } else {
            return;
        }
        if (filterGroup != null) {
            filterGroup.changeMode(modeFilter);
        }
    }

    @Override
    public void setRecordState(boolean state) {
        mRecording = state;
    }

    @Override
    public void setRenderSizeType(int type) {
        if (type != renderSizeType) {
            renderSizeType = type;
            alignRenderingAreaWithTexture();
        }
    }

    /**
     * Zoom and turn come from the TouchRenderHelper, as in BitmapSurfaceTexture.
     */
    @Override
    public void setRoSc(float rotx, float roty, float scale, float sensitive) {
    }

    @Override
    public void setRotationMode(int mode) {
        orthoFilter.setRotation(mode);
    }

    @Override
    public void setScreenMode(int mode) {
        if (mode == 1) {
            statusHelper.setPanoDisPlayMode(PanoMode.DUAL_SCREEN);
        } else if (mode == 2) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FIT);
        } else if (mode == 3) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN_FILL);
        } else if (mode != 4 && mode != 5) {
            statusHelper.setPanoDisPlayMode(PanoMode.SINGLE_SCREEN);
        }
    }

    /**
     * The size type comes through setRenderSizeType, as in BitmapSurfaceTexture.
     */
    @Override
    public void setScreenRenderType(int type) {
    }

    @Override
    public void setSize(int w, int h) {
        mSurfaceWidth = w;
        mSurfaceHeight = h;
        alignRenderingAreaWithTexture();
    }

    @Override
    public void setSizeChanged() {
        alignRenderingAreaWithTexture();
    }

    /**
     * Size of the decoded frames; non-positive sizes (not known yet) are ignored.
     */
    @Override
    public void setVideoSize(int w, int h) {
        if (w > 0 && h > 0 && (w != srcVideoWidth || h != srcVideoHeight)) {
            srcVideoWidth = w;
            srcVideoHeight = h;
            alignRenderingAreaWithTexture();
        }
    }

    @Override
    public void takePhoto() {
        shouldTake = true;
    }

    /**
     * replace swaps in the callback; otherwise it is set only if none is registered yet.
     */
    @Override
    public void setRecordingCallback(RecordingCallback callback, boolean replace) {
        if (replace || recordingCallback == null) {
            recordingCallback = callback;
        }
    }
}
