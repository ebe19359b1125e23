/*
 * Downloads a firmware file into the app's external Downloads folder by one of two routes, and
 * checks it before reporting success. startDownload hands the job to the system DownloadManager
 * and saves its id and expected checks to shared preferences. It then polls progress on the main
 * thread and waits for the completion broadcast in DownloadReceiver. restoreDownloadIfNeeded picks
 * that job up again from the saved preferences. startCellularDownload instead requests a cellular
 * or Wi-Fi network, binds the process to it and downloads with HttpManager. Both routes end in
 * verifyAndNotifySuccess or notifyFailure, which share the expected-value fields and the single
 * listener.
 */
package com.Util.net;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.Util.PreferencesHelper;
import com.Util.WifiHelper;
import com.fh.hdutil.AppUtils;
import com.alrenia.interfaces.OperationListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 固件下载管理器 - 基于 Android DownloadManager
 * <p>
 * 支持完整性校验、进度监听、状态持久化
 */
public class FirmwareDownloadManager {
    private static final String TAG = "FirmwareDownloadManager";
    private static final String PREFS_NAME = "firmware_download_prefs";
    /**
     * All five keys live in one preferences file: saveDownloadInfo writes them together and
     * clearDownloadInfo removes them together.
     */
    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_EXPECTED_MD5 = "md5";
    private static final String KEY_EXPECTED_SHA256 = "sha256";
    private static final String KEY_EXPECTED_SIZE = "size";
    private static final String KEY_API_KEY = "api_key";

    private final Context context;
    private DownloadManager downloadManager;
    private OperationListener listener;
    /**
     * -1 means no system download is tracked. clearDownloadInfo resets it to -1, which also makes
     * a queued progress poll return without rescheduling.
     */
    private long currentDownloadId = -1;
    /**
     * Non-null only while the completion receiver is registered, so a second registerReceiver or
     * unregisterReceiver call does nothing.
     */
    private DownloadReceiver downloadReceiver;
    /**
     * Bound to the main looper, so progress polls and the listener calls made from them run on the
     * main thread.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private Runnable progressRunnable;

    // 待校验的期望值
    private String expectedMd5;
    private String expectedSha256;
    /**
     * Zero or below turns the size check off; a restored job with no saved size gets -1.
     */
    private long expectedSize;
    /**
     * Saved with the job, but only used as a request header when a download is started.
     */
    private String apiKey;

    public FirmwareDownloadManager(Context context) {
        // Keeps the application context, so holding this object does not keep a passed-in activity
        // alive.
        this.context = context.getApplicationContext();
    }

