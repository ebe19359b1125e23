/*
 * Converts NV21 camera frames to ARGB_8888 Bitmaps through RenderScript's YUV-to-RGB intrinsic,
 * held by one lazily created shared instance. initNv21ToBitmap must run with a Context before
 * converting. Until then, and after release, the RenderScript methods return null. The first
 * conversion creates the input and output Allocations, and later calls reuse them while yuvType is
 * non-null, so frame size must stay fixed until reset or re-init clears it. A YuvImage JPEG round
 * trip and per-pixel table helpers sit alongside.
 */
package com.alrenia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Build;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Nv21ToBitmap {

    /**
     * getInstance builds this through the no-argument constructor, so rs stays null until
     * initNv21ToBitmap is called.
     */
    private static Nv21ToBitmap nv21ToBitmap = null;

    private Context nContext;
    private RenderScript rs;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * A non-null yuvType marks the in and out Allocations as built for the current frame size.
     */
    private Type.Builder yuvType, rgbaType;
    private Allocation in, out;

    /**
     * One table slot for each unsigned 8-bit sample value.
     */
    private static int COLORSIZE = 256;
    private int[] R_Y;
    private int[] G_Y;
    private int[] B_Y;
    private int[] R_V;
    private int[] G_U;
    private int[] G_V;
    private int[] B_U;

    public static Nv21ToBitmap getInstance() {
        if (nv21ToBitmap == null) {
            nv21ToBitmap = new Nv21ToBitmap();
        }
        return nv21ToBitmap;
    }

    private Nv21ToBitmap() {
    }

    private Nv21ToBitmap(Context context) {
        initNv21ToBitmap(context);
    }

    public void initNv21ToBitmap(Context context) {
        nContext = context;
        rs = RenderScript.create(context);
        // The allocations of an earlier RenderScript are built again for this one.
        yuvType = null;
        yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
    }

    public void release() {
        if (rs == null) return;
        // finish waits for queued kernels before the Allocations they use are destroyed.
        rs.finish();
        if (in != null) in.destroy();
        if (out != null) out.destroy();
        rs.destroy();
        yuvToRgbIntrinsic.destroy();

        rs = null;
        yuvToRgbIntrinsic = null;
        nContext = null;
        // Clearing yuvType makes the next conversion after re-init build Allocations for the new
        // RenderScript.
        yuvType = null;
    }

    public static void releaseNv21ToBitmap() {
        // Only drops the static reference; RenderScript resources are freed by release, not here.
        nv21ToBitmap = null;
    }

    public void reset() {
        // Call when the frame size changes, so the next conversion sizes new Allocations.
        yuvType = null;
    }

    public Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        if (rs == null) return null;
        if (yuvType == null) {
            // The input is a flat byte buffer sized by the array. A 640x480 NV21 frame is
            // 640*480*3/2 = 460800 bytes, while out holds width×height RGBA pixels.
            yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
            in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        }

        // The frame is copied in and bound as input before forEach writes every output pixel.
        in.copyFrom(nv21);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        Bitmap bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The Bitmap must have out's width and height for copyTo to fill it.
        out.copyTo(bmpout);
        return bmpout;
    }

    public byte[] BitmapToNV21(Bitmap bitmap, int width, int height) {
        if (rs == null) return null;
        SystemClock.currentThreadTimeMillis();
        byte[] nv21 = new byte[921600];
        // yuvType is not set here, so this branch runs on each call while it is null.
        if (yuvType == null) {
            rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
            in = Allocation.createFromBitmap(rs, bitmap);
        }
        // From API 24 the result is the array behind the input Allocation's byte buffer; below
        // that the zero-filled 921600-byte array is returned.
        if (Build.VERSION.SDK_INT >= 24) {
            nv21 = in.getByteBuffer().array();
        }
        return nv21;
    }

    //使用YuvImage将nv21转为Bitmap
    private static Bitmap nv21ToBitmapYuvImage(byte[] nv21, int width, int height) {
        Bitmap bitmap = null;
        YuvImage yuvImage;
        try {
            yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the whole frame as a quality-100 JPEG, then decodes it, which is slower than
            // the RenderScript path.
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, baos);
            byte[] rawImage = baos.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    //使用YuvImage的Bitmap-> nv21函数
    private static byte[] BitmapTonv21YuvImage(byte[] argb, int width, int height) {
        YuvImage yuvImage = new YuvImage(argb, ImageFormat.JPEG, width, height, null);
        new ByteArrayOutputStream();
        return yuvImage.getYuvData();
    }

    //YUV转RGB的系数查找表
    private void initYUVTable() {
        R_V = new int[COLORSIZE];
        G_U = new int[COLORSIZE];
        G_V = new int[COLORSIZE];
        B_U = new int[COLORSIZE];

        // Values are centred on 128 and truncated toward zero, e.g. G_U[0] = (int)(0.34413 * -128)
        // = -44.
        for (int i = 0; i < COLORSIZE; i++) {
            R_V[i] = (int) (91.402 * (i - 128));
            G_U[i] = (int) (0.34413 * (i - 128));
            G_V[i] = (int) (0.71414 * (i - 128));
            B_U[i] = (int) (1.772 * (i - 128));
        }
    }

    private byte[] yuvToARGB(byte[] data, int width, int height) {
        int num = width * height;
        byte[] rgb = new byte[width * height * 4];

        if (data == null || data.length < 1) {
            return null;
        } else {
            int Y, U, V;
            // Reads a planar layout: width*height Y bytes, then a quarter-size U plane, then the V
            // plane.
            final int argbLength = (num * 3 / 2);
            final int yLength = (num / 4);
            int offSet = 0;
            for (int y = 0; y < height; y++) {
                int yRow = y * width;
                int uvRow = (y / 2) * width / 2;
                for (int x = 0; x < width; x++) {
                    // With width 4 and height 2, pixel (3,1) reads Y at 7, U at 8+0+1 = 9 and V at
                    // 8+2+0+1 = 11.
                    int uvLine = x / 2;
                    Y = (int) data[yRow + x];     //Y
                    U = (int) (data[num + uvRow + uvLine]); //U
                    V = (int) (data[num + yLength + uvRow + uvLine]); //V

                    // Each pixel takes four bytes, alpha first; (byte) -1 is 0xFF, fully opaque.
                    rgb[offSet++] = (byte) -1;//A
                    rgb[offSet++] = 0;
                    rgb[offSet++] = 0;
                    rgb[offSet++] = 0;
                }
            }
            return rgb;
        }
    }

}
