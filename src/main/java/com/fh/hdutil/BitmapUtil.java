/*
 * Decodes, scales, flips, offsets, rotates and JPEG-encodes Android bitmaps, and converts and
 * rotates OpenCV frames. The byte-array entry points decode with BitmapFactory and pass the result
 * to the Bitmap-level helpers. The canvas-based "ByC" methods allocate a destination bitmap and
 * draw the source through a Matrix that combines base scale, optional vertical flip, zoom, pan and
 * rotation. Many helpers recycle the bitmap they are given, so callers must not touch their input
 * afterwards. Most failures, including OutOfMemoryError in the canvas methods, are caught and
 * reported as a null result.
 */
package com.fh.hdutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.alrenia.rxdrone.MainApplication;
import com.fh.util.Dbug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class BitmapUtil {

    /**
     * Returns null for empty input, undecodable data or any exception. If the decoded size already
     * matches the target, the decoded bitmap is returned as is.
     */
    public static Bitmap zoomImg(byte[] bytes, int newWidth, int newHeight) {
        if (bytes == null || bytes.length <= 0)
            return null;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return null;

            if (bitmap.getWidth() == newWidth && bitmap.getHeight() == newHeight) {
                return bitmap;
            }

            // zoomImgByC recycles the decoded bitmap itself, so the isRecycled check below keeps
            // it from being recycled a second time.
            Bitmap newBitmap = zoomImgByC(bitmap, newWidth, newHeight, null);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return newBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] zoomImg2Byte(byte[] bytes, int newWidth, int newHeight) {
        if (bytes == null || bytes.length <= 0)
            return null;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return null;
            // zoomImg(Bitmap) makes a scaled copy, and bitmapCompress encodes it as JPEG at
            // quality 89 and recycles it. The original decoded bitmap is recycled on the next
            // line.
            byte[] bitmap_bytes = bitmapCompress(zoomImg(bitmap, newWidth, newHeight));
            bitmap.recycle();
            return bitmap_bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other decoders here, this has no try block, so exceptions from scaling propagate
     * to the caller.
     */
    public static Bitmap zoomImg2Bitmap(byte[] bytes, int newWidth, int newHeight) {
        if (bytes == null || bytes.length <= 0)
            return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return bitmap != null ? zoomImg(bitmap, newWidth, newHeight) : null;
    }

    /**
     * The x and y ratios are independent, so the aspect ratio is not kept: 640x480 to 320x320
     * scales by 0.5 and about 0.667. The input is not recycled, and the filter flag turns on
     * bilinear filtering.
     */
    public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
        if (bm == null)
            return null;
        // 得到图片的宽，高
        int width = bm.getWidth();
        int height = bm.getHeight();
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        // 得到新的图片
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    /**
     * The float target size is truncated to int for the new ARGB_8888 bitmap. A null Paint draws
     * with default settings. The input is recycled after drawing.
     */
    public static Bitmap zoomImgByC(Bitmap bm, float newWidth, float newHeight, Paint mPaint) {
        if (bm == null)
            return null;
        int width = bm.getWidth();
        int height = bm.getHeight();
        Bitmap bm1 = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.postScale(newWidth / width, newHeight / height);
        Canvas canvas = new Canvas(bm1);
        canvas.drawBitmap(bm, matrix, mPaint);
        bm.recycle();
        return bm1;
    }

    /**
     * Encodes as JPEG at quality 89 and recycles the input, so the caller gets bytes only.
     */
    public static byte[] bitmapCompress(Bitmap bm) {
        if (bm == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Dbug.i("zzc", "bitmap2Bytes start.");
        bm.compress(Bitmap.CompressFormat.JPEG, 89, baos);

        bm.recycle();
        return baos.toByteArray();
    }

    /**
     * Same as bitmapCompress but at quality 99. The input is recycled too.
     */
    public static byte[] bitmap2bytes(Bitmap bm) {
        if (bm == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 99, baos);

        bm.recycle();
        return baos.toByteArray();
    }

    /**
     * Quality 90. Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
     * data after close.
     */
    public static byte[] bitmap2bytesJ(Bitmap bm) {
        if (bm == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bm.recycle();
        return baos.toByteArray();
    }

    /**
     * Rotates about the centre. createBitmap sizes the result to the rotated bounds, so 90 degrees
     * turns 640x480 into 480x640. A null bm throws before the try block.
     */
    public static Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {
        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        Bitmap newBM = null;
        try {
            newBM = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input is recycled even when rotation fails and null is returned, unless it is
            // the returned bitmap itself.
            if (newBM != bm) bm.recycle();
        }
        return newBM;
    }

    /**
     * For any angle that is not a multiple of 180, width and height are swapped: 640x480 at 90
     * gives a 480x640 canvas. The input is not recycled.
     */
    public static Bitmap adjustPhotoRotationByC(Bitmap bm, final int orientationDegree,
                                                Bitmap.Config rgb, Paint mPaint) {
        Bitmap bitmap = null;
        try {
            int widthex = bm.getWidth(); // 得到图片的宽，高
            int heightex = bm.getHeight();
            if (orientationDegree % 180 != 0) {
                widthex = bm.getHeight();
                heightex = bm.getWidth();
            }
            bitmap = Bitmap.createBitmap(widthex, heightex, rgb);
            Matrix matrix = new Matrix();
            // Moves the source centre to the origin, rotates about it, then moves it to the centre
            // of the new canvas, so the image stays centred whatever the swap.
            matrix.preTranslate(-bm.getWidth() / 2F, -bm.getHeight() / 2F);
            matrix.postRotate(orientationDegree);
            matrix.postTranslate(widthex / 2F, heightex / 2F);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(bm, matrix, mPaint);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Builds the frame in destination pixels. Offsets are clamped to half the destination size
     * before the pan is derived, and the input is always recycled in finally, on failure too.
     */
    public static Bitmap adjustPhotoSizeByC(Bitmap bm, int dstWidth, int dstHeight, float offsetX, float offsetY,
                                            int videoAngle, float videoScale, float scaleRate,
                                            float scaleRateHeight, Paint mPaint, boolean isRev) {
        Bitmap bm1 = null;
        try {
            bm1 = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            // Pre-ops act on source points first: y maps to dstHeight - scaleRateHeight*y, so the
            // top source row lands at the bottom and the image is flipped vertically.
            if (isRev) {
                matrix.preTranslate(0, dstHeight);
                matrix.preScale(scaleRate, -scaleRateHeight, 0, 0);
            } else {
                matrix.preScale(scaleRate, scaleRateHeight, 0, 0);
            }
            float translateX = 0, translateY = 0;
            // dstWidth / 2 is integer division, so for a width of 1281 the limit is 640.
            if (offsetX > dstWidth / 2) {//如果偏移量大于半个屏幕的时候
                offsetX = dstWidth / 2;
                // The pan grows with the zoom and is zero at videoScale 1. For example, with
                // dstWidth 1280, offsetX 800 clamps to 640, and at videoScale 1.5 translateX is
                // 320.
                translateX = offsetX * (videoScale - 1);
            } else if (offsetX < -dstWidth / 2) {//如果偏移量为负数，并且小于半个屏幕的时候
                offsetX = -dstWidth / 2;
                translateX = offsetX * (videoScale - 1);
            } else {//如果偏移量在屏幕的范围内
                translateX = offsetX * (videoScale - 1);
            }
            if (offsetY > dstHeight / 2) {
                offsetY = dstHeight / 2;
                translateY = offsetY * (videoScale - 1);
            } else if (offsetY < -dstHeight / 2) {
                offsetY = -dstHeight / 2;
                translateY = offsetY * (videoScale - 1);
            } else {
                translateY = offsetY * (videoScale - 1);
            }
            // Order matters: zoom about the centre, then pan, then rotate about the centre, so the
            // rotation also turns the panned image.
            matrix.postScale(videoScale, videoScale, bm1.getWidth() / 2F, bm1.getHeight() / 2F);
            matrix.postTranslate(translateX, translateY);
            matrix.postRotate(videoAngle, bm1.getWidth() / 2F, bm1.getHeight() / 2F);
            Canvas canvas = new Canvas(bm1);
            canvas.drawBitmap(bm, matrix, mPaint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!bm.isRecycled()) {
                bm.recycle();
                bm = null;
            }
            System.gc();
        }
        return bm1;
    }

    /**
     * Scale rates are truncated to three decimals: dstWidth 1280 from a 1920 source gives 666.66,
     * then 666, then 0.666.
     */
    public static Bitmap adjustBitmapSizeByC(Bitmap src, int dstWidth, int dstHeight, float offsetX,
                                             float offsetY, int videoAngle, float videoScale,
                                             Paint mPaint, boolean isRev) {
        float scaleRate = ((int) (dstWidth * 1000.0f / src.getWidth())) / 1000.0f;
        float scaleRateHeight = ((int) (dstHeight * 1000.0f / src.getHeight())) / 1000.0f;
        Bitmap bm = null;
        // Converts offsets from screen units to destination units: offsetX 100 on a 1080-wide
        // screen with dstWidth 1280 becomes about 118.5.
        offsetX = offsetX * dstWidth / MainApplication.screenWidth;
        offsetY = offsetY * dstHeight / MainApplication.screenHeight;
        try {
            bm = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            if (isRev) {
                matrix.preTranslate(0, dstHeight);
                matrix.preScale(scaleRate, -scaleRateHeight, 0, 0);
            } else {
                matrix.preScale(scaleRate, scaleRateHeight, 0, 0);
            }
            float translateX = 0, translateY = 0;
            if (offsetX > dstWidth / 2) {//如果偏移量大于半个屏幕的时候
                offsetX = dstWidth / 2;
                translateX = offsetX * (videoScale - 1);
            } else if (offsetX < -dstWidth / 2) {//如果偏移量为负数，并且小于半个屏幕的时候
                offsetX = -dstWidth / 2;
                translateX = offsetX * (videoScale - 1);
            } else {//如果偏移量在屏幕的范围内
                translateX = offsetX * (videoScale - 1);
            }
            if (offsetY > dstHeight / 2) {
                offsetY = dstHeight / 2;
                translateY = offsetY * (videoScale - 1);
            } else if (offsetY < -dstHeight / 2) {
                offsetY = -dstHeight / 2;
                translateY = offsetY * (videoScale - 1);
            } else {
                translateY = offsetY * (videoScale - 1);
            }
            matrix.postScale(videoScale, videoScale, bm.getWidth() / 2F, bm.getHeight() / 2F);
            matrix.postTranslate(translateX, translateY);
            matrix.postRotate(videoAngle, bm.getWidth() / 2F, bm.getHeight() / 2F);//顺时针旋转
            Canvas canvas = new Canvas(bm);
            // Fills the frame with black so any area the scaled or rotated source does not cover
            // is black, not transparent.
            canvas.drawColor(Color.BLACK);
            // Adds anti-aliasing and bitmap filtering to every draw on this canvas, whatever Paint
            // is passed.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (null == mPaint) {
                mPaint = new Paint();
                mPaint.setFilterBitmap(true);
                mPaint.setDither(true);
                mPaint.setAntiAlias(true);
            }
            canvas.drawBitmap(src, matrix, mPaint);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!src.isRecycled()) {
                src.recycle();
                src = null;
            }
            System.gc();
        }
        return bm;
    }

    /**
     * Unlike adjustBitmapSizeByC, the offsets are applied as given, after the rotation, and are
     * neither clamped nor scaled by the zoom. The destination is allocated before the try block,
     * so an OutOfMemoryError there propagates.
     */
    public static Bitmap adjustPhotoRotationByC(Bitmap src, int dstWidth, int dstHeight, float offsetX, float offsetY, float scaleRate, float scaleRateHeight, final int videoAngle,
                                                float videoScale, Paint mPaint, boolean isRev) {
        int widthex = src.getWidth();
        int heightex = src.getHeight();// 得到图片的宽，高
        Bitmap bm1 = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        try {
            // 两个缩放比例都为 -1 时按目标尺寸计算
            if (scaleRate == -1 && scaleRateHeight == -1) {
                scaleRate = ((int) (dstWidth * 1000.0f / widthex)) / 1000.0f;
                scaleRateHeight = ((int) (dstHeight * 1000.0f / heightex)) / 1000.0f;
            }
            Matrix matrix = new Matrix();
            if (isRev) {
                matrix.preTranslate(0, dstHeight);
                matrix.preScale(scaleRate, -scaleRateHeight, 0, 0);
            } else {
                matrix.preScale(scaleRate, scaleRateHeight, 0, 0);
            }

            matrix.postScale(videoScale, videoScale, bm1.getWidth() / 2F, bm1.getHeight() / 2F);
            matrix.postRotate(videoAngle, bm1.getWidth() / 2F, bm1.getHeight() / 2F);
            matrix.postTranslate(offsetX, offsetY);

            Canvas canvas = new Canvas(bm1);
            canvas.drawBitmap(src, matrix, mPaint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!src.isRecycled()) {
                src.recycle();
                src = null;
            }

        }
        return bm1;
    }

    /**
     * Draws into an RGB_565 bitmap, which has no alpha channel. The input is not recycled, and an
     * allocation failure happens before the try block.
     */
    public static Bitmap getBitmapSizeByC(Bitmap bm, float newWidth,
                                          float newHeight, boolean isRev) {
        // 得到图片的宽，高
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleRate = newWidth / width;
        float scaleRateHeight = newHeight / height;
        // 得到新的图片
        Bitmap bm1 = Bitmap.createBitmap((int) newWidth, (int) newHeight,
                Bitmap.Config.RGB_565);
        try {
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            if (isRev) {
                // Same flip as in adjustPhotoSizeByC, using newHeight as the bottom edge.
                matrix.preTranslate(0, newHeight);
                matrix.preScale(scaleRate, -scaleRateHeight, 0, 0);
            } else {
                matrix.preScale(scaleRate, scaleRateHeight, 0, 0);
            }
            Canvas canvas = new Canvas(bm1);
            canvas.drawBitmap(bm, matrix, new Paint());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            System.gc();
        }
        return bm1;
    }

    /**
     * 功能：将图片按指定角度旋转，生成一个新的图片
     *
     * @param source 原始图片
     * @param angle  需要旋转的角度
     * @return 旋转后的图片，失败时返回 null
     */
    public static Bitmap setRotationByC(Bitmap source, float angle) {
        int width = source.getWidth();
        int height = source.getHeight();
        // On success this is replaced by the result of createBitmap, whose size is the rotated
        // bounds of the source.
        Bitmap rotaBitmap = Bitmap.createBitmap(height, width,
                Bitmap.Config.RGB_565);
        try {
            // 创建操作图片用的Matrix对象
            Matrix matrix = new Matrix();

            // 执行图片的旋转动作
            matrix.setRotate(angle);

            // The filter flag is false, so pixels are sampled nearest-neighbour. The source is not
            // recycled.
            rotaBitmap = Bitmap.createBitmap(source, 0, 0, width, height,
                    matrix, false);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            System.gc();
        }
        return rotaBitmap;
    }

    public static Mat yuv2Mat(Mat mat_frame, Point point, float angle, float scale) {
        long timeStart = System.currentTimeMillis();
        final Mat mat_returnframe = new Mat();
        // YUV 转 RGB
        Imgproc.cvtColor(mat_frame, mat_returnframe, 100);
        long timeEnd = System.currentTimeMillis();
        // The angle is inverted here and inverted again in rotateMat, so getRotationMatrix2D
        // receives the original angle: 90 becomes 270 here and 90 there.
        return rotateMat(mat_returnframe, point, 360 - angle, scale);
    }

    /**
     * OpenCV treats positive angles as counter-clockwise, so passing 90 here gives 270
     * counter-clockwise, which is 90 clockwise. The output keeps the input size, so corners that
     * rotate outside the frame are cut off.
     */
    public static Mat rotateMat(Mat src, Point point, float angle, float scale) {
        Mat dst = new Mat();
        Mat rotMat = Imgproc.getRotationMatrix2D(point, 360 - angle, scale);
        Imgproc.warpAffine(src, dst, rotMat, src.size());
        return dst;
    }
}
