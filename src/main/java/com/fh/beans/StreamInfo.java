/*
 * Holds one frame in one of two forms. The four-argument constructor fills the encoded side (type,
 * size, data); the five-argument one fills the decoded side (bitmap plus angle, scale and
 * translation). Fields of the other side keep their defaults. Consumers read the frame through the
 * getters and call recycleBitmap to drop the bitmap.
 */
package com.fh.beans;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

/**
 * One video frame on its way through the zoom and render threads: either encoded data with its
 * type and size, or a decoded bitmap with the zoom (angle, scale, translation) to draw it with.
 */
public class StreamInfo {

    private int type;
    private int width;
    private int height;
    private byte[] data;
    private IntBuffer buffer;
    private Bitmap bitmap;
    private float angle;
    /**
     * 1 means no zoom, so a frame built without a scale is drawn at its own size.
     */
    private float scale = 1f;
    private float translateW;
    private float translateH;

    public StreamInfo() {
    }

    /**
     * Leaves angle at 0 and scale at 1, so the frame is drawn unzoomed.
     */
    public StreamInfo(int type, int width, int height, byte[] data) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    /**
     * Leaves type, width, height and data at zero or null.
     */
    public StreamInfo(Bitmap bitmap, float angle, float scale, float translateW, float translateH) {
        this.bitmap = bitmap;
        this.angle = angle;
        this.scale = scale;
        this.translateW = translateW;
        this.translateH = translateH;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public IntBuffer getBuffer() {
        return buffer;
    }

    public void clearBuffer() {
        buffer = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void recycleBitmap() {
        // Checks before recycling so the bitmap is not recycled twice; the field is cleared either
        // way, so getBitmap returns null afterwards.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    public float getAngle() {
        return angle;
    }

    public float getScale() {
        return scale;
    }

    public float getTranslateW() {
        return translateW;
    }

    public float getTranslateH() {
        return translateH;
    }
}
