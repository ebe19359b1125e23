/*
 * A producer fills MATQueue while encode, on its own thread, polls each frame and converts it to
 * I420. It copies the frame into the codec's input image and drains the encoded output into a
 * MediaMuxer track, which is made at the codec's first format change. running is the only flag
 * shared across threads. StopThread clears it; the loop then empties the queue, queues end of
 * stream and drains until the codec reports it. In the finally block, release frees the codec, the
 * muxer and any leftover Mats. The result reaches the callback through a main-thread Handler.
 */
package com.alrenia.widget;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the live picture as H.264 in an MP4 in the camera folder (AppUtils.getCameraPath).
 * Frames are Mats of the encoder's size put on MATQueue; StartThread encodes them with MediaCodec
 * on a worker thread and StopThread finishes the file. onSuccess(path)/onFailed() come on the main thread, onFrame (each
 * encoded frame) and onRate (the encoder fell a second behind and dropped frames) on the worker.
 */
public class AvcEncoder {
    private static final String TAG = "AvcEncoder";

    public interface H264CallBack {
        void onSuccess(String path);

        void onFailed();

        void onRate();

        void onFrame(byte[] buf);
    }

    /**
     * Frames must be width×height, RGBA or BGR as setJpeg says. Every Mat taken off the queue is
     * released here, even when it is dropped.
     */
    public final LinkedBlockingQueue<Mat> MATQueue = new LinkedBlockingQueue<>();
    private final int width;
    private final int height;
    private final int frameRate;
    private final int bitRate;
    private boolean isJpeg;
    private H264CallBack callBack;
    /**
     * This is volatile so the encode loop sees the value that StopThread clears from another
     * thread.
     */
    private volatile boolean running;
    private MediaCodec codec;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the codec reports its output format. It marks both that the muxer has started
     * and that the recording succeeded.
     */
    private int track = -1;
    private long startNs;
    /**
     * The last presentation time handed out, kept so that times strictly rise.
     */
    private long lastPtsUs = -1;

    public AvcEncoder(int width, int height, int frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }

    /** true: the Mats are RGBA (decoded JPEG frames); false: BGR. */
    public void setJpeg(boolean jpeg) {
        isJpeg = jpeg;
    }

    public void setH264CallBack(H264CallBack callBack) {
        this.callBack = callBack;
    }

    public void StartThread() {
        // Set before the thread starts; otherwise the loop could see false with an empty queue and
        // end at once.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, TAG).start();
    }

    /** Encodes what is still queued, then closes the file. */
    public void StopThread() {
        running = false;
    }

    private void encode() {
        String path = AppUtils.getCameraPath() + File.separator + "REC_" + System.currentTimeMillis() + ".mp4";
        boolean ok = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // A key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            startNs = System.nanoTime();
            // After StopThread, the loop keeps running until the queue is empty, so frames already
            // queued are still encoded.
            while (running || !MATQueue.isEmpty()) {
                // At frameRate 30, a 31st waiting Mat means more than a second of backlog. All but
                // the newest Mat are released and onRate fires.
                if (MATQueue.size() > frameRate) {
                    while (MATQueue.size() > 1) {
                        MATQueue.poll().release();
                    }
                    if (callBack != null) {
                        callBack.onRate();
                    }
                }
                Mat mat = MATQueue.poll();
                if (mat == null) {
                    // The short sleep keeps the loop from spinning on an empty queue.
                    Thread.sleep(5);
                    continue;
                }
                queueFrame(mat, false);
                drain(false);
            }
            queueFrame(null, true);
            drain(true);
            // The recording counts as a success only if the codec ever reported its format and the
            // muxer got a track.
            ok = track >= 0;
        } catch (Exception e) {
            Dbug.e(TAG, "encode failed: " + e);
        } finally {
            release();
        }
        final boolean success = ok;
        final String file = path;
        // The callback is read when the post runs, so if it is null by then, nothing is reported.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callBack == null) return;
                if (success) {
                    callBack.onSuccess(file);
                } else {
                    callBack.onFailed();
                }
            }
        });
    }

    /** Converts one frame to I420 and hands it to the encoder; end queues the end of stream. */
    private void queueFrame(Mat mat, boolean end) {
        // A frame waits at most 10 ms (10000 µs) for an input buffer. End of stream waits without
        // limit so it is never lost.
        int index = codec.dequeueInputBuffer(end ? -1 : 10000);
        if (index < 0) {
            // On a timeout the frame is dropped and its Mat freed.
            if (mat != null) mat.release();
            return;
        }
        // If two frames compute the same 5000 µs, the second gets 5001.
        long ptsUs = Math.max((System.nanoTime() - startNs) / 1000, lastPtsUs + 1);
        lastPtsUs = ptsUs;
        if (end) {
            codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return;
        }
        Mat yuv = new Mat();
        Imgproc.cvtColor(mat, yuv, isJpeg ? Imgproc.COLOR_RGBA2YUV_I420 : Imgproc.COLOR_BGR2YUV_I420);
        // I420 is a full Y plane followed by U and V at a quarter size each. For 640×480 that is
        // 307200 + 2×76800 = 460800 bytes.
        byte[] i420 = new byte[width * height * 3 / 2];
        yuv.get(0, 0, i420);
        yuv.release();
        mat.release();
        // The codec's image may pad rows or interleave chroma, so each byte is placed by row
        // stride and pixel stride instead of being copied as one block.
        Image image = codec.getInputImage(index);
        int pos = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            int pw = p == 0 ? width : width / 2;
            int ph = p == 0 ? height : height / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    // An absolute put leaves the buffer position unchanged. pos walks Y, then U,
                    // then V, matching planes 0, 1 and 2.
                    buffer.put(y * rowStride + x * pixelStride, i420[pos++]);
                }
            }
        }
        codec.queueInputBuffer(index, 0, i420.length, ptsUs, 0);
    }

    /** Writes the encoded output to the muxer; at the end waits for the end of stream. */
    private void drain(boolean end) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Mid-recording, this polls without waiting. At the end it waits 10 ms per try and
            // keeps looping until the end-of-stream flag.
            int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This happens before any encoded sample, and the muxer must be started before it
                // takes any sample.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Codec config buffers are skipped because the track's format already carries
                // them. Samples that arrive before the track exists are dropped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, data, info);
                    if (callBack != null) {
                        byte[] buf = new byte[info.size];
                        // The position is set back to the sample's offset before copying info.size
                        // bytes for onFrame.
                        data.position(info.offset);
                        data.get(buf);
                        callBack.onFrame(buf);
                    }
                }
                // Every output buffer goes back to the codec, whether it was written or not.
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void release() {
        if (codec != null) {
            try {
                // A failure here is caught so the codec and muxer are still released.
                codec.stop();
            } catch (Exception e) {
                Dbug.e(TAG, "codec stop: " + e);
            }
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            try {
                // The muxer is stopped only if it was started, which is exactly when track >= 0.
                if (track >= 0) muxer.stop();
            } catch (Exception e) {
                Dbug.e(TAG, "muxer stop: " + e);
            }
            muxer.release();
            muxer = null;
        }
        // Frees Mats still queued, for example after an exception ended the loop.
        for (Mat mat; (mat = MATQueue.poll()) != null; ) {
            mat.release();
        }
    }
}
