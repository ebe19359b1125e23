// Stand-in for the JieLi media codec class (not served by any registry; the vendor's is native):
// convertToJPG decodes a JPEG frame with android.graphics, scales it to the asked size and
// encodes it again, on a worker thread. H.264 frames cannot be decoded on a JVM, so they are
// answered with onError.
package com.jieli.media.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jieli.media.codec.bean.MediaMeta;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameCodec {

    public interface OnFrameCodecListener {
        void onCompleted(byte[] data, MediaMeta meta);

        void onError(String msg);
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "frame-codec");
        thread.setDaemon(true);
        return thread;
    });
    private volatile OnFrameCodecListener mListener;

    public void setOnFrameCodecListener(OnFrameCodecListener listener) {
        mListener = listener;
    }

    public void convertToJPG(final byte[] frame, final int width, final int height, final MediaMeta meta) {
        mExecutor.execute(() -> {
            OnFrameCodecListener listener = mListener;
            if (listener == null) {
                return;
            }
            Bitmap bitmap = null;
            if (frame != null && frame.length > 2 && (frame[0] & 0xFF) == 0xFF && (frame[1] & 0xFF) == 0xD8) {
                bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            }
            if (bitmap == null) {
                listener.onError("Only JPEG frames can be converted");
                return;
            }
            if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            listener.onCompleted(out.toByteArray(), meta != null ? meta : new MediaMeta());
        });
    }

    public void destroy() {
        mExecutor.shutdownNow();
    }
}
