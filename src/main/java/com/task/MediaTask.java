package com.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.Util.net.DeviceAddress;
import com.alrenia.bean.FileInfo;
import com.alrenia.bean.MediaTaskInfo;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Worker for device file tasks. Op 163 downloads the task's file from the device's file server
 * (http://device:8080 + file path) to the save path; the UI handler then gets message 83 with
 * arg1 1 and the saved path, or arg1 0 when the download failed or was stopped.
 */
public class MediaTask extends HandlerThread {
    private static final String TAG = "MediaTask";
    private static final int OP_DOWNLOAD = 163;
    private static final int MSG_DOWNLOAD_RESULT = 83;
    private static final int FILE_PORT = 8080;

    private Handler mWorkHandler;
    private volatile Handler mUIHandler;
    private volatile String mSavePath;
    private volatile boolean isStopped;
    private volatile HttpURLConnection mConnection;

    public MediaTask(Context context, String name) {
        super(name);
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    public void setSavePath(String path) {
        mSavePath = path;
    }

    public void tryToStartTask(final MediaTaskInfo info) {
        if (mWorkHandler == null) {
            mWorkHandler = new Handler(getLooper());
        }
        final String savePath = mSavePath;
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                isStopped = false;
                if (info.getOp() == OP_DOWNLOAD) {
                    download(info.getInfo(), savePath);
                } else {
                    Dbug.w(TAG, "Unknown task op " + info.getOp());
                }
            }
        });
    }

    /** Stops the running download; queued tasks still run. */
    public void tryToStopTask() {
        isStopped = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void release() {
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
        }
        mUIHandler = null;
    }

    private void download(FileInfo fileInfo, String savePath) {
        boolean success = false;
        File file = new File(savePath);
        try {
            URL url = new URL("http://" + DeviceAddress.resolve(ClientManager.getClient().getAddress()) + ":" + FILE_PORT + fileInfo.getPath());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            mConnection = connection;
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while (!isStopped && (len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            success = !isStopped;
        } catch (IOException e) {
            Dbug.e(TAG, "Download " + fileInfo.getPath() + " failed: " + e);
        } finally {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        if (!success) {
            file.delete();
        }
        Handler uiHandler = mUIHandler;
        if (uiHandler != null) {
            Message msg = uiHandler.obtainMessage(MSG_DOWNLOAD_RESULT, success ? 1 : 0, 0, savePath);
            uiHandler.sendMessage(msg);
        }
    }
}
