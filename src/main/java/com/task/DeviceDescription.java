package com.task;

import android.os.Handler;
import android.os.Looper;

import com.Util.net.DeviceAddress;
import com.fh.hdutil.PathUtil;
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
 * Fetches the device description file from the connected device's file server
 * (http://device:8080/dev_desc.txt) into the cache folder, on a thread of its own. The callback
 * runs on the main thread with the local path, or with the reason of the failure.
 */
public class DeviceDescription extends Thread {
    private static final String TAG = "DeviceDescription";
    private static final int FILE_PORT = 8080;
    private static final String DESC_NAME = "dev_desc.txt";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnResultCallback mCallback;

    public interface OnResultCallback {
        void onResponse(String path);

        void onFailure(String reason);
    }

    public DeviceDescription() {
        super(TAG);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        mCallback = callback;
    }

    @Override
    public void run() {
        String address = DeviceAddress.resolve(ClientManager.getClient().getAddress());
        File file = new File(PathUtil.CACHE_PATH, DESC_NAME);
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + address + ":" + FILE_PORT + "/" + DESC_NAME);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            final String path = file.getPath();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onResponse(path);
                    }
                }
            });
        } catch (IOException e) {
            Dbug.e(TAG, "Fetch device description failed: " + e);
            final String reason = String.valueOf(e.getMessage());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onFailure(reason);
                    }
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
