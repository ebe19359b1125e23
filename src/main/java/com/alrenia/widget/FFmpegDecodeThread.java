/*
 * Decodes H.264 frames on a background thread with the WF_VCodec codec, converts each decoded I420
 * picture to NV21, and passes it to an OnSelectedListener. Producers call addData to fill a
 * bounded queue. The worker started by startDecoderThread polls that queue and runs h264ToYUV on
 * each frame. initYuvDecoder creates the codec handle and must run before frames can decode. When
 * the worker loop ends, the worker destroys the codec and clears decodeInit, so the next
 * initYuvDecoder creates a fresh one. The volatile flags decodeRunning, decodeUninit and
 * decodeInit carry state between the caller's thread and the worker.
 */
package com.alrenia.widget;

import android.content.Context;

import com.fh.hdutil.AppUtils;
import com.alrenia.interfaces.OnSelectedListener;
import com.libyuv.util.YuvUtil;
import com.utility.WF_VCodec;

import java.util.concurrent.LinkedBlockingQueue;

public class FFmpegDecodeThread {
    private static final String TAG = "FFmpegDecodeThread";
    /**
     * One-element array that WFVC_Create writes the codec handle into; every later WF_VCodec call
     * reads index 0.
     */
    int[] m_handleVideoCodec;
    private Context mContext;
    private volatile boolean decodeRunning = false;
    private volatile boolean decodeUninit = false;
    private volatile boolean decodeInit = false;
    private Thread decoderThread;
    private LinkedBlockingQueue<byte[]> h264FrameList;
    private boolean firstDecodec = true;
    /**
     * 1280*720*3/2 = 1,382,400 bytes, the size of one 720p I420 picture at 12 bits per pixel.
     */
    private static final int MAX_FRAMEBUF = (1280 * 720 * 3 / 2);
    byte[] out_yuv420 = null;
    byte[] out_RGB24 = null;
    byte[] out_RGB565 = null;
    /**
     * One-element arrays passed to WFVC_Decode; h264ToYUV reads out_width[0] and out_heigh[0]
     * afterwards as the decoded picture size for the NV21 conversion.
     */
    int[] out_yuv420Size;
    int[] out_RGB24Size;
    int[] out_RGB565Size;
    int[] out_width;
    // 高度
    int[] out_heigh;
    long startFrme = System.currentTimeMillis();
    private boolean fromIcatchData = false;
    private OnSelectedListener<byte[]> onSelectedListener;
    /**
     * 1280*720*3 = 2,764,800 bytes, one 720p picture at three bytes per pixel.
     */
    private static final int MAX_FRAMEBUF_720P = (1280 * 720 * 3);
    /**
     * 1920*1080*3/2 = 3,110,400 bytes; h264ToYUV and rgbToH264 size their per-frame buffers with
     * this value.
     */
    private static final int MAX_FRAMEBUF_1080P = (1920 * 1080 * 3 / 2);
    private int dataWidth, dataHeight;

    public FFmpegDecodeThread(Context vctivity) {
        this.m_handleVideoCodec = new int[1];
        out_yuv420Size = new int[1];
        out_RGB24Size = new int[1];
        out_RGB565Size = new int[1];
        out_width = new int[1];
        out_heigh = new int[1];
        mContext = vctivity;
        if (h264FrameList == null) {
            // Capacity 25, so put in addData blocks the producer while 25 frames wait.
            h264FrameList = new LinkedBlockingQueue<byte[]>(25);
        }
    }

    /**
     * The join inside awaitStoppedThread lets a finished worker run WFVC_Destroy and clear
     * decodeInit before the check below. Otherwise an old worker could destroy the shared handle
     * after a new codec was created.
     */
    public void initYuvDecoder() {
        // 初始化，和设置其他的数据
        awaitStoppedThread();
        // Buffer size given to the decoder is 3,110,400, and the RGB24 size is twice that,
        // 6,220,800.
        out_yuv420Size[0] = MAX_FRAMEBUF_1080P;
        out_RGB24Size[0] = MAX_FRAMEBUF_1080P * 2;
        decodeUninit = false;
        if (!decodeInit) {
            m_handleVideoCodec[0] = -1;
            WF_VCodec.WFVC_Init();
            WF_VCodec.WFVC_Create(m_handleVideoCodec);
            decodeInit = true;
        }
        // After every init, frames are skipped until one of type FRAME_TYPE_KEY arrives (see h264ToYUV).
        firstDecodec = true;
    }

    /**
     * If the loop is running, decodeUninit is raised so the worker stops at its next check.
     * Clearing decodeRunning also ends the while condition; either path reaches the codec
     * teardown.
     */
    public void uninit() {
        if (decodeRunning) {
            decodeUninit = true;
        } else {
            decodeUninit = false;
        }
        decodeRunning = false;
    }

    public void setDetectorCallBack(OnSelectedListener callBack) {
        this.onSelectedListener = callBack;
    }

