/*
 * Declares JNI bindings into the native opencvjni library for panorama stitching, face and palm
 * detection, image stabilization and byte-array ciphering. The Java helpers prepare detection
 * model files: initFile copies six raw resources into PathUtil.DETE_PATH on a background thread.
 * initOpencvFile then loads them into native code once enough files exist. readInputStream writes
 * a file only when it is absent.
 */
package com.nortavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.Util.FileUtil;
import com.fh.hdutil.PathUtil;
import com.fh.util.Dbug;
import com.alrenia.rxdrone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 
 * @描述:全景图片拼接
 */
public class openCVJni {
	private static final String TAG = "FILEUTIL";
	/**
	 * Status codes from the stitching natives; CyvoRo treats any non-zero value as failure.
	 */
	public static final int OK = 0;
	public static final int ERR_NEED_MORE_IMGS = 1;
	public static final int ERR_HOMOGRAPHY_EST_FAIL = 2;
	public static final int ERR_CAMERA_PARAMS_ADJUST_FAIL = 3;
	/**
	 * 球面形
	 */
	public static final int TYPE_SPHERICAL = 0;
	/**
	 * 平面
	 */
	public static final int TYPE_PLANE = 1;
	/**
	 * 立体
	 */
	public static final int TYPE_STEREOGRAPHIC = 2;

	/**
	 * CyvoRo passes its wave argument straight into the native blendType parameter.
	 */
	public static final int WAVE_DEFAULT = 0;
	public static final int WAVE_HORIZ = 1;
	public static final int WAVE_VERT = 2;

	/**
	 * Set only by initOpencvFile after DeteFaceAndPlamInit returns without throwing; it keeps
	 * models from being loaded twice.
	 */
	public static boolean isInit = false;

	static {
		// Runs on first use of the class; if the library is missing, that first use fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("opencvjni");
	}

	/**
	 * Stitches the images queued through addImage into the Mat at addrRgba and returns one of the
	 * status codes above.
	 */
	public static native int stitchImageStart(long addrRgba, int stitchType, int blendType, int rectangleType,
			float compressed_scale, float seamEstMegaPix);

	public static native void stitchImageRelease();

	public static native int addImageBitmap(Bitmap bmp, float compressed_scale);

	/**
	 * 
	 * @param mAddr 需要拼接的图片mat
	 * @param compressed_scale 压缩比例
	 */
	public static native int addImage(long mAddr, float compressed_scale);

	/**
	 * 
	 * @param ImgPaths 需要拼接的图片地址
	 */
	public static native int[] stitchImageMat(String ImgPaths[], long addrRgba, int stitchType, int blendType,
			float megaMinPix, float megaMaxPix, int megaMaxAreaInPix, float scale,int type);

	/**
	 * 
	 * @param ImgPaths 需要拼接的图片地址
	 * @param retPath 结果生成的地址
	 */
	public static native int[] stitchImagePath(String ImgPaths[], String retPath, int stitchType, int blendType,
			float megaMinPix, float megaMaxPix, int megaMaxAreaInPix, float scale,int type);

	/**
	 * 
	 * @param bmps 需要拼接的图片
	 * @param retPath 结果生成的地址
	 */
	public static native int[] stitchImagesFromBitmaps(Bitmap[] bmps, String retPath, int stitchType, int blendType,
			float megaMinPix, float megaMaxPix, int megaMaxAreaInPix, float scale,int type);

	/**
	 * 
	 * @param inPath 原始图
	 * @param outPath 补偿后图
	 * @param isUp 是否向上拉伸
	 * @param blendType
	 */
	public static native void toPano360(String inPath, String outPath, boolean isUp, int blendType);

	/* 人脸检测,掌纹识别Native*/
	public static native void DeteFaceAndPlamInit(String path);
	/**
	 * DeteFaceAndPlamInit must load the model directory before these detection calls; this one
	 * takes a Mat address and returns its result as a string.
	 */
	public static native String DeteFaceAndPlam(long saveBitMat);
	public static native String StreamDeteFaceAndPlam(String path);
	public static native String JpegDeteFaceAndPlam(byte[] Image, String Path);
	public static native void SetInixy(int faceDetectionThreshold_in, int plamRangeThreshold_in);
	public static native void SetModel(int modelIsNeedChange);
	public static native void jniInit(float x, float y, float width);
	/**
	 * Creates the app's external Documents directory and a detection subfolder inside it, throwing
	 * IllegalAccessError if either mkdir fails.
	 */
	public static void init(final Context context) {
		// 获取原始图片路径
		File sourceFile = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		String cachePath = sourceFile.getPath() + "/detection";

		if (!sourceFile.exists()) {
			if (!sourceFile.mkdir()) {
				throw new IllegalAccessError("Create " + sourceFile.getPath() + " failure.");
			}
		}

		// 创建保存文件夹
		File targetFile = new File(cachePath);
		if (!targetFile.exists()) {
			if (!targetFile.mkdir()) {
				throw new IllegalAccessError("Create " + targetFile.getPath() + " failure.");
			}
			// A folder that was just created holds no model files, so native loading is skipped
			// until a later call finds the folder already there.
			return;
		}
		// 导入模型文件
		try {
			// Exceptions from native model loading are swallowed, so a failed load leaves no
			// trace.
			DeteFaceAndPlamInit(cachePath);
		} catch (Exception e) {
		}
	}
	/**
	 * Runs on a new thread and returns at once, so callers cannot tell when copying has finished.
	 */
	public static void initFile(final Context context) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Dbug.i("openCVJni", "initFile");
				// 读取扫描模型文件
				copyFileFromRaw(context, R.raw._face2, "face.prototxt");
				copyFileFromRaw(context, R.raw._face1, "face.caffemodel");
				copyFileFromRaw(context, R.raw._haarcascade_frontalface, "haarcascade_frontalface.xml");
				copyFileFromRaw(context, R.raw._palm, "palm.xml");
				copyFileFromRaw(context, R.raw._vandhandobjs, "vandhandobjs.caffemodel");
				copyFileFromRaw(context, R.raw._vandhandobjs2, "vandhandobjs.prototxt");
				
