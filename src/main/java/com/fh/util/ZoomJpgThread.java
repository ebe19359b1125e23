/*
 * Scales a JPEG held in memory on a background thread, encodes it again as JPEG at quality 100,
 * and writes it to savePath/fileName. The outcome is posted to the main thread through
 * IActionListener: onSuccess receives the saved path, and onError receives code 1 for bad
 * parameters, 2 for a failed scale or 3 for a failed write. The caller starts the thread. Results
 * arrive asynchronously, possibly after run has already returned.
 */
package com.fh.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fh.hdutil.BitmapUtil;
import com.jieli.lib.stream.udp.IActionListener;

import java.io.ByteArrayOutputStream;

/**
 * 压缩jpg图
 */
public class ZoomJpgThread extends Thread {

    private byte[] data;
    private String savePath;
    private String fileName;
    private int zoomWidth;
    private int zoomHeight;
    private IActionListener<String> mActionListener;
    private Handler mMainHandler;

    /**
     * Stores the caller's array reference without copying it, so the array should not be changed
     * until the thread finishes.
     */
    public ZoomJpgThread(byte[] data, String savePath, String fileName, int zoomWidth, int zoomHeight, IActionListener<String> callback) {
        this.data = data;
        this.savePath = savePath;
        this.fileName = fileName;
        this.zoomWidth = zoomWidth;
        this.zoomHeight = zoomHeight;
        mActionListener = callback;
        // Binding to the main looper lets the thread be built on any thread while callbacks still
        // run on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        // An empty savePath or fileName is rejected here with code 1 before any decoding is
        // attempted.
        if (null == data || data.length <= 0 || TextUtils.isEmpty(savePath) || TextUtils.isEmpty(fileName)) {
            notifyErrorEvent(1, "params is error.");
            return;
        }
        Bitmap zoomBitmap = BitmapUtil.zoomImg(data, zoomWidth, zoomHeight);
        if (null != zoomBitmap) {
            if (BufChangeHex.byte2File(bitmap2bytes(zoomBitmap), savePath, fileName)) {
                // Joins the two parts with "/", so "dir" and "a.jpg" give "dir/a.jpg".
                notifyResult(savePath + "/" + fileName);
            } else {
                notifyErrorEvent(3, "save file failed.");
            }
        } else {
            notifyErrorEvent(2, "zoom image failed.");
        }
        // Recycling after the file is written is safe because the posted callback carries only the
        // path, not the bitmap.
        if (null != zoomBitmap) {
            zoomBitmap.recycle();
        }
    }

    private void notifyResult(final String path) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActionListener != null) {
                        mActionListener.onSuccess(path);
                    }
                }
            });
        }
    }

    private void notifyErrorEvent(final int code, final String msg) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActionListener != null) {
                        mActionListener.onError(code, msg);
                    }
                }
            });
        }
    }

    private byte[] bitmap2bytes(Bitmap bm) {
        // Within this class run only calls this with a non-null bitmap.
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the least compression JPEG allows, and it is still lossy.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }
}
