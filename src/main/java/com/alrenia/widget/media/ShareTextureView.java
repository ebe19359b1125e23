/*
 * Sizes itself through a MeasureHelper and hands its SurfaceTexture to a ShareGLSurfaceTexture
 * once Android reports the surface available. Each public control call (EGL start and stop with a
 * given context, texture id, frame signal, size change, running query) goes to a private
 * SurfaceTextureListener, which passes it on to the ShareGLSurfaceTexture it holds. That object
 * exists only between the surface-available and surface-destroyed callbacks. Calls made outside
 * that window do nothing, and isRunning then reports false.
 */
package com.alrenia.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.WeakReference;

public class ShareTextureView extends TextureView {

    private MeasureHelper mMeasureHelper;

    private SurfaceCallback mSurfaceCallback;

    public ShareTextureView(Context context) {
        super(context);
        initView(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public ShareTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Called from every constructor, so onMeasure always finds a helper. Registering the callback
     * as the listener is how the view learns when its SurfaceTexture is ready.
     */
    private void initView(Context context) {
        mMeasureHelper = new MeasureHelper(this);

        mSurfaceCallback = new SurfaceCallback(this, context);

        setSurfaceTextureListener(mSurfaceCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The helper receives the parent's specs, and its computed width and height become the
        // measured size in place of TextureView's own result.
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    /**
     * Takes effect only while the surface exists; a call made before onSurfaceTextureAvailable is
     * silently ignored.
     */
    public void startEgl(EGLContext eglContext) {
        if (mSurfaceCallback != null) {
            mSurfaceCallback.startEGL(eglContext);
        }
    }

    public void stopEgl() {
        if (mSurfaceCallback != null) {
            mSurfaceCallback.stopEGL();
        }
    }

    public boolean isRunning() {
        if (mSurfaceCallback != null) {
            return mSurfaceCallback.isRunning();
        }
        return false;
    }

    public void setTextureID(int id) {
        if (mSurfaceCallback != null) {
            mSurfaceCallback.setTextureID(id);
        }
    }

    public void setTextureFrame() {
        if (mSurfaceCallback != null) {
            mSurfaceCallback.frameAvailable();
        }
    }

    public void onSizeChange(int w, int h) {
        if (mSurfaceCallback != null) {
            mSurfaceCallback.onSizeChange(w, h);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Both accessibility hooks report this subclass's class name rather than TextureView's.
        event.setClassName(ShareTextureView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ShareTextureView.class.getName());
    }

    /**
     * Turns TextureView lifecycle events into calls on a ShareGLSurfaceTexture. It holds the view
     * only through a weak reference, so this listener does not by itself keep the view reachable.
     */
    private static final class SurfaceCallback implements SurfaceTextureListener {

        private WeakReference<ShareTextureView> mWeakSurfaceView;
        private int mWidth;
        private int mHeight;

        ShareGLSurfaceTexture shareGlSurfaceTexture;
        private Context aContext;

        public ShareGLSurfaceTexture getShareGlSurfaceTexture() {
            return shareGlSurfaceTexture;
        }

        public SurfaceCallback(ShareTextureView surfaceView) {
            mWeakSurfaceView = new WeakReference<>(surfaceView);
        }

        /**
         * The context is stored for the ShareGLSurfaceTexture created later; the one-argument
         * constructor leaves it null.
         */
        public SurfaceCallback(ShareTextureView surfaceView, Context context) {
            this.aContext = context;
            mWeakSurfaceView = new WeakReference<>(surfaceView);
        }

        public void startEGL(EGLContext eglContext) {
            if (shareGlSurfaceTexture != null) {
                shareGlSurfaceTexture.startEgl(eglContext);
            }
        }

        public void stopEGL() {
            if (shareGlSurfaceTexture != null) {
                shareGlSurfaceTexture.stopEgl();
            }
        }

        public boolean isRunning() {
            if (shareGlSurfaceTexture != null) {
                return shareGlSurfaceTexture.isRunning();
            }
            return false;
        }

        public void setTextureID(int id) {
            if (shareGlSurfaceTexture != null) {
                shareGlSurfaceTexture.setTextureId(id);
            }
        }

        public void frameAvailable() {
            if (shareGlSurfaceTexture != null) {
                shareGlSurfaceTexture.frameAvailable();
            }
        }

        public void onSizeChange(int w, int h) {
            if (shareGlSurfaceTexture != null) {
                shareGlSurfaceTexture.setSize(w, h);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            mWidth = 0;
            mHeight = 0;
            // The width and height passed in are ignored: the renderer is always built at
            // 1920x1080 and given the same video size, whatever the view measures.
            int videoW = 1920;
            int videoH = 1080;
            // A fresh object is created on each availability, so after the surface is destroyed
            // and recreated, startEgl must be called again.
            shareGlSurfaceTexture = new ShareGLSurfaceTexture(aContext, surfaceTexture, 1920, 1080);
            shareGlSurfaceTexture.setVideoSize(videoW, videoH);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            mWidth = 0;
            mHeight = 0;
            // EGL is stopped before the reference is dropped, so the forwarders fall back to
            // no-ops. Returning false tells TextureView not to release the SurfaceTexture itself.
            if (shareGlSurfaceTexture != null) {
                shareGlSurfaceTexture.stopEgl();
                shareGlSurfaceTexture = null;
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

}
