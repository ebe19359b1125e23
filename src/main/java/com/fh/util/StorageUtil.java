package com.fh.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

    /**
     * Free bytes on the shared external storage, where photos and videos are saved.
     */
    public static long getSdCardFreeBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}
