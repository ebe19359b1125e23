/*
 * Runs one recording session at a time by joining an output file, a MediaEncoder and a GL layer.
 * The GL layer draws a texture from the preview's shared EGL context into the encoder's input
 * surface. An atomic state moves from IDLE to RECORDING in start, then through STOPPING back to
 * IDLE in stop; a failed start tears down whatever it built and returns to IDLE. While recording,
 * callers switch textures, report new frames and report the expected frame count. When the drawn
 * count lags behind that expected count, the recorder forces up to two extra draws.
 */
package com.alrenia.widget.recorder;

import android.content.Context;
import android.opengl.EGLContext;
import android.view.Surface;

import com.alrenia.widget.media.ShareGLSurfaceTexture;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 录制器核心类
 * 整合音频源、视频源和编码器
 *
 */
public class Recorder {
    
    private final Context context;
    
    // 状态常量
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_STOPPING = 2;
    
    // 状态
    private final AtomicInteger state = new AtomicInteger(STATE_IDLE);
    
    // 核心组件
    private MediaEncoder encoder;
    private OutputFileHelper outputHelper;
    private ShareGLSurfaceTexture shareGL;
    
    // 配置参数
    private int width = 1920;
    private int height = 1080;
    private int videoBitRate = 4_000_000;
    private int frameRate = 30;
    private int audioBitRate = 128000;
    private AudioSource audioSource;
    
    // 帧时间跟踪
    private volatile long expectedTotalFrames = 0;
    
