/*
 * Holds absolute directory paths in static fields that initPath fills from a Context; until it
 * runs, every field except CAMERA_PATH and DCIM_PATH is null, and DCIM_PATH is "".
 */
package com.fh.hdutil;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtil {

    public static String DCIM_PATH = "";
    public static final String CAMERA_PATH = "Camera";
    /** 音频路径*/
    public static String SD_MUSIC_PATH;
    public static String CACHE_PATH;
    /** 意外退出日志路径*/
    public static String CRASH_PATH;
    public static String DETE_PATH;
    public static String VERSION_PATH;
    public static String TXT_PATH;
    public static String CACHE_IMAGE_PATH;

    /** 日志路径*/
    public static String LOG_PATH;
    /** 下载路径*/
    public static String DOWNLOAD_PATH;


    /**
     * All paths are set in order inside one try, so if a lookup throws, for example when
     * getExternalFilesDir returns null because external storage is unavailable and getPath then
     * fails, the fields after it keep their old values and the error is only printed.
     */
    public static void initPath(Context context){
        try {
            SD_MUSIC_PATH = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
            CACHE_IMAGE_PATH = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath();
            LOG_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
            DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
            CRASH_PATH = context.getExternalFilesDir("Crash").getPath();
            DETE_PATH = context.getExternalFilesDir("Dete").getPath();
            VERSION_PATH = context.getExternalFilesDir("RxDrone").getPath();
            TXT_PATH = context.getExternalFilesDir("Record").getPath();
            // Uses the external cache directory when there is one, and otherwise a "CACHE" folder
            // under the app's external files.
            if(context.getExternalCacheDir()!=null){
                CACHE_PATH = context.getExternalCacheDir().getPath();
            }else{
                CACHE_PATH = context.getExternalFilesDir("CACHE").getPath();
            }
            // Points at the public DCIM directory followed by a separator and "Camera", outside
            // the app-specific folders set above.
            DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()+ File.separator+ CAMERA_PATH;


        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
