/*
 * Creates the MP4 output that a muxer writes to and publishes it to the media library when writing
 * is done. On Android 10 and later it inserts a pending MediaStore video row under relativePath
 * and returns an open write descriptor for that row. On earlier versions it only computes a path
 * under the DCIM Camera folder and returns null, so the caller must write by path.
 * createFileForMuxer must run first, and finalizeFile must run once writing has finished.
 * finalizeFile closes the descriptor, then either clears the pending flag or asks the media
 * scanner to index the path.
 */
package com.alrenia.widget.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 *  MediaStore 文件创建帮助类
 *  封装 MediaStore 操作细节，提供简洁的文件创建接口
 */
public class OutputFileHelper {
    
    private final Context context;
    private final String displayName;
    private final String relativePath;
    
    /**
     * Set only in MediaStore mode; finalizeFile uses it to clear the pending flag, and getMediaUri
     * exposes it.
     */
    private Uri mediaUri;
    private String filePath;
    private FileDescriptor fileDescriptor;
    /**
     * Keeps the ParcelFileDescriptor open for as long as the muxer writes through fileDescriptor;
     * closing it in finalizeFile ends that descriptor's use.
     */
    private ParcelFileDescriptor parcelFd;
    
    // 标记是否使用 MediaStore
    private boolean isFdMode;
    
    public OutputFileHelper(Context context, String displayName, String relativePath) {
        this.context = context.getApplicationContext();
        this.displayName = displayName;
        this.relativePath = relativePath;
        // Chosen once from the running SDK; it decides both how the file is created and how
        // finalizeFile publishes it.
        this.isFdMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q); // Android 10+
    }
    
    /**
     * 创建文件并返回 FileDescriptor（如果使用文件路径则返回 null）
     *
     * @return FileDescriptor 或 null（使用文件路径的情况）
     */
    public FileDescriptor createFileForMuxer() throws IOException {
        if (isFdMode) {
            return createViaMediaStore();
        } else {
            return createViaLegacyPath();
        }
    }
    
    /**
     * 通过 MediaStore 创建文件（Android 10+）
     */
    private FileDescriptor createViaMediaStore() throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
        
        // Android 10+ 标记文件为待写入
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // A pending row stays hidden from other apps until finalizeFile sets this back to 0.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        
        // 创建 MediaStore 条目
        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // The inserted row's Uri is kept so the same row can be opened for writing here and
        // updated in finalizeFile.
        mediaUri = context.getContentResolver().insert(collection, values);
        if (mediaUri == null) {
            throw new IOException("无法创建媒体文件");
        }
        
        // 打开文件获取文件描述符
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(mediaUri, "w");
        if (pfd == null) {
            throw new IOException("无法打开输出文件");
        }
        
        parcelFd = pfd;
        fileDescriptor = pfd.getFileDescriptor();
        return fileDescriptor;
    }
    
    /**
     * 通过传统路径创建文件（Android 10 以下）
     */
    private FileDescriptor createViaLegacyPath() throws IOException {
        // 获取相册目录
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The base directory is DCIM, and relativePath is not used on this branch.
        File appDir = new File(moviesDir, "Camera");
        
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        
        // 创建输出文件
        File outputFile = new File(appDir, displayName);
        // Only the path is recorded and no file is created here; the null return tells the caller
        // to hand this path to the muxer instead.
        filePath = outputFile.getAbsolutePath();
        
        return null; // 文件路径模式返回 null
    }
    
    /**
     * 完成文件创建，通知 MediaStore 文件已就绪
     */
    public void finalizeFile() {
        if (parcelFd != null) {
            try {
                // The descriptor is closed before the pending flag is cleared so the file is
                // complete when it becomes visible; a close failure is ignored and publishing
                // still proceeds.
                parcelFd.close();
            } catch (IOException ignored) {
            }
            // Cleared so that a second call does not close the descriptor again.
            parcelFd = null;
        }
        if (isFdMode && mediaUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 文件完成后移除 IS_PENDING 标记
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            context.getContentResolver().update(mediaUri, values, null, null);
        } else if (!isFdMode && filePath != null) {
            // 传统模式：触发媒体扫描
            MediaScannerConnection.scanFile(context, new String[]{filePath}, new String[]{"video/mp4"}, null);
        }
    }
    
    public String getFilePath() {
        return filePath;
    }
    
    public Uri getMediaUri() {
        return mediaUri;
    }
}
