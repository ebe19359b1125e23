/*
 * Runs a two-step firmware update flow and reports every outcome to the caller's Handler as
 * messages with fixed integer codes. autoCheckAndUpdate posts a check request over the cellular
 * network. If the server offers an update whose file is already on disk with a matching MD5, it
 * hands that path back at once; otherwise it signals that a version is available and keeps the
 * FirmwareInfo. A later confirmUpdate downloads that stored firmware. The isUpdating flag stops a
 * second check from starting until the flow ends by result, failure or cancelDownload.
 */
package com.Util.net;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.fh.hdutil.UomStateManager;
import com.google.gson.Gson;
import com.alrenia.bean.FirmwareInfo;
import com.alrenia.interfaces.OperationListener;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OtaService {
    private static OtaService instance;
    private FirmwareInfo firmwareInfo;
    private final HttpManager httpManager;
    private final FirmwareDownloadManager downloadManager;
    private final Context appContext;
    private final Gson gson;
    /**
     * Holds the version passed to the latest autoCheckAndUpdate call, then the server's version
     * once an update is found.
     */
    private String newestVersion = "Unknow";
    /**
     * Shared by the check and download callbacks. It stays true from a check that finds an update
     * until the download ends or cancelDownload runs.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    /**
     * Each call replaces the singleton, and getInstance returns null until init has run.
     */
    public static void init(Application app) {
        instance = new OtaService(app);
    }

    public static OtaService getInstance() {
        return instance;
    }

    private OtaService(Context context) {
        this.appContext = context.getApplicationContext();
        this.httpManager = HttpManager.getInstance();
        this.downloadManager = new FirmwareDownloadManager(this.appContext);
        this.gson = new Gson();
    }

    public void autoCheckAndUpdate(String firmwareVersion, final Handler handler) {
        // Stored before the busy check, so getNewVersion reflects the latest call even when that
        // call is then ignored.
        this.newestVersion = firmwareVersion;
        // compareAndSet lets only one flow start; a call made while one is running returns without
        // sending any message.
        if (!this.isUpdating.compareAndSet(false, true)) {
            return;
        }
        checkFirmwareUpdate(AppUtils.parseDeviceVersion(firmwareVersion), new OperationListener() {
            @Override
            public void onSuccess(String result) {
                // The result string is FirmwareInfo re-serialized by checkFirmwareUpdate, so it
                // parses straight back. checkFirmwareUpdate reports "no update" through onFailure,
                // so in that case the toast reads 检查更新失败：当前已是最新版本.
                OtaService.this.firmwareInfo = OtaService.this.gson.fromJson(result, FirmwareInfo.class);
                if (OtaService.this.firmwareInfo == null || !OtaService.this.firmwareInfo.isHasUpdate()) {
                    OtaService.this.sendToast(handler, "已是最新版本");
                    OtaService.this.isUpdating.set(false);
                    return;
                }
                OtaService.this.newestVersion = OtaService.this.firmwareInfo.getFirmwareVersion();
                String fileName = OtaService.this.generateFileName(OtaService.this.firmwareInfo);
                String fileDir = PathUtil.DOWNLOAD_PATH + File.separator + fileName;
                File file = new File(fileDir);
                // A file left from an earlier download is reused only if its MD5 matches the
                // server's value, compared ignoring case. A missing file or a mismatch falls
                // through to the normal available signal.
                if (file.exists()) {
                    String md5 = AppUtils.calculateHash(file, "MD5");
                    if (md5 != null && md5.equalsIgnoreCase(OtaService.this.firmwareInfo.getMd5())) {
                        OtaService.this.sendToast(handler, "文件已存在，直接上传");
                        handler.obtainMessage(21867, fileDir).sendToTarget();
                        OtaService.this.isUpdating.set(false);
                        return;
                    }
                }
                // isUpdating is not cleared here; confirmUpdate or cancelDownload ends the flow.
                OtaService.this.sendCheckVersionSucceed(handler);
            }

            @Override
            public void onFailure(String error) {
                OtaService.this.sendToast(handler, "检查更新失败：" + error);
                OtaService.this.isUpdating.set(false);
            }

            @Override
            public void onCancelled() {
                OtaService.this.isUpdating.set(false);
            }
        });
    }

    /**
     * Needs firmwareInfo from an earlier successful check. Without it, the same code used for
     * download failure and cancel is sent at once, and isUpdating is not touched.
     */
    public void confirmUpdate(final Handler handler) {
        if (this.firmwareInfo == null) {
            handler.sendEmptyMessage(21866);
        } else {
            startDownload(this.firmwareInfo, new OperationListener() {
                @Override
                public void onStart() {
                    handler.sendEmptyMessage(21862);
                }

                @Override
                public void onProgress(int progress) {
                    OtaService.this.sendDownloadProgress(handler, progress);
                }

                @Override
                public void onSuccess(String filePath) {
                    OtaService.this.sendToast(handler, "下载成功");
                    // Uses the same message code and payload kind as the already-downloaded branch
                    // in autoCheckAndUpdate, so the receiver gets a file path either way.
                    handler.obtainMessage(21867, filePath).sendToTarget();
                    OtaService.this.isUpdating.set(false);
                }

                @Override
                public void onFailure(String error) {
                    OtaService.this.sendToast(handler, "下载失败：" + error);
                    handler.sendEmptyMessage(21866);
                    OtaService.this.isUpdating.set(false);
                }

                @Override
                public void onCancelled() {
                    OtaService.this.sendToast(handler, "下载已取消");
                    handler.sendEmptyMessage(21866);
                    OtaService.this.isUpdating.set(false);
                }
            });
        }
    }

    /**
     * Clears the flag before cancelling. If the download manager then reports the cancel through
     * onCancelled, the listener in confirmUpdate also sends a toast and the failure code.
     */
    public void cancelDownload() {
        this.isUpdating.set(false);
        this.downloadManager.cancelDownload();
    }

    public String getNewVersion() {
        return this.newestVersion;
    }

    private void sendCheckVersionSucceed(Handler handler) {
        handler.obtainMessage(21861).sendToTarget();
    }

    private void sendDownloadProgress(Handler handler, int progress) {
        // The progress value goes in arg1, and arg2 is set to 0.
        handler.obtainMessage(21863, progress, 0).sendToTarget();
    }

    private void sendToast(Handler handler, String msg) {
        handler.obtainMessage(21877, msg).sendToTarget();
    }

    /**
     * Sent through HttpManager on the cellular network type, with headers from UomStateManager.
     * Success is passed on only when code is 1 and data reports an update. Every other outcome,
     * including a parse exception, becomes onFailure with a short message.
     */
    private void checkFirmwareUpdate(Map<String, String> params, OperationListener listener) {
        String REQUEST_URL = "https://ota.example/api/device_service/checkFirmware";
        this.httpManager.postAsync(REQUEST_URL, UomStateManager.getInstance().getRxHeader(), params, NetworkClientHelper.NetworkType.CELLULAR, new OperationListener() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    FirmwareCheckResponse checkResponse = OtaService.this.gson.fromJson(response, FirmwareCheckResponse.class);
                    if (checkResponse != null && checkResponse.code == 1) {
                        FirmwareInfo info = checkResponse.data;
                        if (info != null && info.isHasUpdate()) {
                            if (listener != null) {
                                listener.onSuccess(OtaService.this.gson.toJson(info));
                            }
                        } else if (listener != null) {
                            listener.onFailure("当前已是最新版本");
                        }
                    } else if (listener != null) {
                        listener.onFailure("请求失败");
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onFailure("解析响应失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (listener != null) {
                    listener.onFailure(error);
                }
            }

            @Override
            public void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    private void startDownload(FirmwareInfo firmwareInfo, OperationListener listener) {
        String downloadUrl = firmwareInfo.getDownloadUrl();
        String md5 = firmwareInfo.getMd5();
        String sha256 = firmwareInfo.getSha256();
        int fileSize = firmwareInfo.getFileSize();
        String HTTP_TOKEN = "YOUR_HTTP_TOKEN";
        // Passes the FirmwareInfo's MD5, SHA-256 and size to the download manager, together with
        // the same file name that generateFileName gives the existing-file check in
        // autoCheckAndUpdate.
        this.downloadManager.startCellularDownload(downloadUrl, generateFileName(firmwareInfo), false, md5, sha256, fileSize, HTTP_TOKEN, listener);
    }

    /**
     * Example: version "1.2.0" and file name "fw/app.bin" give "1.2.0-app.bin". Only the last path
     * segment of each part is kept, so separators in server values add no directories. A null part
     * appears as the text "null".
     */
    public String generateFileName(FirmwareInfo info) {
        return lastPathSegment(info.getFirmwareVersion()) + "-" + lastPathSegment(info.getFileName());
    }

    private static String lastPathSegment(String name) {
        return name == null ? null : new File(name).getName();
    }

    public boolean isHasUpdate() {
        return this.firmwareInfo != null && this.firmwareInfo.isHasUpdate();
    }

    private static class FirmwareCheckResponse {
        /**
         * Gson fills these fields by name. A missing code stays 0, which checkFirmwareUpdate
         * treats as a failed request.
         */
        int code;
        String msg;
        FirmwareInfo data;
    }
}
