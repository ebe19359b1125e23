/*
 * Connects a video encoder to an off-screen GL renderer so that a texture drawn elsewhere can be
 * recorded. startRecording builds the encoder and a ShareGLSurfaceTexture that draws into the
 * encoder's input surface. startEgl must follow it to start the renderer's thread with a shared
 * EGL context. For each frame, setTextureFrame drains encoder output and queues a draw, while
 * setMuxerFrame passes encoded video and audio onward. stopRecording ends the streams, releases
 * the encoder, reports the path and shuts the renderer down.
 */
package com.alrenia.widget.media;

import android.content.Context;
import android.opengl.EGLContext;

import com.yang.camera.RecordOpenGLCallback;
import com.yang.camera.component.CameraRecordEncoderCore2;

import java.io.IOException;

public class RecorderSurfaceTexture {
	private final String TAG = getClass().getSimpleName();
	
	private boolean isRecording;
	private String videoPath = "";
	
	private Context mContext;
	private CameraRecordEncoderCore2 mRecordEncoder;
	private ShareGLSurfaceTexture shareGlSurfaceTexture;
	private RecordOpenGLCallback recordOpenGLCallback;
	/**
	 * Set while endRecording flushes the streams, so setTextureFrame and setMuxerFrame, which may
	 * run on other threads, skip their own encoder calls during that time.
	 */
	private volatile boolean mStopping = false;
	
	
	public RecorderSurfaceTexture(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * If the encoder constructor throws IOException, isRecording is not set and the earlier fields
	 * stay as they were. This overload leaves the renderer at its default frame rate of 25.
	 */
	public void startRecording(int dw, int dh, int bitRate, String audioPath, String dirPathStr) {
		try {
			mRecordEncoder = new CameraRecordEncoderCore2(mContext, dw, dh, bitRate, audioPath, dirPathStr);
			shareGlSurfaceTexture = new ShareGLSurfaceTexture(mContext
					,mRecordEncoder.getInputSurface(), dw, dh);
			shareGlSurfaceTexture.setVideoSize(dw, dh);
			isRecording = true;
			// The path later passed to onSuccess is the audioPath argument.
			videoPath = audioPath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void startRecording(int dw , int dh,int bitRate , String audioPath, String dirPathStr,int frameRate) {
		try {
			mRecordEncoder = new CameraRecordEncoderCore2(mContext, dw, dh, bitRate, audioPath, dirPathStr);
			shareGlSurfaceTexture = new ShareGLSurfaceTexture(mContext
					, mRecordEncoder.getInputSurface(), dw, dh,frameRate);
			shareGlSurfaceTexture.setVideoSize(dw, dh);
			isRecording = true;
			videoPath = audioPath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * isRecording is cleared first, so a second call does nothing. Holding the monitor keeps the
	 * drain in setTextureFrame from running between these final end-of-stream drains.
	 */
	public synchronized void endRecording() {
		if (mRecordEncoder != null && isRecording) {
			isRecording = false;
			mStopping = true;
			mRecordEncoder.setAudioRecord(true);
			mRecordEncoder.drainAudioEncoder(true);
			mRecordEncoder.drainEncoder(true);
			mStopping = false;
		}
	}
	
	/**
	 * The streams are ended before release so they are finished on a live encoder. onSuccess fires
	 * only if an encoder existed.
	 */
	public void stopRecording() {
		endRecording();
		if (mRecordEncoder != null) {
			mRecordEncoder.release();
			mRecordEncoder = null;
			if (recordOpenGLCallback != null) {
				recordOpenGLCallback.onSuccess(
						videoPath
						);
			}
		}
		stopEgl();
	}
	
	public void stopRecording(Context context) {
		endRecording();
		if (mRecordEncoder != null) {
			mRecordEncoder.release(context);
			mRecordEncoder = null;
			if (recordOpenGLCallback != null) {
				recordOpenGLCallback.onSuccess(
						videoPath
						);
			}
		}
		stopEgl();
	}
	
	public void startEgl(EGLContext eglContext) {
		if (shareGlSurfaceTexture != null) {
			shareGlSurfaceTexture.startEgl(eglContext);
		}
		
	}
	
	public void stopEgl() {
		
		if (shareGlSurfaceTexture != null) {
			shareGlSurfaceTexture.stopEgl();
			shareGlSurfaceTexture = null;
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
	
	/**
	 * The encoder is drained before the next draw is queued, and the draw itself runs later on the
	 * renderer's thread.
	 */
	public void setTextureFrame() {
		synchronized (this) {
			if (mRecordEncoder != null && !mStopping) {
				mRecordEncoder.drainEncoder(false);
			}
		}
		if (shareGlSurfaceTexture != null) {
			shareGlSurfaceTexture.frameAvailable();
		}
	}
	
	public void setMuxerFrame() {
		if (mRecordEncoder != null && !mStopping) {
			try {
				mRecordEncoder.encodeVideoH264(false);
				mRecordEncoder.encodeAudio(false);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void onSizeChange(int w, int h) {
		if (shareGlSurfaceTexture != null) {
			shareGlSurfaceTexture.setSize(w, h);
		}
	}
	
	public void setRenderSizeType(int mode) {
		if (shareGlSurfaceTexture != null) {
			shareGlSurfaceTexture.setRenderSizeType(mode);
		}
	}
	
	public void setVideoSize(int sw, int sh) {
		if (shareGlSurfaceTexture != null) {
			shareGlSurfaceTexture.setVideoSize(sw, sh);
		}
		
	}
	
	public boolean isRecording() {
		return isRecording;
	}
	
	public void setRecordOpenGLCallback(RecordOpenGLCallback recordOpenGLCallback) {
		this.recordOpenGLCallback = recordOpenGLCallback;
	}
	
	
}
