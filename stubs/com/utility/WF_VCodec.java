// Stand-in for the vendor's JNI video codec (not served by any registry). Decoding H.264 runs for
// real on Android's MediaCodec, one decoder per handle, and gives I420 pictures; the RGB outputs
// of the native call are not produced (the app passes null for them). Encoding RGB to H.264 is
// not available here (the app never calls it): WFVC_Encode returns -1 and writes nothing.
package com.utility;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class WF_VCodec {
    private static final Map<Integer, MediaCodec> decoders = new HashMap<>();
    private static int nextHandle = 1;
    private static long frameTimeUs;

    public static int WFVC_Init() {
        return 0;
    }

    public static int WFVC_Uninit() {
        return 0;
    }

    public static synchronized int WFVC_Create(int[] handle) {
        handle[0] = nextHandle++;
        decoders.put(handle[0], null);
        return 0;
    }

    public static synchronized int WFVC_Destroy(int[] handle) {
        MediaCodec codec = decoders.remove(handle[0]);
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        return 0;
    }

    /**
     * Decodes one H.264 access unit. When a picture is ready it is written to yuv as I420, with
     * its size in yuvSize, width and height, and 0 is returned; otherwise width and height are 0
     * and the result is -1.
     */
    public static synchronized int WFVC_Decode(int handle, byte[] h264, int length, byte[] yuv, int[] yuvSize,
                                               byte[] rgb24, int[] rgb24Size, byte[] rgb565, int[] rgb565Size,
                                               int[] width, int[] height) {
        width[0] = 0;
        height[0] = 0;
        try {
            MediaCodec codec = decoders.get(handle);
            if (codec == null) {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // The size is a first guess; the decoder takes the real one from the stream.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                codec.configure(format, null, null, 0);
                codec.start();
                decoders.put(handle, codec);
            }
            int in = codec.dequeueInputBuffer(10000);
            if (in >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(in);
                buffer.clear();
                buffer.put(h264, 0, length);
                frameTimeUs += 40000;
                codec.queueInputBuffer(in, 0, length, frameTimeUs, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int out = codec.dequeueOutputBuffer(info, 10000);
            if (out < 0) {
                return -1;
            }
            Image image = codec.getOutputImage(out);
            if (image != null && image.getFormat() == ImageFormat.YUV_420_888) {
                yuvSize[0] = toI420(image, yuv);
                width[0] = image.getWidth();
                height[0] = image.getHeight();
                image.close();
            }
            codec.releaseOutputBuffer(out, false);
            return width[0] > 0 ? 0 : -1;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int WFVC_Encode(int handle, byte[] rgb, int length, byte[] h264, int[] h264Size) {
        h264Size[0] = 0;
        return -1;
    }

    /** Copies the three planes of a YUV_420_888 image into I420 order; returns the byte count. */
    private static int toI420(Image image, byte[] out) {
        int w = image.getWidth(), h = image.getHeight();
        int pos = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            int pw = p == 0 ? w : w / 2;
            int ph = p == 0 ? h : h / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    out[pos++] = buffer.get(y * rowStride + x * pixelStride);
                }
            }
        }
        return pos;
    }
}