    public Recorder(Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * 设置视频尺寸
     */
    public void setVideoSize(int width, int height) {
        // The setters only store values; start reads them when it builds the encoder and GL layer,
        // so a change made during a recording applies to the next one.
        this.width = width;
        this.height = height;
    }
    
    /**
     * 设置视频码率
     */
    public void setVideoBitRate(int bitRate) {
        this.videoBitRate = bitRate;
    }
    
    /**
     * 设置帧率
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
    
    /**
     * 设置音频码率
     */
    public void setAudioBitRate(int audioBitRate) {
        this.audioBitRate = audioBitRate;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.audioSource = audioSource;
    }
    
    /**
     * 开始录制
     * @param sharedEglContext 共享的 EGL Context（来自预览页）
     * @param textureId 视频源纹理ID（来自预览页）
     * @param displayName 文件显示名称
     * @param relativePath MediaStore 相对路径
     */
    public synchronized void start(EGLContext sharedEglContext,
                                    int textureId,
                                    String displayName,
                                    String relativePath) throws IOException {
        // The atomic compare-and-set rejects a second start while recording or stopping and claims
        // the session in one step, so lock-free readers such as isRecording see the change at
        // once.
        if (!state.compareAndSet(STATE_IDLE, STATE_RECORDING)) {
            throw new IllegalStateException("正在录制或停止中");
        }
        
        try {
        // 1. 准备输出文件
        outputHelper = new OutputFileHelper(context, displayName, relativePath);
        FileDescriptor fd = outputHelper.createFileForMuxer();
        
        // 2. 初始化编码器
        encoder = new MediaEncoder(width, height, videoBitRate, frameRate, audioBitRate, audioSource);
        Surface inputSurface;
        if (fd != null) {
            // fd is non-null only in MediaStore mode; otherwise the helper returned null and the
            // encoder is given the computed file path.
            inputSurface = encoder.prepare(fd);  // MediaStore 模式
        } else {
            inputSurface = encoder.prepare(outputHelper.getFilePath());  // 文件路径模式
        }
        
        // 3. 初始化视频接收层
        shareGL = new ShareGLSurfaceTexture(context, inputSurface, width, height, frameRate);
        shareGL.setVideoSize(width, height);
        shareGL.startEgl(sharedEglContext);
        shareGL.setTextureId(textureId);
        } catch (IOException | RuntimeException e) {
            try {
                // doStop releases only the parts already built, since each is null-checked; its
                // own runtime failures are swallowed so the original exception is the one
                // rethrown.
                doStop();
            } catch (RuntimeException ignored) {
            }
            state.set(STATE_IDLE);
            throw e;
        }
    }
    
    /**
     * 更新预期帧数（用于 MediaCodec 同步）
     * @param totalFrames 当前应该录制的总帧数
     */
    public void updateExpectedFrames(long totalFrames) {
        // The field is volatile because it is written here and read through calculateForceFrames,
        // possibly from another thread. Compensation runs on the caller's thread and can block it
        // for about 10 ms: two forced draws with a 5 ms pause each.
        this.expectedTotalFrames = totalFrames;
        // 触发MediaCodec同步补帧
        compensateFramesIfNeeded();
    }
    
    /**
     * 切换视频源纹理
     * @param newTextureId 新的纹理ID
     */
    public void setTextureId(int newTextureId) {
        ShareGLSurfaceTexture gl = shareGL;
        // The field is copied to a local so that a concurrent doStop, which nulls it, cannot cause
        // a null dereference between the check and the call.
        if (state.get() == STATE_RECORDING && gl != null) {
            gl.setTextureId(newTextureId);
        }
    }
    
    /**
     * 通知有新帧
     */
    public void notifyNewFrame() {
        ShareGLSurfaceTexture gl = shareGL;
        if (gl != null) {
            gl.frameAvailable();
        }
    }
    
    /**
     * 停止录制
     */
    public synchronized void stop() {
        if (state.get() != STATE_RECORDING) return;
        // STOPPING makes setTextureId and compensateFramesIfNeeded ignore further calls while
        // teardown runs.
        state.set(STATE_STOPPING);
        
        // 立即补充丢失的帧
        compensateFramesImmediately();
        
        // 停止所有组件
        doStop();
        
        state.set(STATE_IDLE);
    }
    
    /**
     * 获取录制状态
     */
    public int getState() {
        return state.get();
    }
    
    /**
     * 是否正在录制
     */
    public boolean isRecording() {
        return state.get() == STATE_RECORDING;
    }
    
    /**
     * 计算需要补充的帧数
     * @return 需要补充的帧数，0表示不需要
     */
    private int calculateForceFrames() {
        ShareGLSurfaceTexture gl = shareGL;
        if (gl == null) {
            return 0;
        }
        // Example: an expected count of 110 and a drawn count of 104 give a gap of 6 and two
        // forced frames. A gap of 4 or 5 gives one forced frame. A gap of 3 or less gives none,
        // including a negative gap when more frames were drawn than expected.
        int gap = (int) (expectedTotalFrames - gl.getDrawnFrameCount());
        if (gap > 5) {
            return 2;
        } else if (gap > 3) {
            return 1;
        }
        return 0;
    }
    
    /**
     * 检查并补充丢失的帧
     */
    private void compensateFramesIfNeeded() {
        ShareGLSurfaceTexture gl = shareGL;
        if (state.get() != STATE_RECORDING || gl == null) return;
        
        int framesToForce = calculateForceFrames();
        for (int i = 0; i < framesToForce; i++) {
            gl.forceDraw();
            try {
                Thread.sleep(5); // 间隔时间
            } catch (InterruptedException ignored) {}
        }
    }
    
    /**
     * 立即补充丢失的帧（停止录制时使用）
     */
    private void compensateFramesImmediately() {
        int framesToForce = calculateForceFrames();
        for (int i = 0; i < framesToForce; i++) {
            shareGL.forceDraw();
            try {
                // At most two forced frames at 10 ms each, so stopping waits about 20 ms here at
                // most.
                Thread.sleep(10); // 只短暂延迟
            } catch (InterruptedException ignored) {}
        }
    }
    
    /**
     * 停止所有组件
     */
    private void doStop() {
        if (shareGL != null) {
            // The GL layer stops first so nothing draws into the encoder's surface after end of
            // video has been signalled.
            shareGL.stopEgl();
            shareGL = null;
        }
        
        if (encoder != null) {
            encoder.signalEndOfVideo();
            encoder.stopAndRelease();
            encoder = null;
        }
        
        if (outputHelper != null) {
            // The file is finalized last, after the encoder has been stopped and released, so it
            // is published only once writing has ended.
            outputHelper.finalizeFile();
            outputHelper = null;
        }
    }
}
