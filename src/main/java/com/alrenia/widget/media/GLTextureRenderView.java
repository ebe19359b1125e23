/*
 * Shows video in a TextureView whose SurfaceTexture feeds an OpenGL renderer, or a bitmap renderer
 * when bitmap mode is on. SurfaceCallback listens for texture lifecycle events and stores the
 * texture and sizes. When a texture appears it builds an InternalSurfaceHolder and puts it in a
 * static field that every instance of the view shares. Player setup then goes through that holder:
 * bindToMediaPlayer or getSurface calls openSurface, which builds the renderer and returns a
 * Surface on the renderer's video texture. Most public setters forward to the shared holder and on
 * to its renderer, and do nothing while either is missing; render type and bitmap mode are static
 * and are reapplied to each new holder.
 */
package com.alrenia.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.alrenia.rxdrone.MainApplication;
import com.yang.firework.ParticleLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.ISurfaceTextureHolder;
import tv.danmaku.ijk.media.player.ISurfaceTextureHost;

/**
 * Size comes from MeasureHelper, and each instance caches one Surface, while renderer state lives
 * in the static holder, so the holder created most recently by any instance is the one all setters
 * reach.
 */
public class GLTextureRenderView extends TextureView implements IRenderView {

    private static final String TAG = "GLTextureRenderView";
    Context mContext;
    private MeasureHelper mMeasureHelper;
    private Surface mSurface;
    private SurfaceCallback mSurfaceCallback;
    /**
     * Static, so the value set by the latest constructor applies to every instance; it is read
     * each time a holder is created to choose between bitmap and GL rendering.
     */
    private static boolean bitmapState = false;
    /**
     * Render size type given to each new holder's renderer; setAspectRatio maps the aspect ratio
     * onto it, and being static, the value outlives any one view.
     */
    private static int renderType = 7;
    private VideoTextureRenderer rendererGl;
    /**
     * Replaced when a texture becomes available, by addRenderCallback when a texture already
     * exists, and by each getSurfaceHolder call; set to null when the texture is destroyed.
     */
    private static InternalSurfaceHolder internalSurfaceHolder;

    public GLTextureRenderView(Context context) {
        super(context);
        initView(context);
        bitmapState = false;
    }

    public GLTextureRenderView(Context context, boolean b) {
        super(context);
        initView(context);
        bitmapState = b;
    }

