package com.alrenia.rxdrone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's compositor and GPU, as far as the video view needs them; Robolectric has neither.
 * A TextureView gets its SurfaceTexture when it is laid out, as the hardware renderer gives it on
 * its first draw. A Surface made on a SurfaceTexture gets a window that software drawing
 * (lockCanvas / unlockCanvasAndPost) can fill, and a bitmap handed to a GL texture
 * (GLUtils.texImage2D) counts as drawn: the video view shows the newest picture posted either way.
 * A picture posted to a SurfaceTexture's window tells that SurfaceTexture's frame listener, and
 * glReadPixels reads back the newest picture (bottom row first, as GL reads).
 */
@Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class Compositor extends ShadowNativeSurface {

    private static final long FIRST_WINDOW = 0x7F00_0000_0000L;
    private static final AtomicLong nextId = new AtomicLong(FIRST_WINDOW);
    /** The windows locked by nativeLockCanvas, with the bitmap each draws into. */
    private static final Map<Long, Bitmap> locks = new ConcurrentHashMap<>();
    static volatile Bitmap shown;

    /** The SurfaceTexture (consumer) behind each window made on one. */
    private static final Map<Long, java.lang.ref.WeakReference<SurfaceTexture>> consumers = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture surfaceTexture) {
        long id = nextId.incrementAndGet();
        consumers.put(id, new java.lang.ref.WeakReference<>(surfaceTexture));
        return id;
    }

    private static boolean ours(long id) {
        return id > FIRST_WINDOW && id <= nextId.get();
    }

    @Implementation
    protected static boolean nativeIsValid(long id) {
        return ours(id) || ShadowNativeSurface.nativeIsValid(id);
    }

    @Implementation
    protected static long nativeLockCanvas(long id, Canvas canvas, Rect dirty) {
        if (!ours(id)) {
            return ShadowNativeSurface.nativeLockCanvas(id, canvas, dirty);
        }
        // the window's buffer takes the size of the area the producer draws, else 1280x720
        Bitmap bitmap = dirty != null && !dirty.isEmpty()
                ? Bitmap.createBitmap(dirty.width(), dirty.height(), Bitmap.Config.ARGB_8888)
                : Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        locks.put(id, bitmap);
        return id;
    }

    @Implementation
    protected static void nativeUnlockCanvasAndPost(long id, Canvas canvas) {
        Bitmap bitmap = locks.remove(id);
        if (bitmap == null) {
            ShadowNativeSurface.nativeUnlockCanvasAndPost(id, canvas);
            return;
        }
        canvas.setBitmap(null);
        shown = bitmap;
        java.lang.ref.WeakReference<SurfaceTexture> consumer = consumers.get(id);
        if (consumer != null) {
            // what the buffer queue does for a new frame: the consumer's onFrameAvailable, on its handler
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(java.lang.ref.WeakReference.class, consumer));
        }
    }

    @Implementation
    protected static void nativeRelease(long id) {
        if (!ours(id)) {
            ShadowNativeSurface.nativeRelease(id);
        }
    }

    /** The GPU's side of GLUtils: a picture uploaded to a texture is shown. */
    @Implements(value = GLUtils.class, isInAndroidSdk = false)
    public static class Gpu {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            shown = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /** The GPU's read-back: glReadPixels gives the newest picture, scaled to the area read. */
    @Implements(value = android.opengl.GLES20.class, isInAndroidSdk = false)
    public static class Pixels extends org.robolectric.shadows.ShadowGLES20 {
        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, java.nio.Buffer pixels) {
            Bitmap picture = shown;
            if (picture == null || width <= 0 || height <= 0) {
                return;
            }
            // bottom row first, in the bytes a bitmap's pixels take (RGBA on the phone)
            android.graphics.Matrix flip = new android.graphics.Matrix();
            flip.setScale(width / (float) picture.getWidth(), -height / (float) picture.getHeight());
            flip.postTranslate(0, height);
            Bitmap read = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(read).drawBitmap(picture, flip, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
            read.copyPixelsToBuffer(pixels);
            pixels.rewind();
        }
    }

    /**
     * EGL as far as windows go: each window surface remembers its window, and a buffer swap on
     * it hands the drawn picture to what consumes that window (an encoder's input surface).
     */
    @Implements(value = android.opengl.EGL14.class, isInAndroidSdk = false)
    public static class Egl extends org.robolectric.shadows.ShadowEGL14 {
        private static final AtomicLong nextSurface = new AtomicLong(0x5000);
        private static final Map<Long, Object> windows = new ConcurrentHashMap<>();
        private static final Map<Long, Long> presentation = new ConcurrentHashMap<>();

        @Implementation
        protected static android.opengl.EGLSurface eglCreateWindowSurface(android.opengl.EGLDisplay display,
                android.opengl.EGLConfig config, Object window, int[] attributes, int offset) {
            long handle = nextSurface.incrementAndGet();
            windows.put(handle, window);
            return ReflectionHelpers.callConstructor(android.opengl.EGLSurface.class, ReflectionHelpers.ClassParameter.from(long.class, handle));
        }

        @Implementation
        protected static boolean eglSwapBuffers(android.opengl.EGLDisplay display, android.opengl.EGLSurface surface) {
            Object window = surface == null ? null : windows.get(surface.getNativeHandle());
            if (window != null) {
                Long nanos = presentation.get(surface.getNativeHandle());
                MediaShadows.Codecs.swapped(window, nanos != null ? nanos : System.nanoTime());
            }
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(android.opengl.EGLDisplay display, android.opengl.EGLSurface surface) {
            if (surface != null) {
                windows.remove(surface.getNativeHandle());
                presentation.remove(surface.getNativeHandle());
            }
            return true;
        }
    }

    /** The presentation time a window's next frame carries. */
    @Implements(value = android.opengl.EGLExt.class, isInAndroidSdk = false)
    public static class EglTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(android.opengl.EGLDisplay display, android.opengl.EGLSurface surface, long nanos) {
            if (surface != null) {
                Egl.presentation.put(surface.getNativeHandle(), nanos);
            }
            return true;
        }
    }

    /** Gives each laid-out TextureView that has none its SurfaceTexture, and tells its listener. */
    static void attachSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTexture() == null && textureView.isAttachedToWindow()
                    && textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                SurfaceTexture surfaceTexture = new SurfaceTexture(false);
                surfaceTexture.setDefaultBufferSize(textureView.getWidth(), textureView.getHeight());
                ReflectionHelpers.setField(TextureView.class, textureView, "mSurface", surfaceTexture);
                if (textureView.getSurfaceTextureListener() != null) {
                    textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture,
                            textureView.getWidth(), textureView.getHeight());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                attachSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A TextureView shows the newest picture, fitted in its middle, where it is drawn. */
    @Implements(value = TextureView.class, isInAndroidSdk = false)
    public static class Screen extends ShadowTextureView {
        @RealObject
        TextureView view;

        @Implementation
        protected void draw(Canvas canvas) {
            Bitmap picture = shown;
            if (picture != null) {
                float scale = Math.min(view.getWidth() / (float) picture.getWidth(), view.getHeight() / (float) picture.getHeight());
                int w = Math.round(picture.getWidth() * scale), h = Math.round(picture.getHeight() * scale);
                int left = (view.getWidth() - w) / 2, top = (view.getHeight() - h) / 2;
                canvas.drawBitmap(picture, null, new Rect(left, top, left + w, top + h), null);
            }
        }
    }
}
