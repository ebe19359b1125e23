/*
 * Turns Android bitmaps into OpenCV Mats, feeds them one at a time to the native stitcher in
 * openCVJni, and converts the native result back into a Bitmap. setImage must be called for each
 * frame before the path-less finishStitcher, which stitches whatever images were added. The other
 * finishStitcher overload stitches from file paths in one native call and also writes the result
 * to disk. Both overloads return null when the native status is non-zero.
 */
package com.cyvoro;

import android.content.Context;
import android.graphics.Bitmap;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.nortavel.openCVJni;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CyvoRo {
	private boolean panoPortrait = false;

	/**
	 * A null bitmap is ignored; otherwise the bitmap is recycled after its pixels are handed over,
	 * so callers must not use it afterwards.
	 */
	public void setImage(Bitmap bitmap,float scale,boolean crop) {
		if(bitmap!=null){
			Mat mIntermediate1 = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC3);
			Utils.bitmapToMat(bitmap, mIntermediate1,true);
			if(mIntermediate1.cols() > 0 && mIntermediate1.rows() > 0 && !(mIntermediate1.size().width<=0) && !(mIntermediate1.size().height<=0)){
				if(mIntermediate1.type()!=0){
					Mat mIntermediate1temp = null;
					if(crop){
						// Cropping keeps a centered window; a 2000x1600 bitmap gives cropX 1000
						// and cropY 200, so the rect is (500,100) with size 1000x1400.
						int cropX =bitmap.getWidth()/2;
						int cropY =bitmap.getHeight()/8;
						
						// The portrait case trims far less width; the same 2000x1600 bitmap gives
						// the rect (100,100) with size 1800x1400.
						if(panoPortrait){
							cropX =bitmap.getWidth()/10;
							cropY =bitmap.getHeight()/8;
						}
	
						Rect rect = new Rect(cropX/2, cropY/2, bitmap.getWidth()-cropX, bitmap.getHeight()-cropY);
						
						// The submatrix is an OpenCV region header over mIntermediate1's pixels,
						// so mIntermediate1 must stay alive until the color conversion below.
						Mat subMat = new Mat(mIntermediate1, rect);
						
						mIntermediate1temp = new Mat(subMat.width(),subMat.height(), CvType.CV_8UC3);
						// Drops the fourth (alpha) channel and keeps the channel order; cvtColor
						// sizes the destination from subMat.
						Imgproc.cvtColor(subMat,mIntermediate1temp,Imgproc.COLOR_BGRA2BGR);
					}
					else{
						int w = bitmap.getWidth();
						int h = bitmap.getHeight();
						mIntermediate1temp = new Mat(w,h, CvType.CV_8UC3);
						Imgproc.cvtColor(mIntermediate1,mIntermediate1temp,Imgproc.COLOR_BGRA2BGR);
					}
					
					// The target is 80% of the (possibly cropped) image's size. For 2000x1600 that gives
					// 1600x1280.
					if(bitmap.getHeight()>1500){
						// The threshold tests the original bitmap height, so a 1600-high source
						// that is cropped to 1400 is still shrunk.
						Imgproc.resize(mIntermediate1temp, mIntermediate1temp, new Size(mIntermediate1temp.width()*0.8f, mIntermediate1temp.height()*0.8f));
					}
					
					openCVJni.addImage(mIntermediate1temp.getNativeObjAddr(),scale);
					if(mIntermediate1!=null){
						mIntermediate1.release();
						mIntermediate1 = null;
					}
					bitmap.recycle();
				}
			}
		}		
	}
	
	/**
	 * Stitches the images queued by setImage; videoPath is only logged, and context and fileName
	 * are not read.
	 */
	public Bitmap finishStitcher(Context context,String videoPath,String fileName, int stitchType, int blendType,int disToCenter){
		Mat rgbaMat = new Mat();
		int ret = -1;
		try {
			// disToCenter goes into the native rectangleType parameter, and both float tuning
			// values are passed as 0; an exception leaves ret at -1.
			ret = openCVJni.stitchImageStart(rgbaMat.getNativeObjAddr(), stitchType, blendType,disToCenter,0,0);
		} catch (Exception e) {
		}
		
		Dbug.i("全景", "errir type:"+ret+" ,path:"+videoPath);
		if(ret!=0){
			rgbaMat.release();
			return null;
		}
		// The bitmap is sized from the result Mat so that matToBitmap gets matching dimensions.
		Bitmap bmp = Bitmap.createBitmap(rgbaMat.width(), rgbaMat.height(),Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(rgbaMat, bmp);
		rgbaMat.release();
		return bmp;
	}

	/**
	 * Parameters are forwarded in a different order: type becomes stitchType, wave becomes
	 * blendType, widthRatio and heightRatio become megaMinPix and megaMaxPix, and length becomes
	 * megaMaxAreaInPix.
	 */
	public Bitmap finishStitcher(Context context,String[] imgPathArray,final int type,final int wave,final int length,final float scale,final float widthRatio,final float heightRatio,String dispPath,String fileName) {
		Mat mRgba = new Mat();
		int[] ret = openCVJni.stitchImageMat(imgPathArray, mRgba.getNativeObjAddr(),type,wave,widthRatio,heightRatio,length,scale,0);
		
		Dbug.e("全景", "errir type:"+ret[0]);
		
		if(ret[0]!=0){
			mRgba.release();
			return null;
		}
		
		Mat mIntermediate1 = new Mat(mRgba.width(), mRgba.height(), CvType.CV_8UC3);
		// Expands the native three-channel result to four channels with swapped red and blue, as
		// needed for an ARGB_8888 bitmap.
		Imgproc.cvtColor(mRgba,mIntermediate1,Imgproc.COLOR_BGR2RGBA);
		
		Bitmap bmTemp = Bitmap.createBitmap(mIntermediate1.width(), mIntermediate1.height(),Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(mIntermediate1, bmTemp);
		boolean isBitmapToFile = AppUtils.bitmapToFile(context, bmTemp,dispPath,fileName,99);
		
		mRgba.release();
		mIntermediate1.release();
		// If saving fails, null is returned even though a bitmap was built.
		if(isBitmapToFile ){
			return bmTemp;
		}
		
		
		return null;
	}

	/**
	 * Queues an existing Mat by native address and returns the native status code without
	 * converting anything.
	 */
	public static int stitchImage(long mat,float scale) {
		return openCVJni.addImage(mat,scale);
	}
	
	public static void stitchImageRelease(){
		openCVJni.stitchImageRelease();
	}
}
