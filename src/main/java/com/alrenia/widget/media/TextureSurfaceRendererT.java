/*
 * Runs an OpenGL ES 2.0 render loop on its own thread, drawing into a window surface built from
 * the given SurfaceTexture. Subclasses supply the GL work. run sets up EGL and calls
 * initGLComponents, then loops about every 20 ms through setFilter (when the requested filter
 * changed), draw, buffer swap and record until onPause clears the running flag. It then calls
 * deinitGLComponents and tears EGL down. EGL objects are created, used and destroyed on that one
 * thread, while other threads only set flags and the filter number.
 */
package com.alrenia.widget.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;
import android.view.Surface;

/**
 * Template OpenGL ES 2.0 renderer that draws into a SurfaceTexture on its own thread.
 */
public abstract class TextureSurfaceRendererT implements Runnable {

    private static final String LOG_TAG = "SurfaceTest.GL";

    private static final int EGL_OPENGL_ES2_BIT = 4;

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    private volatile boolean running;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private Surface outputSurface;

    private EGL14 egl;
    private int frames;
    /**
     * Static, so it is shared by every renderer instance. It is set true once a loop has finished
     * initialising, and false by onPause or after teardown.
     */
    private static boolean isRunning;
    protected Context ctx;
    protected int curentNumber = 0;
    protected boolean mRecording = false;
    protected boolean isFirst = true;
    protected boolean shouldRecord = false;
    protected boolean shouldTake = false;

    Runnable imageRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Variables that will be usefull from outside
     */

    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    protected int resolvedWidth;
    protected int resolvedHeight;
    /**
     * Output SurfaceTexture that frames are drawn to
     */
    protected final SurfaceTexture texture;


    public TextureSurfaceRendererT(Context applicationContext, SurfaceTexture st, int width, int height) {
        ctx = applicationContext;
        texture = st;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        running = true;
    }

    /**
     * The inital startup for GL stuff
     */
    int[] ctxAttr = {
            EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
    };

    int[] surfaceAttr = {
            EGL14.EGL_NONE
    };

    /**
     * Asks for an 8-bit RGBA config that supports ES 2, can draw to a window and is marked
     * recordable on Android.
     */
    int[] confAttr = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
    };

    /**
     * When any renderer is flagged as running, the start is delayed by 100 ms; in both branches a
     * new thread runs this object.
     */
    public void startThread() {
        if (isRunning) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new Thread(this).start();
        } else {
            new Thread(this).start();
        }
    }

    @Override
    public void run() {
        initGL();
        initGLComponents();

        // Set only after initGL and the subclass setup have returned. If onPause came first, the
        // loop body never runs and teardown follows at once.
        isRunning = true;
        while (running) {
            long time = System.currentTimeMillis();

            // Filter changes requested from other threads are applied here on the GL thread. Both
            // numbers start at 0, so setFilter first runs only once a different number is set.
            if (filterNumber != curentNumber) {
                setFilter();
                filterNumber = curentNumber;
            }
            makeCurrent();
            // Buffers are swapped and record is called only when draw returns true, so a subclass
            // can skip a frame without presenting it.
            if (draw() == true) {
                EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                record();
            }

            // Paces the loop to about 50 frames per second. A frame that took 7 ms sleeps 13 ms,
            // while one that took 25 ms yields -5 and no sleep.
            time = 20 - (System.currentTimeMillis() - time);
            if (time > 0) {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                }
            }
        }

        deinitGLComponents();
        deinitGL();
    }

    private long lastFpsOutput = 0;

    private void pingFps() {
        if (lastFpsOutput == 0) {
            lastFpsOutput = System.currentTimeMillis();
        }
        frames++;

        if (System.currentTimeMillis() - lastFpsOutput > 1000) {
            lastFpsOutput = System.currentTimeMillis();
            frames = 0;
        }

    }

    protected abstract void record();

    protected abstract void startRecord();

    protected abstract void endRecord();

    protected abstract void getBitmap();

    protected abstract void readPixels();

    /**
     * Only clears flags. The render thread finishes its current iteration and then tears GL down
     * itself, so this can return before teardown is done.
     */
    public void onPause() {
        isRunning = false;
        running = false;
    }

    private void initGL() {

        //Get EGL display
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int ver[] = new int[2];
        EGL14.eglInitialize(eglDisplay, ver, 0, ver, 1);

        //choose the config

        EGLConfig configs[] = new EGLConfig[1];
        int numConfigs[] = new int[1];
        // Only the first matching config is fetched, and it is used for both the context and the
        // surface.
        EGL14.eglChooseConfig(eglDisplay, confAttr, 0, configs, 0, 1, numConfigs, 0);

        //Create context
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, ctxAttr, 0);
        //Create output surface
        Surface s = new Surface(texture);
        outputSurface = s;
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], s, this.surfaceAttr, 0);

        //Activate context and surface
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        makeCurrent();
    }

    private void deinitGL() {
        // Teardown unbinds the context, destroys the surface, releases the wrapping Surface,
        // destroys the context and then terminates the display. Each handle is reset afterwards,
        // so a repeated call skips it.
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, this.eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }

        if (outputSurface != null) {
            outputSurface.release();
            outputSurface = null;
        }

        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }

        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;
        }

        isRunning = false;
    }

    private EGLConfig chooseEglConfig() {
        int configsCount[] = new int[1];
        EGLConfig configs[] = new EGLConfig[1];
        int confSpec[] = getConfig();
        int numConfigs[] = new int[1];

        if (!EGL14.eglChooseConfig(eglDisplay, confAttr, 0, configs, 0, 1, numConfigs, 0))
            throw new IllegalArgumentException("Failed to choose config: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        else if (configsCount[0] > 0)
            return configs[0];

        return null;
    }

    private int[] getConfig() {
        return new int[]{EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_STENCIL_SIZE, 0, EGL14.EGL_NONE};
    }

    /**
     * Here we initialize our components
     */
    protected abstract void initGLComponents();

    /**
     * Here we free our components if needed
     */
    protected abstract void deinitGLComponents();

    /**
     * Your Draw goes here!
     */
    protected abstract boolean draw();

    private int filterNumber = 0;

    protected abstract void setFilter();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        running = false;
    }

    public void setFilterNumber(int filterNumber) {
        curentNumber = filterNumber;
    }

    public boolean getRunning() {
        return isRunning;
    }

    /**
     * Exceptions from a missing surface or a failed eglMakeCurrent are printed and swallowed, so
     * the render loop goes on to draw even when binding fails.
     */
    public void makeCurrent() {
        try {
            if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
                throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EGLContext getEglContext() {
        return eglContext;
    }
}
