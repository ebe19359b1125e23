package com.alrenia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.View;

import com.jieli.lib.stream.udp.IActionListener;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Shows the JPEG frames of the legacy Wi-Fi drone's live stream. A frame is decoded on the
 * caller's thread and drawn on the next onDraw. Live frames also serve a pending photo (startShot)
 * and, while recording, the video callback as RGBA Mats of the record size. The chosen filter and
 * the device's brightness level are applied as one colour matrix to the picture, the photo and
 * the recording alike. Zoom and pan move the view itself (scale and translation).
 */
public class MjpegView extends View {
    /** Set while a gesture-started capture is pending; the screen clears it when it starts. */
    private static boolean isGesture;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private volatile Bitmap frame;
    private volatile ColorMatrixColorFilter colorFilter;
    private int jpegWidth, jpegHeight, lightLevel;
    private boolean vr, rotateMode, filterMode;
    private int filter;
    private volatile boolean shot, recording;
    private int recordWidth, recordHeight;
    private volatile IActionListener<Bitmap> photoCallback;
    private volatile IActionListener<Mat> videoCallback;
    private AudioTrack audioTrack;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setIsGesture(boolean gesture) {
        isGesture = gesture;
    }

    /** Draws one JPEG frame; a live frame also serves the pending photo and the recording. */
    public void drawBitmap(byte[] jpeg, boolean live) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            return;
        }
        if (live && shot && photoCallback != null) {
            shot = false;
            photoCallback.onSuccess(render(bitmap, bitmap.getWidth(), bitmap.getHeight()));
        }
        if (live && recording && videoCallback != null) {
            Mat mat = new Mat();
            Utils.bitmapToMat(render(bitmap, recordWidth, recordHeight), mat);
            videoCallback.onSuccess(mat);
        }
        frame = bitmap;
        postInvalidate();
    }

    /** Shows the device's photo preview until the next frame. */
    public void drawThumbnail(byte[] jpeg) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap != null) {
            frame = bitmap;
            postInvalidate();
        }
    }

    public void clearCanvas() {
        frame = null;
        postInvalidate();
    }

    public void setJpegWidthAndHeightAndLevel(int width, int height, int level) {
        jpegWidth = width;
        jpegHeight = height;
        updateLightLevel(level);
    }

    public int getContrastCompressWidth() {
        return jpegWidth;
    }

    public int getContrastCompressHeight() {
        return jpegHeight;
    }

    /** Brightness level 0..16 from the device; 0 leaves the picture as it is. */
    public void updateLightLevel(int level) {
        lightLevel = level;
        updateColorFilter();
    }

    public void setFilterMode(boolean filterMode) {
        this.filterMode = filterMode;
        updateColorFilter();
    }

    /** 0 none, 1 grey, 2 sepia, 3 negative, 4 cool, 5 warm, 6 contrast, 7 faded. */
    public void setFilter(int filter) {
        this.filter = filter;
        updateColorFilter();
    }

    /** VR and rotate mode show the whole picture inside the view instead of filling it. */
    public void setVr(boolean vr) {
        this.vr = vr;
        postInvalidate();
    }

    public void setRotateMode(boolean rotateMode) {
        this.rotateMode = rotateMode;
        postInvalidate();
    }

    public void setSize(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }

    public void setTranslate(float x, float y) {
        setTranslationX(x);
        setTranslationY(y);
    }

    public void setPhotoCallback(IActionListener<Bitmap> callback) {
        photoCallback = callback;
    }

    /** The next live frame goes to the photo callback. */
    public void startShot() {
        shot = true;
    }

    public void setVideoCallback(IActionListener<Mat> callback) {
        videoCallback = callback;
    }

    public void setRecordSize(int width, int height) {
        recordWidth = width;
        recordHeight = height;
    }

    public void startRecord() {
        recording = true;
    }

    public void stopRecord() {
        recording = false;
    }

    /** Plays the stream's sound: PCM, 8000 Hz, 16 bit, mono. */
    public void writeAudioData(byte[] pcm) {
        if (audioTrack == null) {
            int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, pcm.length), AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        audioTrack.write(pcm, 0, pcm.length);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Bitmap bitmap = frame;
        if (bitmap == null) {
            return;
        }
        float w = getWidth(), h = getHeight();
        if (vr || rotateMode) {
            float scale = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
            float dw = bitmap.getWidth() * scale, dh = bitmap.getHeight() * scale;
            dst.set((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2);
        } else {
            dst.set(0, 0, w, h);
        }
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    /** The frame scaled to width x height with the colour matrix applied. */
    private Bitmap render(Bitmap src, int width, int height) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(colorFilter);
        new Canvas(out).drawBitmap(src, null, new RectF(0, 0, width, height), p);
        return out;
    }

    private void updateColorFilter() {
        ColorMatrix m = new ColorMatrix();
        if (filterMode) {
            switch (filter) {
                case 1:
                    m.setSaturation(0);
                    break;
                case 2:
                    m.set(new float[]{0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                            0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0});
                    break;
                case 3:
                    m.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
                    break;
                case 4:
                    m.setScale(0.9f, 1f, 1.2f, 1f);
                    break;
                case 5:
                    m.setScale(1.2f, 1.05f, 0.85f, 1f);
                    break;
                case 6:
                    m.set(new float[]{1.5f, 0, 0, 0, -64, 0, 1.5f, 0, 0, -64, 0, 0, 1.5f, 0, -64, 0, 0, 0, 1, 0});
                    break;
                case 7:
                    m.setSaturation(0.5f);
                    m.postConcat(new ColorMatrix(new float[]{0.8f, 0, 0, 0, 40, 0, 0.8f, 0, 0, 35, 0, 0, 0.8f, 0, 25, 0, 0, 0, 1, 0}));
                    break;
                default:
                    break;
            }
        }
        if (lightLevel > 0) {
            int add = lightLevel * 4;
            m.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, add, 0, 1, 0, 0, add, 0, 0, 1, 0, add, 0, 0, 0, 1, 0}));
        }
        colorFilter = new ColorMatrixColorFilter(m);
        postInvalidate();
    }
}
