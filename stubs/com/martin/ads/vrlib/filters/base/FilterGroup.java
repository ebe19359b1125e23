// Stand-in for the vrlib panorama library's filter chain (not served by any registry): runs its
// filters one after another through frame buffers of the input size; the last one draws into the
// framebuffer that was bound when the group was called. Tasks queued from other threads run on the
// GL thread before the next frame.
package com.martin.ads.vrlib.filters.base;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.martin.ads.vrlib.filters.vr.Cylinder2DPlugin;
import com.martin.ads.vrlib.filters.vr.Sphere2DPlugin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FilterGroup extends AbsFilter {

    private final List<AbsFilter> filters = new ArrayList<>();
    private final List<FBO> fbos = new ArrayList<>();
    private final LinkedList<Runnable> preDrawTasks = new LinkedList<>();
    private boolean inited;

    public FilterGroup() {
        super(null);
    }

    public void addFilter(AbsFilter filter) {
        filters.add(filter);
    }

    public void addPreDrawTask(Runnable task) {
        synchronized (preDrawTasks) {
            preDrawTasks.add(task);
        }
    }

    /**
     * Swaps the projection stage (ortho, sphere or cylinder) for the given one before the next
     * frame.
     */
    public void changeMode(final AbsFilter modeFilter) {
        addPreDrawTask(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < filters.size(); i++) {
                    AbsFilter filter = filters.get(i);
                    if (filter instanceof OrthoFilter || filter instanceof Sphere2DPlugin
                            || filter instanceof Cylinder2DPlugin) {
                        replace(i, modeFilter);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Replaces the last filter; runs on the GL thread.
     */
    public void switchLastFilter(AbsFilter filter) {
        replace(filters.size() - 1, filter);
    }

    private void replace(int index, AbsFilter filter) {
        AbsFilter old = filters.set(index, filter);
        if (old != filter) {
            old.destroy();
        }
        if (inited) {
            filter.init();
            filter.onFilterChanged(surfaceWidth, surfaceHeight);
            filter.setScreenSize(screenWidth, screenHeight);
        }
    }

    @Override
    public void init() {
        inited = true;
        for (AbsFilter filter : filters) {
            filter.init();
        }
    }

    @Override
    public void destroy() {
        for (AbsFilter filter : filters) {
            filter.destroy();
        }
        for (FBO fbo : fbos) {
            fbo.destroy();
        }
        fbos.clear();
        inited = false;
    }

    @Override
    public void onFilterChanged(int width, int height) {
        super.onFilterChanged(width, height);
        for (AbsFilter filter : filters) {
            filter.onFilterChanged(width, height);
        }
        for (FBO fbo : fbos) {
            fbo.destroy();
        }
        fbos.clear();
        for (int i = 1; i < filters.size(); i++) {
            fbos.add(FBO.newInstance().create(width, height));
        }
    }

    @Override
    public void setScreenSize(int width, int height) {
        super.setScreenSize(width, height);
        for (AbsFilter filter : filters) {
            filter.setScreenSize(width, height);
        }
    }

    @Override
    public void onDrawFrame(int textureId) {
        runPreDrawTasks();
        // Nothing is drawn until onFilterChanged has made the buffers between the filters.
        if (filters.isEmpty() || fbos.size() < filters.size() - 1) {
            return;
        }
        int[] frameBuffer = new int[1];
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, frameBuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int input = textureId;
        for (int i = 0; i < filters.size() - 1; i++) {
            FBO fbo = fbos.get(i);
            fbo.bind();
            filters.get(i).onDrawFrame(input);
            input = fbo.getFrameBufferTextureId();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        filters.get(filters.size() - 1).onDrawFrame(input);
    }

    /**
     * Draws the chain from the given texture into the frame buffer. A null buffer (not made yet)
     * draws nothing, after the queued tasks have run.
     */
    public void drawToFBO(int textureId, FBO fbo) {
        runPreDrawTasks();
        if (fbo == null) {
            return;
        }
        fbo.bind();
        onDrawFrame(textureId);
        fbo.unbind();
    }

    /**
     * As drawToFBO, with the bitmap first loaded into the leading Image2DFilter.
     */
    public void drawBitmapToFBO(int textureId, FBO fbo, Bitmap bitmap) {
        runPreDrawTasks();
        if (bitmap != null && !filters.isEmpty() && filters.get(0) instanceof Image2DFilter) {
            ((Image2DFilter) filters.get(0)).loadBitmap(bitmap);
        }
        drawToFBO(textureId, fbo);
    }

    private void runPreDrawTasks() {
        while (true) {
            Runnable task;
            synchronized (preDrawTasks) {
                task = preDrawTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