    public GLTextureRenderView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        bitmapState = false;
    }

    public GLTextureRenderView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        bitmapState = false;
    }

    /**
     * Unlike the other constructors, this one leaves bitmapState as another instance last set it.
     */
    public GLTextureRenderView(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The callback takes the measure helper's video size at creation; setGLSize can replace it
     * later and holders made afterwards use the new size.
     */
    private void initView(final Context context) {
        mContext = context;
        mMeasureHelper = new MeasureHelper(this);
        mSurfaceCallback = new SurfaceCallback(this);
        mSurfaceCallback.setParams(context);
        mSurfaceCallback.setSrcSize(mMeasureHelper.getVideoWidth(), mMeasureHelper.getVideoHeight());
        setSurfaceTextureListener(mSurfaceCallback);
    }

    private void setGLRender(VideoTextureRenderer gl) {
        rendererGl = gl;
    }

    /**
     * The two flags bracket the superclass teardown, so releaseSurfaceTexture can tell whether
     * detaching has started or has finished when it decides who releases a texture.
     */
    @Override
    protected void onDetachedFromWindow() {
        mSurfaceCallback.willDetachFromWindow();
        super.onDetachedFromWindow();
        mSurfaceCallback.didDetachFromWindow();
    }

    public View getView() {
        return this;
    }

    public boolean shouldWaitForResize() {
        return false;
    }

    /**
     * Non-positive sizes are ignored and trigger no layout pass.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    /**
     * The view itself is rotated by the given degrees, and the measure helper also records the
     * angle.
     */
    public void setVideoRotation(int degree) {
        mMeasureHelper.setVideoRotation(degree);
        setRotation(degree);
    }

    /**
     * Aspect ratio 3 maps to type 7, ratios 2 and 0 to 9, and 1 to 8; any other ratio keeps the
     * earlier type. For example, ratio 1 gives 8, while ratio 5 after ratio 3 leaves 7. The
     * callback gets the helper's stored ratio rather than the raw argument.
     */
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        mSurfaceCallback.setmCurrentAspectRatio(mMeasureHelper.getAspectRatio());
        if (aspectRatio == 3){
            this.renderType = 7;
        } else if (aspectRatio == 2){
            this.renderType = 9;
        } else if (aspectRatio == 0) {
            this.renderType = 9;
        } else if(aspectRatio == 1){
            this.renderType = 8;
        }
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setRenderSizeType(renderType);
        }
        requestLayout();
    }

    /**
     * The measure helper alone supplies the size; the superclass measurement is not run.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    public void setFilter(int number) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setFilter(number);
        }

    }

    public void setRAS(float radians, float scaleFactor, float tx, float ty) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setRAS(radians, scaleFactor, tx, ty);
        }
    }


    /**
     * With aspect ratio 0, the width is scaled so the source fits the view height with its
     * proportions kept. For example, a 1280x720 source in a view 1080 high gives 1280*(1080/720) =
     * 1920, so the size is 1920x1080. Ratio 3 uses the view's own size, and other ratios change
     * nothing. Only the stored size used by the next openSurface is changed.
     */
    public void initGLSize(int srcw,int srch){
        if(internalSurfaceHolder!=null){
            if (mMeasureHelper.getAspectRatio() == 0) {
                int dstw = (int)(srcw*((float)getView().getHeight()/(float)srch));
                internalSurfaceHolder.setParams(dstw,getView().getHeight(),getContext());
            }else if(mMeasureHelper.getAspectRatio() == 3){
                internalSurfaceHolder.setParams(getView().getWidth(),getView().getHeight(),getContext());
            }
        }
    }

    /**
     * The size is stored on the callback for holders created later, and it is also pushed to the
     * current holder's renderer if one exists.
     */
    public void setGLSize(int srcw,int srch){
        if (mSurfaceCallback != null){
            mSurfaceCallback.setSrcSize(srcw,srch);
        }
        if (internalSurfaceHolder != null){
            internalSurfaceHolder.setVideoSize(srcw,srch);
        }
    }

    /**
     * Like the setters around it, this does nothing when no holder exists. The holder in turn
     * ignores the call until openSurface, or bitmap mode, has created a renderer.
     */
    public void setMode(int mode) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setMode(mode);
        }
    }
    public void setScreenMode(int mode) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setScreenMode(mode);
        }
    }

    public void setScreenRenderType(int type) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setScreenRenderType(type);
        }
    }

    public void setRecordState(boolean state) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setRecordState(state);
        }
    }

    public void setSizeChanged() {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setSizeChanged();
        }
    }

    public void setRotationMode(int mode) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setRotationMode(mode);
        }
    }

    /**
     * Returns null when no texture is available, and also while the holder has not yet opened a
     * renderer.
     */
    public IMediaGles getVideoTextureRenderer() {
        if (internalSurfaceHolder != null) {
            return internalSurfaceHolder.getVideoTextureRenderer();
        }
        return null;
    }

    public void setParticleSystem(ParticleLayer particles) {
        if (internalSurfaceHolder != null) {
            internalSurfaceHolder.setParticleSystem(particles);
        }
    }

    public void setRenderCallback(RecordingCallback callback, boolean glThread) {
        if(internalSurfaceHolder != null){
            internalSurfaceHolder.setCallback(callback, glThread);
        }
    }

    public void take() {
        if(internalSurfaceHolder != null){
            internalSurfaceHolder.take();
        }
    }
    public void setVSize(int w,int h) {
        if(internalSurfaceHolder != null){
            internalSurfaceHolder.setSize(w, h);
        }
    }

    public void setDstSize(int dstw,int dsth) {
        if(internalSurfaceHolder != null){
            internalSurfaceHolder.setDstSize(dstw, dsth);
        }
    }
    /**
     * Falls back to 1920 when there is no holder, but a holder without a renderer reports 0.
     */
    public int getSurfaceWidth() {
        if (internalSurfaceHolder != null){
            return internalSurfaceHolder.getSurfaceWidth();
        }
        return 1920;
    }

    public int getSurfaceHeight() {
        if (internalSurfaceHolder != null){
            return internalSurfaceHolder.getSurfaceHeight();
        }
        return 1080;
    }

    /**
     * Connects a media player to the view's texture and owns the renderer that openSurface
     * creates. Its stored size and context apply only to renderers built after they are set.
     */
    private static final class InternalSurfaceHolder implements IRenderView.ISurfaceHolder {
        private GLTextureRenderView mTextureView;
        private SurfaceTexture mSurfaceTexture;
        private ISurfaceTextureHost mSurfaceTextureHost;
        private boolean isBitmap;
        private IMediaGles rendererInter;
        private Context holderContext;
        /**
         * Defaults used by the three-argument constructor, which getSurfaceHolder relies on before
         * setParams overwrites them.
         */
        private int surfaceWidth = 1920,surfaceHeight = 1080;

        public InternalSurfaceHolder(GLTextureRenderView textureView,
                                     SurfaceTexture surfaceTexture,
                                     ISurfaceTextureHost surfaceTextureHost) {
            mTextureView = textureView;
            mSurfaceTexture = surfaceTexture;
            mSurfaceTextureHost = surfaceTextureHost;
        }

        public InternalSurfaceHolder(GLTextureRenderView textureView,
                                     SurfaceTexture surfaceTexture,
                                     ISurfaceTextureHost surfaceTextureHost,
                                     int w, int h, Context context) {
            mTextureView = textureView;
            mSurfaceTexture = surfaceTexture;
            mSurfaceTextureHost = surfaceTextureHost;
            this.surfaceWidth = w;
            this.surfaceHeight = h;
            this.holderContext =context;

        }

        /**
         * Only the stored values change; a renderer that already exists keeps its size, and a null
         * context keeps the earlier one.
         */
        public void setParams(int w, int h, Context context) {
            this.surfaceWidth = w;
            this.surfaceHeight = h;
            if (context != null) {
                this.holderContext = context;
            }
        }

        /**
         * Players that manage their own SurfaceTexture share it with the view directly. Other
         * players get a Surface from openSurface.
         */
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp == null)
                return;
            if (mp instanceof ISurfaceTextureHolder) {
                ISurfaceTextureHolder textureHolder = ((ISurfaceTextureHolder) mp);
                // Ownership is handed over first, so a later destroy returns false and the
                // TextureView leaves the texture to the player.
                mTextureView.mSurfaceCallback.setOwnSurfaceTexture(false);
                SurfaceTexture surfaceTexture = textureHolder.getSurfaceTexture();
                if (surfaceTexture != null) {
                    // The player already has a texture, so the view adopts that one in place of
                    // its own.
                    mTextureView.setSurfaceTexture(surfaceTexture);
                } else {
                    // The player receives this holder's texture and gets the callback as its host,
                    // so the texture comes back through releaseSurfaceTexture.
                    textureHolder.setSurfaceTexture(mSurfaceTexture);
                    textureHolder.setSurfaceTextureHost(mTextureView.mSurfaceCallback);
                }
            } else {
                // In bitmap mode openSurface returns null, so the player gets no surface.
                mp.setSurface(openSurface());
            }
        }

        @Override
        public IRenderView getRenderView() {
            return mTextureView;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return null;
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        @Override
        public Surface openSurface() {
            // Without a texture, only bitmap mode can go on; GL mode returns null at once.
            final SurfaceTexture mSurfaceTextureC = this.mSurfaceTexture;
            if (mSurfaceTextureC == null && !isBitmap)
                return null;
            // This checks the static shared holder, which may be a different instance from this
            // one. If its GL renderer is running, it is paused and the thread waits a fixed 250 ms
            // before a new renderer is built on the same view texture.
            if (internalSurfaceHolder != null && internalSurfaceHolder.getRunning()){
                internalSurfaceHolder.onPause();
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (isBitmap) {
                // An existing bitmap renderer is kept, so repeated calls from setShowBitmap and
                // getSurface build it only once; a GL renderer is replaced. This mode never
                // returns a Surface.
                if (rendererInter == null || !(rendererInter instanceof BitmapSurfaceTexture)) {
                    rendererInter = new BitmapSurfaceTexture(MainApplication.getApplication().getApplicationContext(),mTextureView.getSurfaceTexture(),this.surfaceWidth,this.surfaceHeight);
                }
                return null;
            } else {
                // Each call builds a new GL renderer that draws into the view's own SurfaceTexture
                // at the stored size, and it becomes this holder's renderer at once.
                VideoTextureRenderer newGl = new VideoTextureRenderer(null,mTextureView.getSurfaceTexture(), this.surfaceWidth,this.surfaceHeight);
                SurfaceTexture videoTexture = newGl.getVideoTexture();
                this.rendererInter = newGl;
                // The renderer creates its video texture asynchronously; wait until it exists.
                while (videoTexture == null) {
                    try {
                        Thread.sleep(50);
                        videoTexture = newGl.getVideoTexture();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return new Surface(videoTexture);
            }
        }

        /**
         * Forwarders from here on do nothing until openSurface or bitmap mode has set a renderer.
         */
        public void setFilter(int number) {
            if (rendererInter != null) {
                rendererInter.setFilterNumb(number);
            }
        }

        public void setCallback(RecordingCallback callback, boolean b) {
            if (rendererInter != null) {
                rendererInter.setRecordingCallback(callback,b);
            }
        }
        public void setSize(int w,int h) {
            if (rendererInter != null) {
                rendererInter.setSize(w,h);
            }
        }
        public void setDstSize(int w,int h) {
            if (rendererInter != null) {
                rendererInter.setDstSize(w,h);
            }
        }

        public void setRAS(float radians, float scaleFactor, float tx, float ty) {
            if (rendererInter != null) {
                rendererInter.setRoSc(radians,scaleFactor,tx,ty);
            }
        }

        public void setVideoSize(int w,int h) {
            if (rendererInter != null) {
                rendererInter.setVideoSize(w,h);
            }
        }

        public void setMode(int i) {
            if (rendererInter != null) {
                rendererInter.setMode(i);
            }
        }

        public void setRenderSizeType(int i) {
            if (rendererInter != null) {
                rendererInter.setRenderSizeType(i);
            }
        }

        public void setScreenRenderType(int i) {
            if (rendererInter != null) {
                rendererInter.setScreenRenderType(i);
            }
        }

        public IMediaGles getVideoTextureRenderer() { return rendererInter; }
        public void setParticleSystem(ParticleLayer particles) {
        }

        public void setScreenMode(int mode) {
            if (rendererInter != null) {
                rendererInter.setScreenMode(mode);
            }
        }

        public void setRecordState(boolean state) {
            if (rendererInter != null) {
                rendererInter.setRecordState(state);
            }
        }
        public void setSizeChanged() {
            if (rendererInter != null) {
                rendererInter.setSizeChanged();
            }
        }

        public void setRotationMode(int mode) {
            if (rendererInter != null) {
                rendererInter.setRotationMode(mode);
            }
        }

        /**
         * Only GL renderers can be paused or report that they are running; a bitmap renderer is
         * skipped, so getRunning returns false for it.
         */
        public void onPause() {
            if (rendererInter != null && rendererInter instanceof VideoTextureRenderer){
                ((VideoTextureRenderer)rendererInter).onPause();
            }
        }

        public boolean getRunning() {
            if (rendererInter != null && rendererInter instanceof VideoTextureRenderer){
                return ((VideoTextureRenderer)rendererInter).getRunning();
            }
            return false;
        }

        public void take() {
            if (rendererInter != null) {
                rendererInter.takePhoto();
            }
        }
        /**
         * Turning bitmap mode on builds the bitmap renderer at once. Turning it off keeps any
         * current renderer until the next openSurface.
         */
        public void setShowBitmap(boolean b) {
            this.isBitmap = b;
            if (b) {
                openSurface();
            }
        }
        /**
         * Reports the renderer's width, not the stored surfaceWidth, so the result is 0 until a
         * renderer exists.
         */
        public int getSurfaceWidth() {
             if (rendererInter == null){
                 return 0;
             }
            return rendererInter.getWidth();
        }

        public int getSurfaceHeight() {
            if (rendererInter == null){
                return 0;
            }
            return rendererInter.getHeight();
        }
    }

    /**
     * Receives TextureView lifecycle events, keeps the latest texture and size, and builds holders
     * from them. It also acts as the texture host that players hand textures back to.
     */
    private static final class SurfaceCallback implements SurfaceTextureListener, ISurfaceTextureHost {
        private SurfaceTexture mSurfaceTexture;
        private boolean mIsFormatChanged;
        private int mWidth;
        private int mHeight;
        /**
         * Only stored by setAspectRatio; nothing shown here reads it.
         */
        private int mCurrentAspectRatio = 2;
        /**
         * Held weakly, so a player that keeps this callback as its host does not keep the view
         * alive; get may return null once the view is collected.
         */
        private WeakReference<GLTextureRenderView> mWeakRenderView;
        /**
         * True while the TextureView should release the texture on destroy; bindToMediaPlayer
         * clears it when a player takes over the texture.
         */
        private boolean mOwnSurfaceTexture = true;
        private boolean mWillDetachFromWindow = false;
        private boolean mDidDetachFromWindow = false;
        private int mSrcWidth;
        private int mSrcHeight;
        private Context callbackContext;
        /**
         * Used as a concurrent set where each callback maps to itself, so callbacks can be added
         * or removed while an event loop is going through the keys.
         */
        private Map<IRenderCallback, Object> mRenderCallbackMap = new ConcurrentHashMap<>();

        public SurfaceCallback(GLTextureRenderView renderView) {
            mWeakRenderView = new WeakReference<>(renderView);
        }
        public void setParams(Context context) {
            this.callbackContext = context;
        }
        public void setOwnSurfaceTexture(boolean own) {
            mOwnSurfaceTexture = own;
        }

        /**
         * Registers the callback and replays events it missed. If a texture exists, it becomes a
         * new shared holder and the callback gets onSurfaceCreated with the stored size. If the
         * size changed after creation, the callback also gets onSurfaceChanged.
         */
        public void addRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.put(callback, callback);
            InternalSurfaceHolder surfaceHolder = null;
            if (mSurfaceTexture != null) {
                surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture, this,mWidth,mHeight,callbackContext);
                internalSurfaceHolder = surfaceHolder;
                internalSurfaceHolder.setShowBitmap(bitmapState);
                internalSurfaceHolder.setRenderSizeType(renderType);
                internalSurfaceHolder.setVideoSize(mSrcWidth, mSrcHeight);
                callback.onSurfaceCreated(surfaceHolder, mWidth, mHeight);
            }
            if (mIsFormatChanged) {
                if (surfaceHolder == null) {
                    surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture, this,mWidth,mHeight,callbackContext);
                    surfaceHolder.setShowBitmap(bitmapState);
                    internalSurfaceHolder.setRenderSizeType(renderType);
                    internalSurfaceHolder.setVideoSize(mSrcWidth, mSrcHeight);
                }
                callback.onSurfaceChanged(surfaceHolder, 0, mWidth, mHeight);
            }
        }

        public void removeRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.remove(callback);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            mSurfaceTexture = surfaceTexture;
            mIsFormatChanged = false;
            mWidth = width;
            mHeight = height;
            // The holder keeps the real size for openSurface, while callbacks are told 0x0.
            InternalSurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture, this,mWidth,mHeight,callbackContext);
            internalSurfaceHolder = surfaceHolder;
            // In bitmap mode this builds the bitmap renderer. Otherwise no renderer exists yet, so
            // the render type and source size calls below have no effect.
            internalSurfaceHolder.setShowBitmap(bitmapState);
            internalSurfaceHolder.setRenderSizeType(renderType);
            internalSurfaceHolder.setVideoSize(mSrcWidth, mSrcHeight);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceCreated(surfaceHolder, 0,  0);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            mSurfaceTexture = surfaceTexture;
            mIsFormatChanged = true;
            mWidth = width;
            mHeight = height;
            Log.i(TAG, "onSurfaceTextureSizeChanged width=" + width +" ,h="+ height);
            // The holder passed to callbacks is fresh, while size settings go to the shared
            // holder when one exists.
            InternalSurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture, this,mWidth,mHeight,callbackContext);
            surfaceHolder.setShowBitmap(bitmapState);
            if (internalSurfaceHolder != null) {
                internalSurfaceHolder.setRenderSizeType(renderType);
                internalSurfaceHolder.setVideoSize(mSrcWidth, mSrcHeight);
                // Updates only the stored size used by the next openSurface; a renderer that is
                // already running is not resized here.
                internalSurfaceHolder.setParams(width, height,callbackContext);
            }
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceChanged(surfaceHolder, 0,  width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The callbacks get a fresh holder with zero size, while the shared holder's GL
            // renderer is paused before they run.
            mSurfaceTexture = surfaceTexture;
            mIsFormatChanged = false;
            mWidth = 0;
            mHeight = 0;
            InternalSurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakRenderView.get(), mSurfaceTexture, this,mWidth,mHeight,callbackContext);
            surfaceHolder.setShowBitmap(bitmapState);
            if (internalSurfaceHolder != null) {
                internalSurfaceHolder.setRenderSizeType(renderType);
                internalSurfaceHolder.setVideoSize(mSrcWidth, mSrcHeight);
                internalSurfaceHolder.onPause();
            }
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceDestroyed(surfaceHolder);
            }
            // Cleared after the callbacks run, and the view's cached Surface is dropped as well,
            // so getSurface opens a new one after the next texture appears.
            internalSurfaceHolder = null;
            GLTextureRenderView renderView = mWeakRenderView.get();
            if (renderView != null) {
                renderView.mSurface = null;
            }
            // True lets the TextureView release the texture; false leaves it to the player that
            // took ownership.
            return mOwnSurfaceTexture;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        /**
         * A texture other than the current one is always released. For the current texture that a
         * player took over, release happens only after detaching has finished. Before that,
         * ownership goes back to the view, so the next destroy returns true and the TextureView
         * releases it. A null texture is ignored.
         */
        @Override
        public void releaseSurfaceTexture(SurfaceTexture surfaceTexture) {
            if (surfaceTexture == null) {
            } else if (mDidDetachFromWindow) {
                if (surfaceTexture != mSurfaceTexture) {
                    surfaceTexture.release();
                } else if (!mOwnSurfaceTexture) {
                    surfaceTexture.release();
                }
            } else if (mWillDetachFromWindow) {
                if (surfaceTexture != mSurfaceTexture) {
                    surfaceTexture.release();
                } else if (!mOwnSurfaceTexture) {
                    setOwnSurfaceTexture(true);
                }
            } else {
                if (surfaceTexture != mSurfaceTexture) {
                    surfaceTexture.release();
                } else if (!mOwnSurfaceTexture) {
                    setOwnSurfaceTexture(true);
                }
            }
        }

        /**
         * Neither flag is ever cleared, so once set it stays set for the life of this callback.
         */
        public void willDetachFromWindow() {
            mWillDetachFromWindow = true;
        }

        public void didDetachFromWindow() {
            mDidDetachFromWindow = true;
        }

        public void setmCurrentAspectRatio(int mCurrentAspectRatio) {
            this.mCurrentAspectRatio = mCurrentAspectRatio;
        }
        public void setSrcSize(int width,int height) {
            mSrcWidth = width;
            mSrcHeight = height;
        }
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.addRenderCallback(callback);
    }

    /**
     * Each call replaces the shared holder, using the stored texture, which may be null before one
     * is available. The holder is sized from the video dimensions rather than from the view.
     */
    public IRenderView.ISurfaceHolder getSurfaceHolder() {
        internalSurfaceHolder = new InternalSurfaceHolder(this, mSurfaceCallback.mSurfaceTexture, mSurfaceCallback);
        internalSurfaceHolder.setShowBitmap(bitmapState);
        internalSurfaceHolder.setRenderSizeType(renderType);
        internalSurfaceHolder.setVideoSize(mMeasureHelper.getVideoWidth(), mMeasureHelper.getVideoHeight());
        internalSurfaceHolder.setParams(mMeasureHelper.getVideoWidth(), mMeasureHelper.getVideoHeight(),mContext);
        return internalSurfaceHolder;
    }

    public Surface getSurface() {
        // The first non-null Surface is cached until the texture is destroyed, and returned even
        // after the holder is replaced. A
        // null result, as in bitmap mode, is retried on the next call.
        if (mSurface == null && internalSurfaceHolder != null) {
            mSurface = internalSurfaceHolder.openSurface();
        }
        return mSurface;
    }
    /**
     * Returns the current holder's texture, or null when no holder exists.
     */
    public SurfaceTexture getSurfaceTexture_() {
        if (internalSurfaceHolder != null){
            return internalSurfaceHolder.getSurfaceTexture();
        }
        return null;
    }
    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.removeRenderCallback(callback);
    }

    /**
     * Reports this class name so accessibility services see the subclass rather than TextureView.
     */
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(GLTextureRenderView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(GLTextureRenderView.class.getName());
    }
}