    /**
     * 开始下载固件
     *
     * @param downloadUrl    下载地址
     * @param fileName       保存的文件名
     * @param title          通知栏标题
     * @param description    下载描述
     * @param expectedMd5    期望的MD5（可为null）
     * @param expectedSha256 期望的SHA256（可为null，优先使用）
     * @param expectedSize   期望的文件大小（可为0）
     * @param apiKey         服务器 API Key（可为null，添加到请求头 X-Api-Key）
     * @param listener       下载状态监听
     */
    public void startDownload(String downloadUrl, String fileName,
                              String title, String description,
                              String expectedMd5, String expectedSha256, long expectedSize,
                              String apiKey,
                              OperationListener listener) {
        // Each call overwrites the listener and expected values. If a second download starts
        // before the first ends, it takes over this shared state, and the first job's broadcast is
        // ignored once currentDownloadId changes.
        this.listener = listener;
        this.expectedMd5 = expectedMd5;
        this.expectedSha256 = expectedSha256;
        this.expectedSize = expectedSize;
        this.apiKey = apiKey;

        // Fetched on first use and reused by later calls and by restoreDownloadIfNeeded.
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        if (listener != null) listener.onStart();

        // Registered before the job is enqueued; each early return below goes through
        // notifyFailure, which unregisters it again.
        registerReceiver();

        DownloadManager.Request request;
        try {
            // Uri.parse does not validate the address, but the Request constructor throws for
            // schemes other than http and https, which lands in this catch.
            request = new DownloadManager.Request(Uri.parse(downloadUrl));
        } catch (Exception e) {
            notifyFailure("无效的下载地址");
            return;
        }

        request.setTitle(title);
        request.setDescription(description);
        // The system notification stays after completion, so the finished download remains visible
        // to the user.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // An empty key sends no header rather than an empty one.
        if (apiKey != null && !apiKey.isEmpty()) {
            request.addRequestHeader("X-Api-Key", apiKey);
        }

        // 设置目标路径（根据Android版本适配）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用应用专属外部存储，无需额外权限
            request.setDestinationInExternalFilesDir(context,
                    Environment.DIRECTORY_DOWNLOADS, fileName);
        } else {
            // Android 10 以下同样使用应用专属外部目录
            File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir == null) {
                notifyFailure("无法获取外部存储目录");
                return;
            }
            if (!downloadsDir.exists()) {
                if (!downloadsDir.mkdirs()) {
                    notifyFailure("创建下载目录失败");
                    return;
                }
            }
            File targetFile = new File(downloadsDir, fileName);
            // On older releases the path is given as a file Uri inside the folder checked above. A
            // failed mkdirs ends the download before anything is queued.
            request.setDestinationUri(Uri.fromFile(targetFile));
        }

        // 设置允许的网络类型：WiFi(2) + 移动网络(1) = 3
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        // 允许漫游网络
        request.setAllowedOverRoaming(true);
        // 允许计费网络（移动数据）
        request.setAllowedOverMetered(true);

        request.allowScanningByMediaScanner();

        long downloadId = downloadManager.enqueue(request);
        currentDownloadId = downloadId;

        if (downloadId == -1) {
            notifyFailure("下载服务启动失败");
            unregisterReceiver();
        } else {
            // Persisting the id and expected values lets restoreDownloadIfNeeded resume
            // verification after the process restarts.
            saveDownloadInfo(downloadId, expectedMd5, expectedSha256, expectedSize, apiKey);
            startProgressQuery();
        }
    }

    /**
     * 通过指定网络（移动数据，或 isPriortoWifi 为 true 时使用 WiFi）下载，
     * 网络可用后使用 HttpManager 下载
     */
    public void startCellularDownload(String downloadUrl, String fileName,
                                      boolean isPriortoWifi,
                                      String expectedMd5, String expectedSha256,
                                      long expectedSize, String apiKey,
                                      OperationListener listener) {
        // Uses the same expected-value fields and listener as startDownload, but nothing is saved
        // to preferences, so this route is not resumed by restoreDownloadIfNeeded.
        this.listener = listener;
        this.expectedMd5 = expectedMd5;
        this.expectedSha256 = expectedSha256;
        this.expectedSize = expectedSize;
        this.apiKey = apiKey;

        if (listener != null) listener.onStart();

        // 准备存储目录
        File targetDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (targetDir == null) {
            notifyFailure("无法获取存储目录");
            return;
        }
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            notifyFailure("创建目录失败");
            return;
        }
        File targetFile = new File(targetDir, fileName);

        // 先请求指定类型的网络，可用后再使用HttpManager下载
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest cellularRequest = new NetworkRequest.Builder()
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        NetworkRequest cellularOrWifiRequest = new NetworkRequest.Builder()
                .addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // When isPriortoWifi is true, a Wi-Fi transport is requested, otherwise a cellular one;
        // either way onAvailable below runs the same download.
        NetworkRequest networkRequest = isPriortoWifi ? cellularOrWifiRequest : cellularRequest;
        // Kept in a field so releaseCellularNetwork and cancelDownload can unregister it later.
        cellularNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // A download is already running for this request.
                if (cellularDownloadListener != null) return;
                // 将进程绑定到所请求的网络
                cm.bindProcessToNetwork(network);
                // 现在执行HttpManager的下载
                Map<String, String> headers = new HashMap<>();
                if (apiKey != null && !apiKey.isEmpty()) {
                    headers.put("X-Api-Key", apiKey);
                }
                // Forwards progress and cancellation to the outer listener. On every end it first
                // clears itself and releases the network, so cancelDownload no longer tries to
                // cancel a finished request.
                cellularDownloadListener = new OperationListener() {
                    @Override
                    public void onStart() { }

                    @Override
                    public void onProgress(int percent) {
                        if (listener != null) listener.onProgress(percent);
                    }

                    @Override
                    public void onSuccess(String path) {
                        cellularDownloadListener = null;
                        releaseCellularNetwork();
                        // The file written by HttpManager gets the same size and hash checks as a
                        // DownloadManager result.
                        verifyAndNotifySuccess(path);
                    }

                    @Override
                    public void onFailure(String err) {
                        cellularDownloadListener = null;
                        releaseCellularNetwork();
                        notifyFailure(err);
                    }

                    @Override
                    public void onCancelled() {
                        cellularDownloadListener = null;
                        releaseCellularNetwork();
                        if (listener != null) listener.onCancelled();
                    }
                };
                HttpManager.getInstance().downloadAsyncGet(
                        downloadUrl,
                        targetFile.getAbsolutePath(),
                        headers,
                        null,
                        null,
                        cellularDownloadListener
                );
            }

            @Override
            public void onUnavailable() {
                // The callback is dropped and the process binding reset before the failure is
                // reported.
                releaseCellularNetwork();
                notifyFailure("无法使用移动网络（请检查SIM卡并确保已开启移动数据）");
            }
        };
        // Without the timeout onUnavailable never comes when no such network exists.
        cm.requestNetwork(networkRequest, cellularNetworkCallback, WifiHelper.PHONE_NETWORK_TIMEOUT_MS);
    }

    // 保存 HttpManager 的监听器引用，用于取消 移动数据下载
    private OperationListener cellularDownloadListener;
    private ConnectivityManager.NetworkCallback cellularNetworkCallback;

    private void releaseCellularNetwork() {
        // Returns at once when no request is active, so cancelDownload and the listener ends can
        // both call it.
        if (cellularNetworkCallback == null) return;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Unregistering also returns the network request to the system.
            cm.unregisterNetworkCallback(cellularNetworkCallback);
        } catch (IllegalArgumentException e) {
            // 可能已注销
        }
        cellularNetworkCallback = null;
        // The process goes back to the device's Wi-Fi, as UomRxManager does after its download.
        cm.bindProcessToNetwork(null);
        WifiHelper.bindNetwork(context);
    }


    /**
     * Tears down both routes, whichever is running. Removing the system job also deletes its
     * partial file; the HttpManager request is cancelled and the network freed. Saved state is
     * cleared and onCancelled is reported even when nothing was running.
     */
    public void cancelDownload() {
        if (downloadManager != null && currentDownloadId != -1) {
            downloadManager.remove(currentDownloadId);
            currentDownloadId = -1;
        }
        stopProgressQuery();
        unregisterReceiver();

        if (cellularDownloadListener != null) {
            HttpManager.getInstance().cancelRequest(cellularDownloadListener);
            cellularDownloadListener = null;
        }
        releaseCellularNetwork();

        clearDownloadInfo();
        if (listener != null) listener.onCancelled();
    }

    /**
     * 尝试恢复之前的下载（进程重启后调用）
     *
     * @param listener 状态监听
     */
    public void restoreDownloadIfNeeded(OperationListener listener) {
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        long savedDownloadId = PreferencesHelper.getSharedPreferences(PREFS_NAME).getLong(KEY_DOWNLOAD_ID, -1);
        // With no saved id, nothing is resumed, the listener is left unchanged and nothing is
        // reported.
        if (savedDownloadId == -1) return;

        this.listener = listener;
        this.currentDownloadId = savedDownloadId;
        this.expectedMd5 = PreferencesHelper.getSharedPreferences(PREFS_NAME).getString(KEY_EXPECTED_MD5, null);
        this.expectedSha256 = PreferencesHelper.getSharedPreferences(PREFS_NAME).getString(KEY_EXPECTED_SHA256, null);
        // Missing values default to null and -1, which switch off the matching checks in
        // verifyAndNotifySuccess.
        this.expectedSize = PreferencesHelper.getSharedPreferences(PREFS_NAME).getLong(KEY_EXPECTED_SIZE, -1);
        this.apiKey = PreferencesHelper.getSharedPreferences(PREFS_NAME).getString(KEY_API_KEY, null);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(savedDownloadId);
        Cursor cursor = downloadManager.query(query);
        // A job that already finished is handled here at once, because polling stops at final
        // states and leaves them to the receiver.
        if (cursor != null && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                cursor.close();
                if (uriString != null) {
                    String filePath = getFilePathFromUri(Uri.parse(uriString));
                    if (filePath != null) {
                        verifyAndNotifySuccess(filePath);
                    } else {
                        notifyFailure("无法获取已下载的文件路径");
                    }
                } else {
                    notifyFailure("下载文件丢失");
                }
                return;
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                cursor.close();
                notifyFailure("下载失败: " + getErrorMessage(reason));
                return;
            } else {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Pending, running or paused jobs reach this point, as does a saved id the system no
        // longer knows; for that id, the first poll reports the query failure.
        registerReceiver();
        startProgressQuery();
    }

    private void registerReceiver() {
        if (downloadReceiver != null) return;
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Android 14+ (API 34+) 必须指定 flag
        if (Build.VERSION.SDK_INT >= 34) { // 34 = Android 14
            // The exported flag lets the completion broadcast from the download service reach this
            // runtime-registered receiver.
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, filter);
        }
    }

    private void unregisterReceiver() {
        if (downloadReceiver != null) {
            try {
                context.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                // 可能已注销
            }
            downloadReceiver = null;
        }
    }

    // 周期查询下载进度
    private void startProgressQuery() {
        // Cancels any earlier chain so only one poll loop exists at a time.
        stopProgressQuery();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the chain once cancel, failure or success has cleared the job.
                if (currentDownloadId == -1) return;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(currentDownloadId);
                Cursor cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_RUNNING) {
                        long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        if (total > 0) {
                            // Multiplying before dividing keeps the long arithmetic exact, e.g.
                            // 512 of 2048 bytes gives 51200 / 2048 = 25. An unknown total of -1
                            // skips the report but keeps polling.
                            int progress = (int) (downloaded * 100 / total);
                            if (listener != null) listener.onProgress(progress);
                        }
                        cursor.close();
                        // Polls every 100 ms while running, and every 1000 ms while pending
                        // or paused.
                        progressHandler.postDelayed(this, 100);
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        cursor.close();
                        // Receiver会处理最终状态
                    } else {
                        cursor.close();
                        progressHandler.postDelayed(this, 1000);
                    }
                } else {
                    if (cursor != null) cursor.close();
                    // A missing row, such as a job removed by the system, fails the whole
                    // download.
                    notifyFailure("无法查询下载状态");
                }
            }
        };
        // The first poll runs on a later main-loop turn, not inside this call.
        progressHandler.post(progressRunnable);
    }

    private void stopProgressQuery() {
        // progressRunnable is kept after removal, so calling this again is harmless.
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Converts the DownloadManager local URI into a path. File URIs give their path directly and
     * content URIs are looked up through the DATA column. Any other scheme or a failed lookup
     * yields null, which callers report as a failure.
     */
    private String getFilePathFromUri(Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        } else if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Downloads.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(MediaStore.Downloads.DATA));
                }
            } catch (Exception e) {
                Log.e(TAG, "getFilePathFromUri error", e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }

    private void verifyAndNotifySuccess(String filePath) {
        // Checks run in order: existence, then size when expectedSize is above zero, then SHA-256
        // if given, else MD5 if given. With no hash, the file passes on size alone. Example:
        // expectedSize 1048576 with a 1048000-byte file fails with both numbers in the message,
        // and the file is deleted.
        stopProgressQuery();
        File file = new File(filePath);
        if (!file.exists()) {
            notifyFailure("文件不存在");
            return;
        }

        // 校验文件大小
        if (expectedSize > 0 && file.length() != expectedSize) {
            notifyFailure("文件大小不匹配，期望: " + expectedSize + "，实际: " + file.length());
            file.delete(); // 删除损坏文件
            return;
        }

        // 校验哈希
        boolean hashValid = true;
        if (!TextUtils.isEmpty(expectedSha256)) {
            String actualHash = AppUtils.calculateHash(file, "SHA-256");
            // Compared ignoring case, so upper- and lower-case hex digests both match.
            hashValid = expectedSha256.equalsIgnoreCase(actualHash);
        } else if (!TextUtils.isEmpty(expectedMd5)) {
            String actualMd5 = AppUtils.calculateHash(file, "MD5");
            hashValid = expectedMd5.equalsIgnoreCase(actualMd5);
        }

        if (!hashValid) {
            notifyFailure("固件校验失败，文件可能已损坏");
            file.delete();
            return;
        }

        // Success clears the saved job just as every failure does, so restoreDownloadIfNeeded
        // finds nothing afterwards.
        clearDownloadInfo();
        if (listener != null) listener.onSuccess(filePath);
    }

    /**
     * Common end point for every failure. Polling, the receiver and the saved job are all gone
     * before the listener runs, so a listener that starts a new download begins from cleared
     * state.
     */
    private void notifyFailure(String errorMsg) {
        stopProgressQuery();
        unregisterReceiver();
        clearDownloadInfo();
        if (listener != null) listener.onFailure(errorMsg);
    }

    private String getErrorMessage(int errorCode) {
        // Maps DownloadManager failure reasons to text. Any other value, such as an HTTP status
        // reported as the reason, appears as its number; 404 gives the unknown-error text with
        // (404).
        switch (errorCode) {
            case DownloadManager.ERROR_FILE_ERROR:
                return "文件错误";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP数据错误";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "存储空间不足";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "重定向过多";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "未处理的HTTP状态码";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "文件已存在";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "无法恢复下载";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "存储设备未找到";
            default:
                return "未知错误 (" + errorCode + ")";
        }
    }

    private void saveDownloadInfo(long id, String md5, String sha256, long size, String apiKey) {
        // apply writes in the background; a null md5 or sha256 removes that key, which restore
        // reads back as null.
        PreferencesHelper.getSharedPreferences(PREFS_NAME).edit()
                .putLong(KEY_DOWNLOAD_ID, id)
                .putString(KEY_EXPECTED_MD5, md5)
                .putString(KEY_EXPECTED_SHA256, sha256)
                .putLong(KEY_EXPECTED_SIZE, size)
                .putString(KEY_API_KEY, apiKey)
                .apply();
    }

    private void clearDownloadInfo() {
        // Keys are removed one at a time and the id is reset, so polling and the receiver stop
        // matching the old job.
        PreferencesHelper.remove(PREFS_NAME,KEY_DOWNLOAD_ID);
        PreferencesHelper.remove(PREFS_NAME,KEY_EXPECTED_MD5);
        PreferencesHelper.remove(PREFS_NAME,KEY_EXPECTED_SHA256);
        PreferencesHelper.remove(PREFS_NAME,KEY_EXPECTED_SIZE);
        PreferencesHelper.remove(PREFS_NAME,KEY_API_KEY);
        currentDownloadId = -1;
    }

    /**
     * 获取固件存储目录
     */
    public File getFirmwareDirectory() {
        // Returns null when external storage is unavailable; clearAllFirmwareFiles checks for
        // that.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * 删除所有固件文件（可选的清理方法）
     */
    public void clearAllFirmwareFiles() {
        // Deletes each direct entry of the folder; a subfolder that still holds files fails to
        // delete and is only logged.
        File dir = getFirmwareDirectory();
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.delete()) {
                        Log.w(TAG, "删除文件失败: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Registered only while a system download is tracked; broadcasts for other job ids are
     * ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == currentDownloadId) {
                    // Unregistered before the status query, so each final state is handled once.
                    unregisterReceiver();
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    // Same status handling as restoreDownloadIfNeeded, except that a missing row
                    // fails here instead of falling back to polling.
                    Cursor cursor = downloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            cursor.close();
                            if (uriString != null) {
                                String filePath = getFilePathFromUri(Uri.parse(uriString));
                                if (filePath != null) {
                                    verifyAndNotifySuccess(filePath);
                                } else {
                                    notifyFailure("无法获取文件路径");
                                }
                            } else {
                                notifyFailure("下载文件丢失");
                            }
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            cursor.close();
                            notifyFailure("下载失败: " + getErrorMessage(reason));
                        } else {
                            cursor.close();
                        }
                    } else {
                        if (cursor != null) cursor.close();
                        notifyFailure("无法查询下载状态");
                    }
                }
            }
        }
    }
}