    /**
     * 添加数据队列
     */
    public void addData(byte[] srcData) {
        // A key frame arriving while more than 4 frames wait (for example 5) drops the whole
        // backlog, so decoding resumes at that key frame. If put is interrupted, the frame is lost
        // after the stack trace.
        int type = AppUtils.checkFrameType(srcData);
        // 关键帧到来且队列积压时丢弃旧帧
        if (type == AppUtils.FRAME_TYPE_KEY && h264FrameList.size() > 4) {
            h264FrameList.clear();
        }
        try {
            h264FrameList.put(srcData);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setDataResolution(int w, int h) {
        dataWidth = w;
        dataHeight = h;
    }

    public boolean isRunning() {
        return decodeRunning;
    }

    /**
     * Stops the loop and empties the queue; the worker still runs the codec teardown when it
     * exits.
     */
    public void release() {
        decodeRunning = false;
        h264FrameList.clear();
    }

    /**
     * 开始解码的线程
     */
    public void startDecoderThread(final boolean icatchData) {
        // Ignored while the loop runs. decodeRunning is set here, before the thread starts.
        if (decodeRunning) {
            return;
        }
        // Waits for any previous worker to finish tearing down the shared codec before a new one
        // starts.
        awaitStoppedThread();
        decodeRunning = true;
        fromIcatchData = icatchData;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Sized from setDataResolution, but each polled frame replaces this array before
                // it is decoded.
                byte[] dataBuffer = new byte[dataWidth * dataHeight * 2];
                while (decodeRunning) {
                    if (decodeUninit) {
                        decodeUninit = false;
                        decodeRunning = false;
                        break;
                    }
                    boolean icatchState = false;
                    // When started with icatchData true, the queue is never read and nothing is
                    // decoded; the loop only watches the stop flags.
                    if (!fromIcatchData) {
                        if (h264FrameList.isEmpty()) {
                            try {
                                // A 2 ms pause while the queue is empty keeps the loop from
                                // spinning at full speed.
                                Thread.sleep(2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        } else {
                            dataBuffer = h264FrameList.poll();
                            icatchState = true;
                        }
                    } else {
                        icatchState = false;
                    }
                    if (icatchState) {
                        h264ToYUV(dataBuffer);
                    }
                    // A second check lets uninit stop the loop right after a frame instead of
                    // after another queue wait.
                    if (decodeUninit) {
                        decodeUninit = false;
                        decodeRunning = false;
                        break;
                    }
                }
                // Teardown runs on the worker thread. Clearing decodeInit makes the next
                // initYuvDecoder call WFVC_Init and WFVC_Create again.
                decodeInit = false;
                WF_VCodec.WFVC_Destroy(m_handleVideoCodec);
                WF_VCodec.WFVC_Uninit();
                h264FrameList.clear();
            }
        });
        decoderThread = thread;
        thread.start();
    }

    private void awaitStoppedThread() {
        Thread old = decoderThread;
        // Joins only a stopped worker, and never the calling thread itself, since a thread joining
        // itself would wait forever. An interrupt ends the wait early and restores the interrupt
        // flag.
        if (!decodeRunning && old != null && old != Thread.currentThread()) {
            try {
                old.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * H.264 转YUV420
     */
    private void h264ToYUV(byte[] H264) {
        if (H264 != null) {
            // Frames are dropped until the first frame of type FRAME_TYPE_KEY after init.
            if (firstDecodec) {
                // 首帧必须是关键帧
                if (AppUtils.checkFrameType(H264) != AppUtils.FRAME_TYPE_KEY) {
                    return;
                } else {
                    firstDecodec = false;
                }
            }
            byte[] yuvData = new byte[MAX_FRAMEBUF_1080P];
            byte[] out_data1 = new byte[MAX_FRAMEBUF_1080P];
            // Fresh buffers each frame mean the listener gets its own array and may keep it. The
            // NV21 output is the same size as the I420 input.
            WF_VCodec.WFVC_Decode(m_handleVideoCodec[0], H264, H264.length,
                    yuvData, out_yuv420Size, null, null, null, null,
                    out_width, out_heigh);
            // 回调返回数据

            YuvUtil.yuvI420ToNV21(yuvData, out_data1, out_width[0], out_heigh[0]);
            if (onSelectedListener != null) {
                onSelectedListener.onSelected(out_data1);
            }
        }
    }

    /**
     * RGB转H264
     */
    private void rgbToH264(byte[] RGBBuff) {
        if (RGBBuff != null) {
            System.currentTimeMillis();
            byte[] encoded = new byte[MAX_FRAMEBUF_1080P];
            // Uses the same codec handle as decoding. It writes its size result into
            // out_yuv420Size, the array the decoder also takes as its buffer size.
            WF_VCodec.WFVC_Encode(m_handleVideoCodec[0], RGBBuff,
                    RGBBuff.length, encoded, out_yuv420Size);
            for (int num = 0; num < 50; num++) {
                String.format("%02x", encoded[num]);
            }
        }
    }

}