				String path = PathUtil.LOG_PATH + File.separator+"Debug.txt";
				
				File f = new File(path);
				if (f.exists()) {
					FileInputStream fis = null;
					int available = 0;
					try {
						fis = new FileInputStream(f);
						// For a file stream, available() gives the number of unread bytes, which
						// here is the whole file length.
						available = fis.available();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fis != null){
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// When Debug.txt grows past 800000 bytes, a fixed marker string is written to
					// it through FileUtil with a true flag.
					if (available > 800000) {
						FileUtil.writeStringToSD(PathUtil.LOG_PATH, "Debug.txt", "大飞鲨", true);
					}
				}
			}
		}).start();

	}
	
	public static void initOpencvFile() {
		if (!isInit) {
			File targetFile = new File(PathUtil.DETE_PATH);
			// initFile copies six files, so this waits for more than five entries before loading;
			// if the native load throws, isInit stays false and a later call retries.
			if (targetFile.exists() && targetFile.listFiles().length > 5) {
				try {
					DeteFaceAndPlamInit(PathUtil.DETE_PATH);
					isInit = true;
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Returns silently when DETE_PATH is empty or does not exist; it never creates the directory.
	 */
	public static void copyFileFromRaw(Context mContext, int rid, String fileName) {
		String sourcePath = PathUtil.DETE_PATH;
		if (TextUtils.isEmpty(sourcePath)) {
			Dbug.e(TAG, "Record dir is null");
			return;
		}
		File directory = new File(sourcePath);
		if (!directory.exists()) {
			return;
		}
		InputStream is = mContext.getResources().openRawResource(rid);
		String reckey = PathUtil.DETE_PATH + File.separator + fileName;
		readInputStream(reckey, is);
	}

	
	/**
	 * An existing target is left as is, even if it differs from the resource; the input stream is
	 * closed on every path.
	 */
	public static void readInputStream(String storageFilePath, InputStream is) // 输入流转换成文件（将模型文件导入到本地）
	{
		File storeFile = new File(storageFilePath);
		FileOutputStream fos = null;
		try {
			if (!storeFile.exists()) {
				fos = new FileOutputStream(storeFile);
				// The buffer length is whatever available() reports at this moment; the loop keeps
				// reading until end of stream.
				byte[] buffer = new byte[is.available()];
				int lenght = 0;
				while ((lenght = is.read(buffer)) != -1) {
					fos.write(buffer, 0, lenght);
				}
				fos.flush();
				fos.close();
				fos = null;
				is.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Deletes the partial file so that the existence check does not block a retry on
				// the next copy.
				storeFile.delete();
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns an empty string without reading its arguments.
	 */
	public static String ProcessFrame(long lpInputMat, String path, String outp) {
		return "";
	}

	public static void setMaxSize(int width2, int height2) {

	}
	
	public static void setMinSize(int width2, int height2) {

	}

	/**
	 * Calls stabInit before stabAInit, passing crop as the border size, with dynamic mode on and
	 * display off; both boolean results are ignored.
	 */
	public static void initStab(int crop) {
		stabInit(8/*降低特征点动态调节的x阈值*/,
				1.0/*降低初始特征点提取灵敏度*/,
				30.0/*降低动态特征点提取过滤敏感度*/,
				crop, true, false);
		
		// Scale ratio 0.05, scale-up ratio 20.0 and dynamic mode enabled.
		stabAInit(0.05, 20.0, true);  
	}
	
	public static native boolean stabInit(int mkpNum, double qualityLevel_f_dyn, double minDistance_f_dyn, int borderSize_f, boolean whetherDyn_in, boolean is_show); // 只用支持动态多维
	public native static boolean stabAInit(double scaleRatio_f,double scaleUpRatio_f,boolean whetherDyn_a);
	public static native boolean stabResize(boolean isLarger);
	public static native void biZhangInit(double alpha, double beta, double w, double h, boolean longline);  //初始化
	public static native void biZhangStabRelease();
	public static native int biZhangStabMat(long img_addr);  //成像
	/**
	 * 
	 * @param src_img_addr
	 * @param dst_img_addr
	 * @param mask_img_addr 抽取特征保存为黑白图片的uri，必须与输入是同一宽长比
	 * @param gyroAngleX 输入yaw=0，调整dst_img_addr里凸圆中心在roi图像的位置，左右移动x坐标，后上下移动y坐标。结果实际是在调整keymask_mat_show_ROI把那个凹圆形给调整了一下
	 * @param gyroAngleY 输入pitch=0，调整dst_img_addr里凸圆中心在roi图像的位置，左右移动x坐标，后上下移动y坐标。结果实际是在调整keymask_mat_show_ROI把那个凹圆形给调整了一下
	 */
	public static native int biZhangKeypoint(long src_img_addr,long dst_img_addr,long mask_img_addr,double gyroAngleX ,double gyroAngleY);  //成像
	public static native boolean stabImage(long src_img_addr,long dst_img_addr,long mask_img_addr);  //成像
	public static native byte[] cipher(byte[] key);  
	public static native byte[] invCipher(byte[] key);  
	public native static void keyExpansion(byte[] key); //密钥扩展，实际加密必须引入的步骤
	public native static void keyExpansionDefault(); //密钥扩展，实际加密必须引入的步骤
	
	
}
